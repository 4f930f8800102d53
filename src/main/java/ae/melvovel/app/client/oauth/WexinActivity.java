/*
 * Screen that starts Weixin login through UMShareAPI as soon as it is created and reports the
 * outcome to WeixinUtils. Each of the three listener outcomes reports once and then closes the
 * screen.
 */
package ae.melvovel.app.client.oauth;

import ae.melvovel.app.R;
import ae.melvovel.app.client.oauth.utils.WeixinUtils;
import ae.melvovel.app.tool.Code;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class WexinActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The Weixin app id and secret from resources have to be set before doOauthVerify starts.
		PlatformConfig.setWeixin(this.getResources().getString(R.string.WeixinAppID), this.getResources().getString(R.string.WeixinAppSecret));
		UMShareAPI.get(this).doOauthVerify(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
				WeixinUtils.OAuthTokenCallback(true, t.getMessage(), false, null);
				WexinActivity.this.finish();
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				JSONObject authResult = new JSONObject();
	            // Copies every entry of the returned map into the JSON auth result.
	            for (String key : data.keySet())
	            	Code.JSONSet(authResult, key, data.get(key));
				WeixinUtils.OAuthTokenCallback(false, "", false, authResult);
				WexinActivity.this.finish();
			}
			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				// A cancel reports an error with true as the third argument, unlike onError.
				WeixinUtils.OAuthTokenCallback(true, "取消", true, null);
				WexinActivity.this.finish();
			}
		});
	}
	
}
