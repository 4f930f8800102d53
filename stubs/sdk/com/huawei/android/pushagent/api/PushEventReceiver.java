/* Stand-in for the Huawei push SDK's event receiver, which the app extends. */
package com.huawei.android.pushagent.api;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends PushReceiver {
	public static final String ACTION = "com.huawei.android.pushagent.api.PushEventReceiver";
}
