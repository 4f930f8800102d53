/*
 * Stand-in for the Weibo sign-in SDK's handler. authorize starts the sign-in screen (action
 * ACTION_AUTHORIZE, extras appKey, redirectUrl and scope) for a result; authorizeCallBack turns it
 * into onComplete (the returned extras), onCancel, or onWeiboException (a result that is neither
 * OK with data nor CANCELED, with its extra "error" as the message).
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.AUTHORIZE";
	public static final int REQUEST_AUTHORIZE = 32973;
	private Activity activity;
	private AuthInfo authInfo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra("appKey", authInfo.appKey);
		intent.putExtra("redirectUrl", authInfo.redirectUrl);
		intent.putExtra("scope", authInfo.scope);
		activity.startActivityForResult(intent, REQUEST_AUTHORIZE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_AUTHORIZE || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && !data.hasExtra("error")) {
			listener.onComplete(data.getExtras());
		} else {
			String error = data == null ? null : data.getStringExtra("error");
			listener.onWeiboException(new WeiboException(error == null ? "sign-in failed" : error));
		}
	}
}
