/*
 * Handles a tap on a push notification. It records the newest event ID per event type in MainDB,
 * then forwards the push data to MainActivity. MainValue.Shutdown sits in finally, so it runs even
 * when reading or storing fails. NotificationExec either launches the app with the data in the
 * intent, or hands the data to the current activity and brings it forward.
 */
package ae.melvovel.app.client.push;

import ae.melvovel.app.MainActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Num;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationClick
{
	private static final String LogTag="NotificationClick";
	public static void PushChannelClick(Context ctx,String channel,JSONObject pushData)
	{
		MainValue.Init(false,LogTag,ctx);
		try
		{
			String key="";
			JSONObject item=new JSONObject();
			Code.JSONSet(item,"PushData",pushData);
			int x_i=Code.JSONInt(pushData,"x_i");
			int x_tt=Code.JSONInt(pushData,"x_tt");
			// x_tt picks the stored key: 2 for user events, 3 for chat events, anything else for
			// system events. For types other than 1 the ID is zeroed. For example, x_tt=5 with
			// x_i=9 compares 0, so a stored system ID of 0 or more stays unchanged.
			if(x_tt==2) key="EventUserLastID";
			else if(x_tt==3) key="EventChatLastID";
			else
			{
				if(x_tt!=1) x_i=0;
				key="EventSystemLastID";
			}
			int lastID=Num.parseInt(MainDB.KeyValue(key));
			if(x_i>lastID) MainDB.KeyValue(key,x_i+""); //remember the newest event ID
			NotificationExec(ctx,"PushChannelClick."+channel,item.toString());
		}
		catch(Exception ex)
		{
			Log.e(LogTag,"PushChannelClick:"+ex.getMessage(),ex);
		}
		finally
		{
			MainValue.Shutdown(LogTag);
		}
	}
	//Pass the notification to the Web App, starting it if needed
	public static void NotificationExec(Context ctx,String logTag,String json)
	{
		MainActivity main=MainActivity.Current();
		if(main==null) //app not running: start it with the notification data
		{
			Log.i(logTag,"\u70b9\u51fb\u901a\u77e5\u680f\u56de\u8c03\uff0c\u542f\u52a8\u5e94\u7528");
			Intent ints=new Intent(ctx,MainActivity.class);
			ints.putExtra("action","NotificationClick");
			ints.putExtra("json",json);
			ints.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(ints);
		}
		else //app already open: deliver directly and bring it to front
		{
			Log.i(logTag,"\u70b9\u51fb\u901a\u77e5\u680f\u56de\u8c03\uff0c\u5e94\u7528\u5df2\u6253\u5f00");
			main.onNotification(json);
			Intent ints=new Intent(ctx,MainActivity.class);
			ints.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ctx.startActivity(ints);
		}
	}
}
