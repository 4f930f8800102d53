/*
 * Keeps a long-lived Android service that takes JSON requests from bound clients over a Messenger
 * and drives periodic background work. Each incoming Message carries a Bundle string "json". The
 * handler parses it, records the reply Messenger under the request's "id", and passes both to
 * BackgroundServiceRequest, which works through the Request_* methods. onCreate sets a repeating
 * 5-second wake-up alarm broadcast to ReceiverApp, and Interval passes each tick on to the
 * websocket, the auto-updater and Push. The static Current points at the live instance, so AutoRun
 * can tick it directly instead of starting the service again.
 */
package ae.melvovel.app;

import ae.melvovel.app.client.BackgroundServiceAutoUpdate;
import ae.melvovel.app.client.BackgroundServiceClient;
import ae.melvovel.app.client.BackgroundServiceRequest;
import ae.melvovel.app.client.BackgroundServiceWebSocket;
import ae.melvovel.app.client.push.Push;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;

import org.json.JSONObject;

public class BackgroundService extends Service{
	
	static final String LogTag="BackgroundService";

	/**
	 * Message "what" codes shared with clients; What_Response marks replies to a request.
	 */
	public static final int What_Response=0x35B0001;  //回复给请求
	public static final int What_WebSocketAvailable=0x35B0002;  //websocket可用命令
	public static final int What_WebSocketClientCmd=0x35B0003;
	public static final int What_WebSocketEvent=0x35B0004;
	public static final int What_ExecEventMessage=0x35B0005;
	
	/**
	 * Built during field initialisation, so it runs on the Looper of the thread that constructs
	 * the service.
	 */
	private static class MessageHandler extends Handler{
		private BackgroundService BG;
		private MessageHandler(BackgroundService BG){
			this.BG=BG;
		}
		@Override
		public void handleMessage(Message msg) {
			JSONObject data;
			// A payload that cannot be parsed is logged and dropped, and no reply is sent.
			try{
				data=Code.ParseJSONObject(msg.getData().getString("json"));
			}catch(Exception ex){
				Log.e(LogTag,"接收请求异常",ex);
				return;
			}
			String who=Code.JSONString(data, "id");
			Messenger rm=msg.replyTo;
			// Only the first Messenger seen for an id is kept until onUnbind removes it. A null
			// replyTo is not stored, but the request still runs with a null Messenger.
			if(!BG.bindMessages.containsKey(who) && rm!=null){
				BG.bindMessages.put(who, rm);
			}
			new BackgroundServiceRequest(BG,rm,data);
		}
	}
	
	public static final String Action_Alarm="Alarm";

	private Messenger message=new Messenger(new MessageHandler(this));
	/**
	 * Maps a client key to its reply Messenger. Requests add entries by JSON "id", and onUnbind
	 * removes them by the bind Intent's action.
	 */
	private HashMap<String,Messenger> bindMessages=new HashMap<String,Messenger>();

	private BackgroundServiceWebSocket websocket;
	private BackgroundServiceAutoUpdate autoUpdate;
	/**
	 * Time of the last Request_AppRun in milliseconds, or 0 after Request_AppStop.
	 */
	private long appRunTime=0;
	
	/**
	 * Set in onCreate and cleared at the end of onDestroy.
	 */
	private static BackgroundService Current;

