/*
 * Stand-in for the Meizu push SDK's receiver. Its broadcasts (action ACTION) carry "type":
 * register (extra pushId), message (extra content) or click (extras title, content and
 * selfDefineContentString).
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.meizu.cloud.pushsdk.MzPushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike the Meizu SDK, which reacts to its push service's own broadcasts, this stub
		// dispatches only on its type extra and reaches just onRegisterStatus, onMessage and
		// onNotificationClicked; the other callbacks are never called.
		String type = String.valueOf(intent.getStringExtra("type"));
		if (type.equals("register")) {
			onRegisterStatus(context, new RegisterStatus(intent.getStringExtra("pushId")));
		} else if (type.equals("message")) {
			onMessage(context, intent.getStringExtra("content"));
		} else if (type.equals("click")) {
			onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("content"),
					intent.getStringExtra("selfDefineContentString"));
		}
	}

	public abstract void onRegister(Context context, String pushId);

	public abstract void onMessage(Context context, String message);

	public abstract void onNotificationClicked(Context context, String title, String content, String selfDefineContentString);

	public abstract void onUnRegister(Context context, boolean success);

	public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

	public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

	public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

	public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);

	public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);
}
