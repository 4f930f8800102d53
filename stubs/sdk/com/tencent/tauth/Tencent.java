/*
 * Stand-in for the QQ sign-in SDK (the SDK is not served here). login starts the sign-in screen
 * (action ACTION_LOGIN, extras appId and scope) for a result; onActivityResultData turns that
 * result into onComplete (a JSON object of the returned extras), onCancel, or onError (a result
 * that is neither OK with data nor CANCELED, with its extra "error" as the message).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
	public static final String ACTION_LOGIN = "com.tencent.tauth.LOGIN";
	public static final int REQUEST_LOGIN = 11101;
	private String appId;

	public static Tencent createInstance(String appId, Context context) {
		Tencent tencent = new Tencent();
		tencent.appId = appId;
		return tencent;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra("appId", appId);
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && !data.hasExtra("error")) {
			Bundle b = data.getExtras();
			JSONObject response = new JSONObject();
			for (String key : b.keySet()) {
				try {
					response.put(key, b.get(key));
				} catch (Exception e) {
				}
			}
			listener.onComplete(response);
		} else {
			String error = data == null ? null : data.getStringExtra("error");
			listener.onError(new UiError(resultCode, error == null ? "sign-in failed" : error, ""));
		}
		return true;
	}
}