	public static void AutoRun(Context ctx){
		try{
			String serviceClassName=BackgroundService.class.getName();
			ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// A running service of this class is ticked in place only when Current is also set.
			// Otherwise startService either creates the service or, if it already exists, delivers
			// onStartCommand, which also ticks.
			for(ActivityManager.RunningServiceInfo service:am.getRunningServices(Integer.MAX_VALUE)){
				if(serviceClassName.equals(service.service.getClassName())){
					if(Current!=null){
						Current.Interval();
						return;
					}
				}
			}
			ctx.startService(new Intent(ctx,BackgroundService.class));
		}catch(Exception ex){
			Log.e(LogTag,"自动运行服务失败",ex);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Current=this;
		MainValue.Init(false,LogTag,this);
		Log.i(LogTag,"后台任务创建");
		
		websocket=new BackgroundServiceWebSocket(this);
		websocket.init();
		autoUpdate=new BackgroundServiceAutoUpdate(this);
		
		Intent intent=new Intent(this,ReceiverApp.class);
		intent.setAction(ReceiverApp.Action_BackgroundServiceAlarm);
		PendingIntent sender=PendingIntent.getBroadcast(this, 0, intent, 0);    
		AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);    
		// Fires first at the current time, then every 5000 ms, and wakes the device.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, sender);
	}

	@Override
	public void onDestroy() {
		Log.i(LogTag,"后台任务结束");
		
		websocket.destroy();
		websocket=null;
		autoUpdate.destroy();
		autoUpdate=null;
		
		MainValue.Shutdown(LogTag);
		// Requests a new start of this service while this instance is torn down.
		startService(new Intent(this, BackgroundService.class));
		Current=null;
		super.onDestroy();
	}

	/**广播消息*/
	public void SendAllClient(int what,JSONObject data){
		// The JSON is serialised once for all clients. A failed send is logged and the loop moves
		// on, so i counts every client tried, including failed ones.
		String text=data.toString();
		int i=0;
		for(Messenger rm:bindMessages.values()){
			i++;
			Bundle bundle=new Bundle();
			bundle.putString("json", text);
			Message msg=Message.obtain(null,what);
			msg.setData(bundle);
			try{
				rm.send(msg);
			}catch(Exception ex){
				Log.e(LogTag,"SendAllClient异常",ex);
			}
		}
		Log.v(LogTag,"SendAllClient:"+i+":"+text);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action=null;
		if(intent!=null){
			action=intent.getAction();
		}
		if(action!=null){
			if(action.equals(Action_Alarm)){
			}
		}
		// Every start, whatever its action, ends in one tick.
		Interval();
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LogTag,"onBind:"+intent.getAction());
		// All bindings share one Messenger; clients are told apart only by the "id" in their JSON.
		return message.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The removal finds an entry only if the client bound with an Intent action equal to the
		// "id" it sends in requests.
		String who=intent.getAction();
		if(bindMessages.containsKey(who)){
			bindMessages.remove(who);
		}
		Log.i(LogTag,"onUnbind:"+who);
		return super.onUnbind(intent);
	}

	public void Interval(){
		Log.v(LogTag,"Interval");
		if(websocket!=null){
			websocket.onInterval();
		}
		if(autoUpdate!=null){
			autoUpdate.onInterval();
		}
		// Push is ticked even when the websocket and updater fields are null.
		Push.BackgroundServiceInterval(this);
	}
	
	public void AutoUpdateCheck(){
		autoUpdate.check(false);
	}
	
	public void AutoUpdateCancel(){
		autoUpdate.cancel();
	}
	
	public void AutoUpdateInstall(){
		autoUpdate.install();
	}
	public boolean AppIsRun(){
		// True within 13000 ms of the last Request_AppRun: a call at t gives true at t+12000 and
		// false at t+13000. After Request_AppStop, the gap from 0 makes this false.
		return System.currentTimeMillis()-appRunTime<13000;
	}
	
	public void Request_AppRun(){
		appRunTime=System.currentTimeMillis();
	}
	
	public void Request_AppStop(){
		appRunTime=0;
	}
	
	public void Request_WebsocketInit(){
		websocket.init();
	}
	
	public boolean Request_WebsocketAvailable(){
		return websocket.available();
	}
	
	public void Request_WebsocketCmd(
			String cmd,String type,String data,int TimeOut,final BackgroundServiceClient.RequestCall call
			){
		websocket.socketCmd(cmd, type, data, TimeOut, call);
	}
	
	public void Request_execEventMessage(String target,String data){
		websocket.ExecEventMessage(target,data);
	}
	
}
