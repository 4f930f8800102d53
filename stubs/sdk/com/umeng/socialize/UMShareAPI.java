/*
 * Stand-in for the Umeng social SDK's entry. doOauthVerify keeps the listener and starts Weixin's
 * sign-in (action ACTION_WEIXIN_AUTH, extra appId); Weixin answers by starting the app's
 * WXCallbackActivity, which hands its extras to that listener.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
	public static final String ACTION_WEIXIN_AUTH = "com.umeng.socialize.WEIXIN_AUTH";
	public static final int ACTION_AUTH = 0;
	private static UMShareAPI Instance;
	private UMAuthListener listener;
	private SHARE_MEDIA platform;

	public static synchronized UMShareAPI get(Context context) {
		if (Instance == null) {
			Instance = new UMShareAPI();
		}
		return Instance;
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		this.platform = platform;
		this.listener = listener;
		Intent intent = new Intent(ACTION_WEIXIN_AUTH);
		intent.putExtra("appId", PlatformConfig.WeixinAppID);
		activity.startActivity(intent);
	}

	/** Hands the pending listener to the callback activity, once. */
	public UMAuthListener takeListener() {
		UMAuthListener l = listener;
		listener = null;
		return l;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}
}
