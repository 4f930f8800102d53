/*
 * Stand-in for the Xiaomi push SDK's client (the SDK is not served here). registerPush answers the
 * app's own PushMessageReceiver (declared in its manifest for PushMessageReceiver.ACTION) with a
 * "register" result: result code 0 and a regId made once for this install as its argument.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences sp = context.getSharedPreferences("xiaomi_push", 0);
		String regId = sp.getString("regId", "");
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("regId", regId).commit();
		}
		Intent intent = new Intent(PushMessageReceiver.ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", "register");
		intent.putExtra("command", "register");
		intent.putExtra("resultCode", 0L);
		intent.putExtra("arguments", regId);
		context.sendBroadcast(intent);
	}
}
