/*
 * Starts a WeChat login screen and turns its outcome into a common result for the caller.
 * OAuthTokenStart saves the scope and a one-shot callback in static fields and opens
 * WexinActivity. OAuthTokenCallback converts the reported error or auth data into a fail,
 * fail-back or success object and passes it to the saved callback once. Starting again before
 * completion replaces the pending scope and callback.
 */
package ae.melvovel.app.client.oauth.utils;

import ae.melvovel.app.client.oauth.OAuth;
import ae.melvovel.app.client.oauth.OAuthTokenCallbcak;
import ae.melvovel.app.client.oauth.WexinActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeixinUtils
{
	private static JSONArray Scope;
	public static JSONArray GetScope()
	{
		return Scope;
	}
	private static OAuthTokenCallbcak Callback;
	public static void OAuthTokenStart(Context ctx,JSONArray scope,OAuthTokenCallbcak callback)
	{
		// With no scope given, snsapi_userinfo is added as the default. This modifies the caller's
		// array.
		if(scope.length()==0) scope.put("snsapi_userinfo");
		Scope=scope;
		Callback=callback;
	    Intent i=new Intent(ctx,WexinActivity.class);
	    i.putExtra("FLAG",0);
	    ctx.startActivity(i);
	    Log.i("WeixinUtils.OAuthTokenStart","scope:"+scope.toString());
	}
	public static void OAuthTokenCallback(boolean isErr,String message,boolean isBack,JSONObject authResult)
	{
		JSONObject rtv;
		if(isErr)
		{
			if(isBack) rtv=OAuth.NewFailBackResult(message);
			else rtv=OAuth.NewFailResult(message);
		}
		else
		{
			JSONObject auth=new JSONObject();
			// Token, expiry, refresh token, openid, scope and unionid keep their own key names,
			// each read as a string, and the raw result is kept under AllData.
			Code.JSONSet(auth,"access_token",Code.JSONString(authResult,"access_token"));
			Code.JSONSet(auth,"expires_in",Code.JSONString(authResult,"expires_in"));
			Code.JSONSet(auth,"refresh_token",Code.JSONString(authResult,"refresh_token"));
			Code.JSONSet(auth,"openid",Code.JSONString(authResult,"openid"));
			Code.JSONSet(auth,"scope",Code.JSONString(authResult,"scope"));
			Code.JSONSet(auth,"unionid",Code.JSONString(authResult,"unionid"));
			Code.JSONSet(auth,"AllData",authResult);
			rtv=OAuth.NewSuccessResult(auth);
		}
		boolean isCall=false;
		if(Callback!=null) //the callback is used only once
		{
			isCall=true;
			Callback.call(rtv);
			Callback=null;
		}
		Log.i("WeixinUtils.OAuthTokenCallback:"+(isCall?"OK":"No Call"),rtv.toString());
	}
}
