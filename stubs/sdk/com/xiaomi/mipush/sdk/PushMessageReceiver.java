/*
 * Stand-in for the Xiaomi push SDK's receiver. Its broadcasts (action ACTION) carry "type":
 * register or command (extras command, resultCode, arguments: comma-separated), click, arrived or
 * passthrough (every other string extra goes into the message's extra map, e.g. x_meta).
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.xiaomi.mipush.sdk.PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		String type = b.getString("type", "");
		if (type.equals("register") || type.equals("command")) {
			String args = b.getString("arguments", "");
			Object code = b.get("resultCode");
			MiPushCommandMessage message = new MiPushCommandMessage(b.getString("command"), code instanceof Number ? ((Number) code).longValue() : 0,
					args.length() == 0 ? null : Arrays.asList(args.split(",")));
			if (type.equals("register")) {
				onReceiveRegisterResult(context, message);
			} else {
				onCommandResult(context, message);
			}
			return;
		}
		HashMap<String, String> extra = new HashMap<String, String>();
		for (String key : b.keySet()) {
			if (!key.equals("type")) {
				extra.put(key, String.valueOf(b.get(key)));
			}
		}
		MiPushMessage message = new MiPushMessage(extra);
		if (type.equals("click")) {
			onNotificationMessageClicked(context, message);
		} else if (type.equals("arrived")) {
			onNotificationMessageArrived(context, message);
		} else if (type.equals("passthrough")) {
			onReceivePassThroughMessage(context, message);
		}
	}

	/**
	 * Abstract here, so a subclass must implement all five callbacks; in the Xiaomi SDK these
	 * methods have empty bodies and overriding them is optional.
	 */
	public abstract void onCommandResult(Context context, MiPushCommandMessage message);

	public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

	public abstract void onReceivePassThroughMessage(Context context, MiPushMessage message);

	public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);

	public abstract void onNotificationMessageArrived(Context context, MiPushMessage message);
}
