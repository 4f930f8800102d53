/*
 * Starts a third-party login for QQ, Weixin or Weibo and builds the JSON results that are handed
 * to the caller's callback. OAuthToken reads the requested scope from the arguments and passes it,
 * with the callback, to the matching utility class. An unsupported source gets a failure result at
 * once.
 */
package ae.melvovel.app.client.oauth;

import ae.melvovel.app.client.oauth.utils.QQUtils;
import ae.melvovel.app.client.oauth.utils.WeiboUtils;
import ae.melvovel.app.client.oauth.utils.WeixinUtils;
import ae.melvovel.app.tool.Code;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuth {

	public static void OAuthToken(Context ctx,OAuthFromType from,JSONObject authArgs,OAuthTokenCallbcak callback){
		JSONArray scope = Code.JSONArray(authArgs, "scope");
		/*判断是来源*/
		if(from.IsEq(OAuthFromType.QQ))
			QQUtils.OAuthTokenStart(ctx,scope,callback);
		else if(from.IsEq(OAuthFromType.Weixin))
			WeixinUtils.OAuthTokenStart(ctx,scope,callback);
		else if(from.IsEq(OAuthFromType.Weibo))
			WeiboUtils.OAuthTokenStart(ctx, scope, callback);
		else
			callback.call(OAuth.NewFailResult("不支持此第三方授权"));
	}

	/**
	 * Success results carry isError false and the provider's auth object; failure results leave
	 * out auth.
	 */
	public static JSONObject NewSuccessResult(JSONObject auth){
		JSONObject rtv = new JSONObject();
		Code.JSONSet(rtv, "isError", false);
		Code.JSONSet(rtv, "message", "");
		Code.JSONSet(rtv, "isBack", false);
		Code.JSONSet(rtv, "auth", auth);
		return rtv;
	}

	public static JSONObject NewFailResult(String message){
		return OAuth.__NewFailResult(message, false);
	}

	public static JSONObject NewFailBackResult(String message){
		return OAuth.__NewFailResult(message, true);
	}

	/**
	 * isBack is true only for NewFailBackResult and false for plain failures.
	 */
	private static JSONObject __NewFailResult(String message,boolean isBack){
		JSONObject rtv = new JSONObject();
		Code.JSONSet(rtv, "isError", true);
		Code.JSONSet(rtv, "message", message);
		Code.JSONSet(rtv, "isBack", isBack);
		return rtv;
	}

}
