/*
 * Shows status-bar notifications and plays sound and vibration alerts for several notice kinds.
 * show cancels any notice of the same type, then queues this instance. A shared debounce timer
 * later shows every queued notice and lets only one of them make a sound. Type-to-id mappings are
 * kept as a JSON map in MainDB. Because cancelling comes first, each type has at most one live
 * notification. Sound and vibration each go through a tri-state setting chain that ends at the
 * phone's ringer mode. A shared log of recent alert times caps how often any alert can fire.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.R;
import ae.melvovel.app.ReceiverApp;
import ae.melvovel.app.client.push.Push;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.tool.Code;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notify implements MediaPlayer.OnCompletionListener {
	/**
	 * Each static entry point builds a throwaway instance bound to the given context.
	 */
	public static void Show(Context context,JSONObject item){
		new Notify(context).show(item);
	}
	public static void Cancel(Context context, String type) {
		new Notify(context).cancel(type);
	}
	public static String PlayNewMessageNotice(Context context,int voice, int vibrate) {
		return new Notify(context).playNewMessageNotice(voice, vibrate);
	}
	public static String PlayNewOrderNotice(Context context,int voice, int vibrate) {
		return new Notify(context).playNewOrderNotice(voice, vibrate);
	}
	public static String PlayNewOrderCuiDanNotice(Context context,int voice, int vibrate) {
		return new Notify(context).playNewOrderCuiDanNotice(voice, vibrate);
	}
	public static String PlaySounds(Context context,int[] sounds,int voice, int vibrate, PlaySounds.PlaySoundsCallback callbackOrNull) {
		return new Notify(context).playSounds(sounds, voice, vibrate, callbackOrNull);
	}

	private static final String LogTag = "Notify";
	private static final String NotificationIDMappingKey = "RequestNotificationData";
	/**
	 * Cap used by canNotice: at most this many alerts in any 10 seconds.
	 */
	private static final int NoticeMaxLen = 3;
	/**
	 * Times in ms of recently allowed alerts, trimmed to the last NoticeMaxLen entries.
	 */
	private static ArrayList<Long> NotifyTimes =  new ArrayList<Long>();
	/**
	 * Notices waiting for the debounce timer, shared by all instances.
	 */
	private static ArrayList<Notify> NotifyShowWait = new ArrayList<>();
	private static Timer NotifyShowWaitTimer = null;
	/**
	 * Debounce: each change restarts a 600 ms timer. When it fires, all queued notices are shown,
	 * drained from the end. Only the last one drained, index 0 (the oldest), gets play=true, so a
	 * burst makes one sound. The queue is changed on the caller's thread and drained on the
	 * timer's, so both hold the class lock.
	 */
	private static synchronized void NotifyShowWaitReset(){
		if (NotifyShowWaitTimer != null) {
			NotifyShowWaitTimer.cancel();
			NotifyShowWaitTimer = null;
		}
		// An empty queue leaves no timer running, for example after the last waiting notice is
		// cancelled.
		if (NotifyShowWait.size() == 0) return;
		NotifyShowWaitTimer = new Timer();
		NotifyShowWaitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (Notify.class) {
					// The size is re-read on each pass and the last element is always taken, so
					// the loop ends when the list is empty. With three queued, indices 2, 1 and 0
					// are shown in that order.
					for (int i = NotifyShowWait.size() - 1; i >= 0; i = NotifyShowWait.size() - 1) {
						Notify item = NotifyShowWait.get(i);
						NotifyShowWait.remove(i);
						item.waitShowView(i == 0);
					}
				}
			}
		},600);
	}
	private static synchronized void AddNotifyShowWait(Notify notify){
		NotifyShowWait.add(notify);
		NotifyShowWaitReset();
	}
	private static synchronized void NotifyShowWaitCancel(String type){
		int i = 0;
		boolean use = false;
		// After a removal, i is stepped back so that the element which slid into that slot is
		// checked next and no match is skipped.
		while(i < NotifyShowWait.size()){
			Notify item = NotifyShowWait.get(i++);
			String itemType = Code.JSONString(item.showJson,"type");
			if(itemType.equals(type)){
				use = true;
				NotifyShowWait.remove(--i);
			}
		}
		// Only an actual removal restarts the debounce delay.
		if (use){
			NotifyShowWaitReset();
		}
	}
	private Context context;
	private Notify(Context act){
		context = act;
	}
	//保证一个推送类型只占一个id
	private int getNotificationID(String type,boolean create) {
		// The map holds type-to-id entries plus a LastID counter. A missing type reads as 0, which
		// is never handed out as an id.
		JSONObject mapping = Code.ParseJSONObject(MainDB.KeyValue(NotificationIDMappingKey));
		int id = Code.JSONInt(mapping,type);
		if (id == 0 && create) {
			// With LastID 4, a new type gets 5 and LastID becomes 5. Ids start at 1.
			id = Code.JSONInt(mapping, "LastID") + 1;
			Code.JSONSet(mapping, "LastID", id);
			Code.JSONSet(mapping, type, id);
			MainDB.KeyValue(NotificationIDMappingKey,mapping.toString());
		}
		return id;
	}
	public void cancel(String type) {
		int id = getNotificationID(type, false);
		if (id > 0) {
			JSONObject mapping = Code.ParseJSONObject(MainDB.KeyValue(NotificationIDMappingKey));
			// Removing the entry means the next show of this type draws a fresh id from LastID.
			mapping.remove(type);
			MainDB.KeyValue(NotificationIDMappingKey, mapping.toString());
			NotificationManager notification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification.cancel(id);
		}
		//再取消等待队列里的
		NotifyShowWaitCancel(type);
		Push.CancelNotification(context, type);
	}
	private JSONObject showJson;
	//type: 标识一个消息种类，相同的只显示最新的一个
	//tips 消息最前面小标题
	//message 内容
	//img 预览头像
	public void show(JSONObject json) {
		String type = Code.JSONString(json,"type");
		// Cancelling first leaves at most one notice per type, whether shown or waiting.
		cancel(type);
		showJson = json;  //保留一份json，用于等待显示的界面显示
		AddNotifyShowWait(this);
	}
	/**
	 * Runs on the debounce timer's thread while the class lock is held.
	 */
	private void waitShowView(boolean play){
		JSONObject json = showJson;
		String type = Code.JSONString(json,"type");
		String tips = Code.JSONString(json,"tips");
		String message = Code.JSONString(json,"message");
		String img = Code.JSONString(json,"img");
		__showView(type,tips,message,img,json);
		if (play){
			// Sound ids from PushData.x_s come first. If that list is empty, a named sound is
			// resolved to an id, and an id of 0 is dropped. Only when no id is left does the type
			// prefix choose the sound.
			if (json.has("PushData")){//服务器Socket PushData
				String sound = Code.JSONString(json,"sound");
				JSONArray ids = Code.JSONArray(Code.JSONObject(json,"PushData"),"x_s");
				if (ids.length() == 0 && sound.length() > 0){
					int id = PlaySounds.SoundIDFromNameOrZero(sound);
					if (id != 0) {
						ids.put(id);
					}
				}
				if (ids.length() > 0){
					int [] newIds = new int[ids.length()];
					for(int i = 0; i < newIds.length; i++){
						newIds[i] = Code.JSONInt(ids,i);
					}
					// Passing 0 for voice and vibrate lets the settings and the ringer mode
					// decide.
					playSounds(newIds, 0, 0,null);
					return;
				}
			}
			if(type.startsWith("30:")){
				//newOrderNoticeSound 新订单
				playNewOrderNotice(0,0);
			} else if(type.startsWith("31:")){
				//催单
				playNewOrderCuiDanNotice(0,0);
			} else {
				playNewMessageNotice(0,0);
			}
		}
	}
	private void __showView(String type,String tips,String message,String img,JSONObject data) {
		int id = getNotificationID(type, true);

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.appico);
		int w = icon.getWidth();
		int h = icon.getHeight();
		Matrix matrix = new Matrix();
		// The large icon is scaled to 48 dp. At density 2.0 that is 96 px, so a 144 px wide icon
		// is scaled by 96/144.
		float scaleDensity = context.getResources().getDisplayMetrics().density * 48;
		float scaleWidth = scaleDensity /  w;
		float scaleHeight = scaleDensity / h;
		matrix.postScale(scaleWidth,scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(icon,0,0,w,h,matrix,true);
		Notification.Builder build = new Notification.Builder(context)
				.setTicker(tips+":"+message)        //让消息显示 在手机状态栏的提示
				.setContentTitle(tips)              //标题
				.setContentText(message)            //子内容
				.setSmallIcon(R.drawable.appico_32) //小icon
				.setAutoCancel(true)
				.setLargeIcon(resizedBitmap);
		Intent intent = new Intent(context,ReceiverApp.class);
		intent.setAction(ReceiverApp.Action_NotificationClick);
		intent.putExtra("json",data.toString());
		// Extras do not distinguish PendingIntents, so each type's notification id is its request
		// code: FLAG_CANCEL_CURRENT then replaces only the intent of this type's earlier notice.
		PendingIntent pendInt = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		build.setContentIntent(pendInt);
		build.setDefaults(Notification.DEFAULT_LIGHTS);
		Notification notice =build.getNotification();
		notice.ledARGB = 0xFF00FF00;  //綠色 顏色值
		notice.flags |= Notification.FLAG_SHOW_LIGHTS;  //閃燈

		NotificationManager notification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.notify(id, notice);
	}
	private JSONObject settingsMessage(){
		return Code.ParseJSONObject(MainDB.KeyValue("Settings_newMessageNotice"));
	}
	/**
	 * voice is tri-state: 1 allow, -1 deny, 0 unset. A 0 is resolved from the given settings, then
	 * from the message settings. Anything other than -1 is then decided by the ringer mode, so
	 * even 1 gives no sound unless the ringer is normal.
	 */
	private boolean canVoice(JSONObject settings,int voice) {
		String key = "disableVoice";
		if (voice == 0 && settings != null && settings.has(key)){
			voice = Code.JSONBool(settings, key) ? -1 : 1;
		}
		if (voice == 0){
			JSONObject settingsMessage = settingsMessage();
			if (settingsMessage.has(key)){
				voice = Code.JSONBool(settingsMessage,key)?-1:1;
			}
		}
		if (voice > -1) {
			voice = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 1 : -1;
		}
		return voice == 1;//是否支持声音
	}
	private boolean canVibrate(JSONObject settings,int vibrate) {
		String key = "disableVibrate";
		if (vibrate == 0 && settings != null && settings.has(key)){
			vibrate = Code.JSONBool(settings, key) ? -1 : 1;
		}
		if (vibrate == 0){//没设置，用社交消息静音配置的震动
			JSONObject settingsMessage = settingsMessage();
			if (settingsMessage.has(key)){
				vibrate = Code.JSONBool(settingsMessage,key)?-1:1;
			}
		}
		if (vibrate > -1){
			// Normal and vibrate ringer modes both allow vibration; only silent denies it.
			vibrate = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT ? 1 : -1;
		}
		return vibrate == 1;//是否支持震动;
	}
	//短震动
	private void runVibrate() {
		Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		// The pattern alternates wait and vibrate times in ms: wait 200, vibrate 300, three times.
		// The -1 means no repeat.
		long[] pattern = {200, 300, 200, 300, 200, 300};
		vibrator.vibrate(pattern, -1);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}
	//基本播放
	private void playSound(int soundID) throws Exception{
		MediaPlayer system = new MediaPlayer();
		// Plays on the ring stream, so the ring volume applies.
		system.setAudioStreamType(AudioManager.STREAM_RING);
		system.setOnCompletionListener(this);
		try {
			// Sound id 0 means the system default notification tone; any other value is a raw
			// resource id.
			if (soundID == 0){
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				system.setDataSource(context,uri);
			} else {
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundID);
				try {
					system.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				} finally {
					afd.close();
				}
			}
			system.prepare();
		} catch (Exception e) {
			// A player that fails before start is released here, since onCompletion will never run
			// for it.
			system.release();
			throw e;
		}
		system.start();
	}
	/**
	 * Sliding-window limiter over NotifyTimes that refuses once NoticeMaxLen alerts fall in the
	 * last 10 s. With alerts at 0, 2 and 5 s, one at 8 s counts 3 and is refused without being
	 * recorded. One at 11 s counts 2 and is recorded, and the list is trimmed to 2, 5 and 11 s.
	 */
	private boolean canNotice(){
		boolean val = true;
		long time = System.currentTimeMillis();
		int count = 0;
		for (long t : NotifyTimes) {
			if (time - t < 10000) {
				count++;
			}
		}
		if (count >= NoticeMaxLen){
			val = false;
		}
		if (val){
			NotifyTimes.add(time);
			if ((count = NotifyTimes.size()) > NoticeMaxLen){
				NotifyTimes = new ArrayList<Long>(NotifyTimes.subList(count - NoticeMaxLen, count));
			}
		} else {
			Log.e(LogTag,"canNotice:超过次数"+NoticeMaxLen);
		}
		return val;
	}

	/**
	 * Returns any playback error text. It returns an empty string when playback worked or the
	 * limiter refused. With null settings, only the shared message settings apply.
	 */
	public String playNewMessageNotice(int voice,int vibrate){
		String message = "";
		if (canNotice()) {
			if (canVoice(null,voice)){
				try{
					playSound(0);
				} catch (Exception e) {
					String eMsg = "播放系统消息铃声失败："+e.getMessage();
					message += eMsg;
					Log.e(LogTag,eMsg);
				}
			}
			if (canVibrate(null, vibrate)) {
				runVibrate();
			}
		}
		return message;
	}
	public String playNewOrderNotice(int voice, int vibrate) {
		String message = "";
		if (canNotice()) {
			// Order notices check their own settings before the shared message settings.
			JSONObject settings = Code.ParseJSONObject(MainDB.KeyValue("Settings_newOrderNotice"));
			if (canVoice(settings, voice)) {
				try {
					playSound(R.raw.neworder);
				} catch (Exception e) {
					String eMsg = "播放新订单消息铃声失败：" + e.getMessage();
					message += eMsg;
					Log.e(LogTag,eMsg);
				}
			}
			if (canVibrate(settings, vibrate)) {
				runVibrate();
			}
		}
		return message;
	}
	public String playNewOrderCuiDanNotice(int voice, int vibrate) {
		String message = "";
		if (canNotice()) {
			JSONObject settings = Code.ParseJSONObject(MainDB.KeyValue("Settings_newOrderCuiDanNotice"));
			if (canVoice(settings,voice)){
				try{
					playSound(R.raw.cuidan);
				} catch (Exception e) {
					String eMsg = "播放催单铃声失败："+e.getMessage();
					message += eMsg;
					Log.e(LogTag,eMsg);
				}
			}
			if (canVibrate(settings, vibrate)) {
				runVibrate();
			}
		}
		return message;
	}
	/**
	 * Always returns an empty string; playback results arrive through the callback instead.
	 */
	public String playSounds(int [] sounds,int voice, int vibrate,PlaySounds.PlaySoundsCallback callbackOrNull) {
		boolean isPlay = false;
		if (canNotice()) {
			JSONObject settings = Code.ParseJSONObject(MainDB.KeyValue("Settings_playSounds"));
			if (canVoice(settings, voice)) {
				// Without a caller callback, an empty one is used.
				PlaySounds.NewSinglePlayer(context, sounds, callbackOrNull != null ? callbackOrNull : new PlaySounds.PlaySoundsCallback() {
					@Override
					public void ready(long totalTime) {
						//准备好了
					}
					@Override
					public void end(boolean firstError, String message) {
						//所有播放完毕
					}
				}).play();
				isPlay = true;
			}
			if (canVibrate(settings, vibrate)) {
				runVibrate();
			}
		}
		// When nothing played, because of the limiter or the voice setting, the caller's callback
		// still gets end, so it is not left waiting.
		if (!isPlay && callbackOrNull != null){
			callbackOrNull.end(false,"");
		}
		return "";
	}
}
