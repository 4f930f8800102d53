/*
 * Stand-in for the Huawei push SDK's manager: requestToken sends the app's PushEventReceiver a
 * token made once for this install.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	public static void requestToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences("huawei_push", 0);
		String token = sp.getString("token", "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		Intent intent = new Intent(PushEventReceiver.ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", "token");
		intent.putExtra("token", token);
		context.sendBroadcast(intent);
	}
}
