/*
 * Stand-in for the Umeng social SDK's Weixin callback screen. Weixin's answer arrives as its intent:
 * an extra "error" gives onError, no extras or an extra "cancel" gives onCancel, else every extra
 * goes to onComplete as a string. It then finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;

import java.util.HashMap;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UMShareAPI api = UMShareAPI.get(this);
		UMAuthListener listener = api.takeListener();
		Bundle b = getIntent().getExtras();
		if (listener != null) {
			if (b != null && b.containsKey("error")) {
				listener.onError(api.getPlatform(), UMShareAPI.ACTION_AUTH, new Exception(b.getString("error")));
			} else if (b == null || b.isEmpty() || b.containsKey("cancel")) {
				listener.onCancel(api.getPlatform(), UMShareAPI.ACTION_AUTH);
			} else {
				HashMap<String, String> data = new HashMap<String, String>();
				for (String key : b.keySet()) {
					data.put(key, String.valueOf(b.get(key)));
				}
				listener.onComplete(api.getPlatform(), UMShareAPI.ACTION_AUTH, data);
			}
		}
		finish();
	}
}
