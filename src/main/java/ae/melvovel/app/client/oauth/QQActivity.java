/*
 * Screen that performs QQ login through the Tencent SDK and reports the outcome to QQUtils.
 * onCreate creates the SDK client and picks an action from the FLAG extra. Login passes the
 * comma-joined scope together with listener, and onActivityResult routes the SDK's result back to
 * that listener, which reports the outcome and closes the screen.
 */
package ae.melvovel.app.client.oauth;

import ae.melvovel.app.R;
import ae.melvovel.app.client.oauth.utils.QQUtils;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQActivity extends Activity {
	private static final String TAG = "QQActivity";
	private Tencent tencent;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.tencent = Tencent.createInstance(getResources().getString(R.string.QQAppID),this);
		// FLAG 0 starts login and 1 starts sharing; a missing extra reads as -1 and only writes a
		// log line.
		switch(getIntent().getIntExtra("FLAG", -1)){
			case 0:
				QQLogin();
				break;
			case 1:
				QQShare();
				break;

			default:
				Log.i(TAG, "未知错误");
		}	
	}
	
	public void QQLogin(){
		JSONArray scope = QQUtils.GetScope();
		/*拼接权限*/
		StringBuilder scopeBuild = new StringBuilder();
		// Joins the scope entries with commas; for example, ["a","b"] gives "a,b".
		for(int i=0;i<scope.length();i++){
			if(scopeBuild.length() > 0)
				scopeBuild.append(",");
			scopeBuild.append(Code.JSONString(scope, i));
		}
		tencent.login(this, scopeBuild.toString(), listener);
	}
	
	public void QQShare(){
		
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the Tencent SDK so that listener below gets called.
		Tencent.onActivityResultData(requestCode, resultCode, data, listener);
	}
	
	IUiListener listener = new IUiListener() {
        @Override
        public void onError(UiError error) {
            // The message reads as text[code]:detail; for example, errorCode -6 appears as
            // "...[-6]:...".
            String msg = error.errorMessage + "[" + error.errorCode + "]:" + error.errorDetail;
            QQUtils.OAuthTokenCallback(true, msg, false, null);
            QQActivity.this.finish();
        }

        @Override
        public void onComplete(Object response) {
        	JSONObject authResult = Code.ParseJSONObject(response.toString());
            QQUtils.OAuthTokenCallback(false, "", false, authResult);
            QQActivity.this.finish();
        }

        @Override
        public void onCancel() {
            // A cancel is reported as an error with true as the third argument, unlike the onError
            // path.
            QQUtils.OAuthTokenCallback(true, "取消", true, null);
            QQActivity.this.finish();
        }
    };
	
}
