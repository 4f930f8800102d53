/*
 * Stand-in for the Huawei push SDK's receiver (the SDK is not served here). Its broadcasts (action
 * api.PushEventReceiver.ACTION) carry "type": token (extra token), msg (extra msg, its text) or
 * event (extra event, an Event name; every other extra is handed on in the Bundle, e.g. pushMsg).
 */
package com.huawei.android.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
		String type = b.getString("type", "");
		b.remove("type");
		if (type.equals("token")) {
			onToken(context, b.getString("token"), b);
		} else if (type.equals("msg")) {
			onPushMsg(context, b.getString("msg", "").getBytes(), b);
		} else if (type.equals("event")) {
			onEvent(context, Event.valueOf(b.getString("event")), b);
		}
	}

	public abstract void onToken(Context context, String token, Bundle extras);

	public abstract boolean onPushMsg(Context context, byte[] msg, Bundle bundle);

	public abstract void onEvent(Context context, Event event, Bundle extras);
}
