/*
 * Stand-in for the Meizu push SDK's manager (the SDK is not served here): register sends the app's
 * MzPushMessageReceiver a push id made once for this install.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	public static void register(Context context, String appId, String appKey) {
		SharedPreferences sp = context.getSharedPreferences("meizu_push", 0);
		String pushId = sp.getString("pushId", "");
		if (pushId.length() == 0) {
			pushId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("pushId", pushId).commit();
		}
		Intent intent = new Intent(MzPushMessageReceiver.ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", "register");
		intent.putExtra("pushId", pushId);
		context.sendBroadcast(intent);
	}
}
