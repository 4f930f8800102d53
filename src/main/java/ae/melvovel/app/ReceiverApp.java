/*
 * Dispatches two app-defined broadcast actions: a notification click passes its "json" extra to
 * NotificationClick.NotificationExec, and an alarm becomes a BackgroundService start request
 * carrying Action_Alarm.
 */
package ae.melvovel.app;

import ae.melvovel.app.client.push.NotificationClick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReceiverApp extends BroadcastReceiver 	{
	public static final String Action_NotificationClick= "NotificationClick";
	public static final String Action_BackgroundServiceAlarm= "BackgroundServiceAlarm";
	private final static String LogTag = "ReceiverApp";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent, a null action or an unmatched action ends the call with no effect.
		if (intent == null) return;
		String action = intent.getAction();
		Bundle b = intent.getExtras();
		if(action != null){
			if(action.equals(Action_NotificationClick)){
				// A click broadcast without a "json" extra is dropped without any logging.
				if(b != null && b.containsKey("json")){
					String json = b.getString("json");
					NotificationClick.NotificationExec(context, LogTag, json);
				}
			}else if(action.equals(Action_BackgroundServiceAlarm)){
				Intent svcIntent = new Intent(context, BackgroundService.class);
				svcIntent.setAction(BackgroundService.Action_Alarm);
				context.startService(svcIntent);
			}
		}
	}
}
