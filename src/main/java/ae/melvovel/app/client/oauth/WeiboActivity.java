/*
 * Screen that performs Weibo login through the Sina SDK's SsoHandler and reports the outcome to
 * WeiboUtils. onCreate picks an action from the FLAG extra. sinaLogin builds an AuthInfo from the
 * app id, a fixed redirect address and the comma-joined scope, then starts authorization, and
 * onActivityResult forwards the returned result to the same handler.
 */
package ae.melvovel.app.client.oauth;

import ae.melvovel.app.R;
import ae.melvovel.app.client.oauth.utils.WeiboUtils;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboActivity extends Activity{
	private static final String TAG = "WeiboActivity";
	
	private SsoHandler ssoHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// FLAG 0 logs in and 1 shares; without the extra the value is -1, and only a log line is
		// written.
		switch(this.getIntent().getIntExtra("FLAG", -1)){
			case 0:
				sinaLogin();
				break;
			case 1:
				sinaShare();
				break;
			default:
				Log.i(TAG,"未知错误");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*授权*/
		ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	}
	
	public void sinaLogin(){
		JSONArray scope = WeiboUtils.GetScope();
		/*拼接权限*/
		StringBuilder scopeBuild = new StringBuilder();
		for(int i=0;i<scope.length();i++){
			if(scopeBuild.length() > 0)
				scopeBuild.append(",");
			scopeBuild.append(Code.JSONString(scope, i));
		}
		String appid = this.getResources().getString(R.string.SinaWeiboAppID);
		String callbackURL = "http://sns.whalecloud.com/sina2/callback";
		AuthInfo authInfo = new AuthInfo(this,appid,callbackURL, scopeBuild.toString());
		// Kept in a field because onActivityResult must pass the result to this same handler.
		ssoHandler = new SsoHandler(this, authInfo);
		ssoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onWeiboException(WeiboException e) {
				String msg = e.getMessage();
				WeiboUtils.OAuthTokenCallback(true, msg, false, null);
				WeiboActivity.this.finish();
			}
			@Override
			public void onComplete(Bundle values) {
				JSONObject authResult = new JSONObject();
                // Copies every returned Bundle entry into the JSON auth result under its own key.
                for (String key : values.keySet())
                    Code.JSONSet(authResult, key, values.get(key));
				WeiboUtils.OAuthTokenCallback(false, "", false, authResult);
				WeiboActivity.this.finish();
			}
			
			@Override
			public void onCancel() {
				// A cancel reports an error with true as the third argument, unlike
				// onWeiboException.
				WeiboUtils.OAuthTokenCallback(true, "取消", true, null);
				WeiboActivity.this.finish();
			}
		});
	}
	
	public void sinaShare(){
		
	}
	
}
