/*
 * Static helpers for a Context: finishing it when it is an Activity, opening a URI in a viewer
 * app, and showing one short toast at a time.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.data.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * 与Context安卓Activity/Service相关公共函数库
 */
public class ContextTool {
	private static final String LogTag="ContextTool";

	//--------------------------------退出--------------------------------------
	/**
	 * 退出Activity
	 */
	public static void exit(Activity main){
		main.finish();
	}
	/**
	 * 退出Context
	 */
	public static void exit(Context main){
		// A context that is not an Activity, such as a Service, is ignored, and any exception from
		// finish is swallowed.
		if(Activity.class.isAssignableFrom(main.getClass())){
			try{
				ContextTool.exit((Activity)main);
			}catch(Exception e){}
		}
	}

	//--------------------------------打开浏览器--------------------------------------
	public static void openUri(Context context,String openUri){
		if(openUri!=null){
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(openUri));
			// The view starts only if some activity resolves the Intent, so an unhandled URI is
			// silently skipped instead of throwing ActivityNotFoundException.
			if(context.getPackageManager().queryIntentActivities(intent,PackageManager.GET_INTENT_FILTERS).size()>0){
				context.startActivity(intent);
			}
		}
	}

	//--------------------------------悬浮气泡--------------------------------------
	/**
	 * 显示气泡
	 */
	private static Toast toast;
	public static void tips(Context main,String tips){
		try{
			// The previous toast is cancelled first, so quick repeated calls replace the bubble
			// instead of queueing. toast is static state shared by every caller.
			if(toast!=null) toast.cancel();
			toast=Toast.makeText(main,tips,Toast.LENGTH_SHORT);
			toast.show();
		}catch(Exception e){
			Log.e(LogTag,"tips:"+tips,e);
			toast=null;
		}
	}
}
