/*
 * Sends JSON requests from a Context to BackgroundService over a bound Messenger and routes the
 * replies back. request() numbers each call and stores its callback under that number; the service
 * echoes the number as "callback", so MessageHandler can find the callback and remove it. The same
 * handler also receives pushed websocket state, commands and events, and hands commands and events
 * to MainActivity's script runner. Binding is lazy: isConnect() starts bindService the first time
 * it is needed, and calls queued with onReady run once onServiceConnected fires. destroy() drops
 * pending callbacks and queued calls and unbinds.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.MainActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Str;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BackgroundServiceClient implements BackgroundServiceAPI {

	/*日志标签*/
	final static String LogTag = "BackgroundServiceClient";

	/**
	 * 服务客户端ID
	 */
	private String id;

	/**
	 * Activity客户消息通讯
	 */
	private Messenger messageClient;

	/**
	 * Activity
	 */
	private Context context;

	/**
	 * 是否检测到MainActivity
	 */
	private static boolean IsMain(Context context){
		return context instanceof MainActivity;
	}

	/**
	 * Service服务消息通讯
	 */
	private Messenger messageService;

	/**
	 * 请求回调 成功一次后移除
	 */
	private HashMap<String, RequestCall> RequestCallData;

	/**
	 * 服务请求序号
	 */
	private int requestID;

	/**
	 * 失败返回
	 */
	private JSONObject buildFailResponse(JSONObject send, String message){
		// An empty status marks failure, while the service marks success with "success". The
		// failure is written into the request object itself, so the callback sees the request's
		// action, args, callback and id next to the message.
		Code.JSONSet(send,"status","");
		Code.JSONSet(send,"message",message);
		return send;
	}

	/**
	 * 构建请求格式
	 */
	private JSONObject buildRequest(String action, JSONObject args){
		JSONObject request = new JSONObject();
		Code.JSONSet(request,"action",action);
		// A missing args still becomes an empty object, so every request carries an args object.
		if (args == null) args = new JSONObject();
		Code.JSONSet(request,"args",args);
		return request;
	}

	/**
	 * 消息回调
	 */
	private static class MessageHandler extends Handler{
		private BackgroundServiceClient BGClient;
		private MessageHandler(BackgroundServiceClient bgClient){
			BGClient = bgClient;
		}
		@Override
		public void handleMessage(Message msg){
			JSONObject response;
			try{
				// Every message must carry its JSON in the "json" bundle string. A missing, empty
				// or unparsable payload is logged and dropped before the what code is checked.
				String jsonData = msg.getData().getString("json");
				if (jsonData == null || jsonData.equals("")) throw new Exception("无消息json数据");
				response = Code.ParseJSONObject(jsonData);
			}catch (Exception e){
				Log.e(LogTag, "读取消息JSON数据异常", e);
				return;
			}
			switch(msg.what){
				// 请求响应
				case BackgroundService.What_Response:
					// Replies are matched to callbacks by the "callback" number that the service
					// copies back from the request.
					BGClient.RequestCall(response);
					break;
				// websocket可用状态
				case BackgroundService.What_WebSocketAvailable:
					// Pushed updates overwrite the same flag that API_websocketAvailable sets from
					// its reply.
					BGClient.webSocketAvailable = Code.JSONBool(response, "value");
					break;
				// socket客户端命令
				case BackgroundService.What_WebSocketClientCmd:
					// Only MainActivity can run page scripts, so for any other context the command
					// is dropped. The value is quoted as a JS string literal, while the event case
					// below inserts its value unquoted, so that value must already be a JS
					// expression such as a JSON object.
					if (BackgroundServiceClient.IsMain(BGClient.context))
					((MainActivity)BGClient.context).runScript("AppRequest.SocketClientCmd(" + JSONObject.quote(Code.JSONString(response, "value")) + ");");
					break;
				// 接口事件消息
				case BackgroundService.What_WebSocketEvent:
					if (BackgroundServiceClient.IsMain(BGClient.context))
					((MainActivity)BGClient.context).runScript("AppRequest.Event(" + Code.JSONString(response, "value") + ");");
					break;
				default:
					Log.e(LogTag, "未知响应:" + msg.what);
			}
		}
	}

	/**
	 * 服务连接客户端对象
	 */
	private boolean connectFlag = false,isRunConnect=false,isBindConnect=false;
	private ServiceConnection conn = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(LogTag, "已断开连接服务");
			// Clearing both flags lets the next isConnect() call start a new bind.
			connectFlag = false;
			isRunConnect = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			Log.v(LogTag, "已成功连接服务");
			connectFlag = true;
			isRunConnect = false;
			messageService = new Messenger(service);
			if (!isDestroy){
				// The loop runs over a copy because One() calls destroy(), which clears ReadyList,
				// from inside its ReadyCall. Iterating the list itself would then throw
				// ConcurrentModificationException.
				for (ReadyCall x:new ArrayList<>(ReadyList)){
					x.run(BackgroundServiceClient.this);
				}
				ReadyList.clear();
				// After the queued calls have run, the availability flag is fetched so that
				// webSocketAvailable() reflects the service's state.
				API_websocketAvailable();
			}else{
				// If the client was destroyed while the bind was pending, it is unbound as soon as
				// the connection arrives, and the queued calls never run.
				destroy();
			}
		}
	};

	//------------------------------其他函数------------------------------

	public BackgroundServiceClient(Context main){
		RequestCallData = new HashMap<>();
		requestID = 0;
		// This random id is sent with every request as "id" and is also set as the bind Intent's
		// action.
		id = Str.random(16);
		// The MessageHandler is created here, so replies are handled on the thread that constructs
		// the client.
		messageClient = new Messenger(new MessageHandler(this));
		context = main;
	}

	/**
	 * 销毁
	 */
	public void destroy(){
		isDestroy = true;
		RequestCallData.clear();
		ReadyList.clear();
		// Unbinds only if isConnect() has ever started a bind.
		if (isBindConnect) context.unbindService(conn);
	}

	/**
	 * 请求回调
	 */
	private void RequestCall(JSONObject response){
		// The callback is removed before it is called, so each callback runs at most once. A
		// response with no stored callback, from a request sent with a null callback, is ignored.
		String callback = Code.JSONString(response, "callback");
		RequestCall cb;
		if (RequestCallData.containsKey(callback)){
			cb = RequestCallData.get(callback);
			RequestCallData.remove(callback);
			cb.call(response);
		}
	}

	/**
	 * 发送请求
	 */
	private void request(JSONObject request, RequestCall callback){
		// Numbers start at 1 and count per client instance.
		requestID++;
		String id = requestID + "";
		if (callback != null) RequestCallData.put(id, callback);
		Code.JSONSet(request, "callback", id);
		Code.JSONSet(request, "id", this.id);

		// While the client is not bound, this call starts binding but does not queue the request.
		// The request fails at once with a not-running message and is not retried, so callers that
		// need delivery should wait with onReady.
		if (!isConnect()){
			RequestCall(buildFailResponse(request, "后台服务未运行"));
		}else{
			Bundle data = new Bundle();
			data.putString("json", request.toString());
			Message message = Message.obtain(null, 1);
			message.setData(data);
			// replyTo lets the service answer on this client's Messenger.
			message.replyTo = messageClient;
			try{
				messageService.send(message);
			}catch (Exception e){
				Log.e(LogTag, "发送请求出错", e);
				// A send failure answers the callback on the spot with a failure response, the
				// same as the not-connected path.
				RequestCall(buildFailResponse(request, "发送请求出错"));
			}
		}
	}

	/**
	 * 检测并尝试连接
	 */
	private boolean isConnect(){
		// Returns true only when already connected. Otherwise it starts at most one bind at a
		// time, guarded by isRunConnect, and returns false, so the connection is never ready right
		// after this call.
		boolean succ = true;
		if (!connectFlag){
			if (!isRunConnect){
				isRunConnect = true;
				Intent intent = new Intent(context, BackgroundService.class);
				intent.setAction(id);
				context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
				isBindConnect = true;
				Log.v(LogTag, "正在连接服务...");
			}
			succ = false;
		}
		return succ;
	}

	//------------------------------用户使用------------------------------

	/**
	 * 连接准备后执行一次
	 */
	public interface ReadyCall{
		void run(BackgroundServiceClient BGClient);
	}
	/**
	 * 是否已销毁
	 */
	private boolean isDestroy = false;
	/**
	 * 准备队列
	 */
	private ArrayList<ReadyCall> ReadyList = new ArrayList<>();
	/**
	 * 一次性启动一个服务连接
	 */
	public static void One(Context context, final ReadyCall call){
		Log.v(LogTag, "One正在启动一个服务连接");
		// The temporary client is destroyed right after call runs, even if call throws. Because
		// destroy() clears RequestCallData and unbinds, replies to requests sent inside call
		// arrive after their callbacks are gone, so call should only fire requests or finish its
		// work synchronously.
		new BackgroundServiceClient(context).onReady(new ReadyCall(){
			@Override
			public void run(final BackgroundServiceClient BGClient){
				Log.v(LogTag, "One连接成功，正在回调");
				try{
					call.run(BGClient);
				}finally{
					BGClient.destroy();
				}
			}
		});
	}
	/**
	 * 服务连接准备完成
	 */
	public void onReady(ReadyCall call){
		// When already connected, the call runs at once on the caller's thread. Otherwise it waits
		// in ReadyList and runs one time in onServiceConnected.
		if (connectFlag){
			call.run(this);
		}else{
			ReadyList.add(call);
			isConnect();
		}
	}

	/**
	 * websocket是否可用
	 */
	private boolean webSocketAvailable = false;
	/**
	 * Stays false until the first availability reply or push arrives.
	 */
	public boolean webSocketAvailable(){
		return webSocketAvailable;
	}

	/**
	 * 定时器
	 */
	public void API_interval(){
		// Fire-and-forget: with a null callback, the service's reply finds no stored entry and is
		// ignored. Like every request, it is dropped if the service is not bound yet.
		request(buildRequest(Key_interval, null), null);
	}
	/**
	 * 版本更新检测
	 */
	public void API_autoUpdateCheck(){
		request(buildRequest(Key_autoUpdateCheck, null), null);
	}
	/**
	 * 版本更新取消
	 */
	public void API_autoUpdateCancel(){
		request(buildRequest(Key_autoUpdateCancel, null), null);
	}
	/**
	 * 版本更新安装
	 */
	public void API_autoUpdateInstall(){
		request(buildRequest(Key_autoUpdateInstall, null), null);
	}
	/**
	 * 启动应用
	 */
	public void API_appRun(){
		request(buildRequest(Key_appRun, null), null);
	}
	/**
	 * 停止应用
	 */
	public void API_appStop(){
		request(buildRequest(Key_appStop, null), null);
	}
	/**
	 * 设置WEBSOCKET
	 */
	public void API_websocketInit(){
		request(buildRequest(Key_websocketInit, null), null);
	}
	/**
	 * websocket是否可用
	 */
	public void API_websocketAvailable(){
		request(buildRequest(Key_websocketAvailable, null), new RequestCall(){
			@Override
			public void call(JSONObject json) {
				webSocketAvailable = Code.JSONBool(json, "value");
			}
		});
	}
	/**
	 * websocket命令
	 */
	public void API_websocketCmd(String cmd, String args, String data, int timeout, RequestCall callback){
		// The command fields go inside args, where the service side reads them back by these same
		// names. The callback receives the reply with status, message and value.
		JSONObject json = new JSONObject();
		Code.JSONSet(json, "cmd", cmd);
		Code.JSONSet(json, "args", args);
		Code.JSONSet(json, "data", data);
		Code.JSONSet(json, "timeout", timeout);
		request(buildRequest(Key_websocketCmd, json), callback);
	}
	public void API_websocketCmd(){
		// Only the overload with parameters can be used on the client. The no-argument form is the
		// one the service side finds by reflection.
		throw new IllegalArgumentException("不能调用此方法");
	}
	/**
	 * 请求执行接口事件消息
	 */
	public void API_execEventMessage(String type, String data){
		// Fire-and-forget: the service-side handler for this action never calls end(), so no reply
		// is sent.
		JSONObject json = new JSONObject();
		Code.JSONSet(json, "type", type);
		Code.JSONSet(json, "data", data);
		request(buildRequest(Key_execEventMessage, json), null);
	}
	public void API_execEventMessage(){
		throw new IllegalArgumentException("不能调用此方法");
	}

	//------------------------请求处理结果------------------------

	/**
	 * 回调
	 */
	public interface RequestCall{
		void call(JSONObject json);
	}
}
