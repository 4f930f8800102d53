/*
 * Stand-in for the Umeng push SDK's PushAgent (the SDK is not served here): one agent per app.
 * register answers with a device token made once for this install and kept in SharedPreferences;
 * onAppStart, setDisplayNotificationNumber and setDebugMode only record.
 * A push click arrives through getNotificationClickHandler().handleMessage(context, message).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
	private static PushAgent Instance;
	private Context context;
	private UmengNotificationClickHandler clickHandler;
	public int displayNotificationNumber;
	public boolean debugMode;
	public boolean appStarted;

	public static synchronized PushAgent getInstance(Context ctx) {
		if (Instance == null) {
			Instance = new PushAgent();
			Instance.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		}
		return Instance;
	}

	public void onAppStart() {
		appStarted = true;
	}

	public void setDisplayNotificationNumber(int number) {
		displayNotificationNumber = number;
	}

	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return clickHandler;
	}

	public void register(IUmengRegisterCallback callback) {
		SharedPreferences sp = context.getSharedPreferences("umeng_push", 0);
		String token = sp.getString("deviceToken", "");
		if (token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("deviceToken", token).commit();
		}
		callback.onSuccess(token);
	}
}
