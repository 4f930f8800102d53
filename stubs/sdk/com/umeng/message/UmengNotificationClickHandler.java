/* Stand-in for the Umeng push SDK's click handler: a click on a message with custom data reaches dealWithCustomAction. */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
	public void handleMessage(Context context, UMessage msg) {
		if (msg.custom != null && msg.custom.length() > 0) {
			dealWithCustomAction(context, msg);
		}
	}

	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
