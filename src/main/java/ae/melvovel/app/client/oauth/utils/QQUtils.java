/*
 * Starts a QQ login screen and turns its outcome into a single result object for the caller.
 * OAuthTokenStart stores the scope and callback in static fields, then opens QQActivity. GetScope
 * returns the stored scope. OAuthTokenCallback builds a fail, fail-back or success result and
 * hands it to the stored callback. The state is static, so a second start before the first
 * finishes replaces the earlier scope and callback.
 */
package ae.melvovel.app.client.oauth.utils;

import ae.melvovel.app.client.oauth.OAuth;
import ae.melvovel.app.client.oauth.OAuthTokenCallbcak;
import ae.melvovel.app.client.oauth.QQActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQUtils
{
	private static JSONArray Scope;
	public static JSONArray GetScope()
	{
		return Scope;
	}
	private static OAuthTokenCallbcak Callback;
	public static void OAuthTokenStart(Context ctx,JSONArray scope,OAuthTokenCallbcak callback)
	{
		Scope=scope;
		Callback=callback;
	    Intent i=new Intent(ctx,QQActivity.class);
	    i.putExtra("FLAG",0);
	    ctx.startActivity(i);
	    Log.i("QQUtils.OAuthTokenStart","scope:"+scope.toString());
	}
	public static void OAuthTokenCallback(boolean isErr,String message,boolean isBack,JSONObject authResult)
	{
		JSONObject rtv;
		if(isErr)
		{
			// isBack chooses the fail-back result over the plain fail result for the same message.
			if(isBack) rtv=OAuth.NewFailBackResult(message);
			else rtv=OAuth.NewFailResult(message);
		}
		else
		{
			JSONObject auth=new JSONObject();
			// On success the access token is set at the top level, and the whole raw result is
			// kept under AllData.
			Code.JSONSet(auth,"access_token",Code.JSONString(authResult,"access_token"));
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
		Log.i("QQUtils.OAuthTokenCallback:"+(isCall?"OK":"No Call"),rtv.toString());
	}
}
