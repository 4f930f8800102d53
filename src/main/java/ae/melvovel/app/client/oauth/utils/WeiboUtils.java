/*
 * Starts a Weibo login screen and maps its outcome into a common result for the caller.
 * OAuthTokenStart keeps the scope and a one-shot callback in static fields and opens
 * WeiboActivity. OAuthTokenCallback later builds a fail, fail-back or success object and delivers
 * it to that callback. A new start before a pending one finishes overwrites both fields.
 */
package ae.melvovel.app.client.oauth.utils;

import ae.melvovel.app.client.oauth.OAuth;
import ae.melvovel.app.client.oauth.OAuthTokenCallbcak;
import ae.melvovel.app.client.oauth.WeiboActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboUtils
{
	private static JSONArray Scope;
	public static JSONArray GetScope()
	{
		return Scope;
	}
	private static OAuthTokenCallbcak Callback;
	public static void OAuthTokenStart(Context ctx,JSONArray scope,OAuthTokenCallbcak callback)
	{
		// An empty scope gets one empty-string entry, so the stored array is never empty. This
		// changes the caller's array in place.
		if(scope.length()==0) scope.put("");
		Scope=scope;
		Callback=callback;
	    Intent i=new Intent(ctx,WeiboActivity.class);
	    i.putExtra("FLAG",0);
	    ctx.startActivity(i);
	    Log.i("WeiboUtils.OAuthTokenStart","scope:"+scope.toString());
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
			// Weibo fields are renamed to the common keys: uid becomes userid and expires_in
			// becomes expires. Each value is read as a string.
			Code.JSONSet(auth,"userid",Code.JSONString(authResult,"uid"));
			Code.JSONSet(auth,"access_token",Code.JSONString(authResult,"access_token"));
			Code.JSONSet(auth,"refresh_token",Code.JSONString(authResult,"refresh_token"));
			Code.JSONSet(auth,"expires",Code.JSONString(authResult,"expires_in"));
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
		Log.i("WeiboUtils.OAuthTokenCallback:"+(isCall?"OK":"No Call"),rtv.toString());
	}
}
