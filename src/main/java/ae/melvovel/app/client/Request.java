/*
 * Turns one page request into a call of the matching private no-argument API_<action> method,
 * found by reflection in the constructor, and sends replies through Result. Each API method either
 * answers at once through end() or call(), or first sends waitCallback() and later one or more
 * callback() answers. answer() builds every reply with the action, the page's callback id, a
 * status of "success" or "" and a value. Calls that need the background service go through
 * service(); the static location field means all requests share one location session.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.MainActivity;
import ae.melvovel.app.client.bluetooth.Bluetooth;
import ae.melvovel.app.client.bluetooth.Callback;
import ae.melvovel.app.client.bluetooth.Device;
import ae.melvovel.app.client.bluetooth.Print;
import ae.melvovel.app.client.bluetooth.Scan;
import ae.melvovel.app.client.bluetooth.Status;
import ae.melvovel.app.client.oauth.OAuth;
import ae.melvovel.app.client.oauth.OAuthFromType;
import ae.melvovel.app.client.oauth.OAuthTokenCallbcak;
import ae.melvovel.app.client.push.Push;
import ae.melvovel.app.client.push.RegCallback;
import ae.melvovel.app.data.Location;
import ae.melvovel.app.data.LocationCallback;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面请求：param为{"action","args","callback"}，action对应API_<action>()
 */
public class Request {

	/*日志标签*/
	private static final String LogTag = "Request";

	/**
	 * 请求结果：call立即返回(waitCallback为true时稍后由callback返回)
	 */
	public interface Result {
		void callback(JSONObject data);
		void call(JSONObject data, boolean waitCallback);
	}

	private Context ctx;
	private JSONObject param;
	private Result result;
	private String action;
	private JSONObject args;
	private Method method;

	/**
	 * 持续定位
	 */
	private static Location location;

	/**
	 * getDeclaredMethod with no parameter types finds only no-argument methods declared here,
	 * private ones included; any lookup failure, such as an unknown action, leaves method null so
	 * exec() answers with an error.
	 */
	public Request(Context ctx, JSONObject param, Result result){
		this.ctx = ctx;
		this.param = param;
		this.result = result;
		action = Code.JSONString(param, "action");
		args = Code.JSONObject(param, "args");
		try{
			method = Request.class.getDeclaredMethod("API_" + action);
		}catch(Exception e){
			method = null;
		}
	}

	public Method getMethod(){
		return method;
	}

	public void exec(){
		if (method == null){
			Log.e(LogTag, "Request." + action + "不存在");
			call(answer(false, "Request." + action + "不存在", ""), false);
			return;
		}
		try{
			// The API methods are private, so invoke would fail without this.
			method.setAccessible(true);
			method.invoke(this);
		}catch(Exception e){
			// invoke wraps what the API method threw in an InvocationTargetException; its cause
			// carries the real message, and the wrapper itself is used only when there is no
			// cause.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			Log.e(LogTag, "Request." + action + "执行出错", cause);
			call(answer(false, "Request." + action + "执行出错:" + cause.getMessage(), ""), false);
		}
	}

	//---------------------------返回处理-----------------------------
	private JSONObject answer(boolean success, String message, Object value){
		JSONObject json = new JSONObject();
		Code.JSONSet(json, "action", action);
		Code.JSONSet(json, "callback", Code.JSONString(param, "callback"));
		// Failure is an empty status rather than a word, so the page tests for "success".
		Code.JSONSet(json, "status", success ? "success" : "");
		Code.JSONSet(json, "message", message);
		Code.JSONSet(json, "value", value);
		return json;
	}
	private void call(JSONObject json, boolean waitCallback){
		// With no Result the reply is dropped.
		if (result != null) result.call(json, waitCallback);
	}
	/**
	 * 立即成功返回
	 */
	private void end(Object value){
		call(answer(true, "", value), false);
	}
	/**
	 * 稍后由callback返回
	 */
	private void waitCallback(){
		// Tells the page at once that the request was taken and that its result comes later
		// through callback(), under the same callback id.
		call(answer(true, "", ""), true);
	}
	private void callback(JSONObject json){
		if (result != null) result.callback(json);
	}
	private void callback(boolean success, String message, Object value){
		callback(answer(success, message, value));
	}
	/**
	 * 蓝牙状态返回
	 */
	private JSONObject answer(Status status){
		// success follows IsNormal(), and FillResult then adds the status's own fields to the same
		// object.
		JSONObject json = answer(status.IsNormal(), "", "");
		status.FillResult(json);
		return json;
	}
	/**
	 * 后台服务调用：MainActivity用自己的客户端，其他在主线程用一次性连接
	 */
	private void service(final BackgroundServiceClient.ReadyCall call){
		// Inside MainActivity the activity's long-lived client is reused; from any other context
		// the connection is set up on the main thread.
		if (ctx instanceof MainActivity){
			((MainActivity)ctx).Client().onReady(call);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				BackgroundServiceClient.One(ctx, call);
			}
		});
	}

	//----------------------------请求--------------------------
	/**
	 * 页面收到事件
	 */
	private void API_eventReceive(){
		// Only a page-side receipt updates the last-receive time; one forwarded by the service
		// carries __IsService true.
		if (!Code.JSONBool(args, "__IsService")){
			MainDB.KeyValue("AppRunEventReceiveLastTime", System.currentTimeMillis() + "");
		}
		if (Code.JSONBool(args, "useNotify")){
			Notify.Show(ctx, Code.ParseJSONObject(Code.JSONString(args, "data")));
		}
		end("");
	}
	private void API_setCopyPaste() throws Exception{
		CopyPaste.SetCopyPaste(ctx, args);
		end("");
	}
	private void API_getCopyPaste() throws Exception{
		end(CopyPaste.GetCopyPaste(ctx, Code.JSONString(args, "type")));
	}
	private void API_showNotify(){
		Notify.Show(ctx, args);
		end("");
	}
	private void API_cancelNotify(){
		Notify.Cancel(ctx, Code.JSONString(args, "type"));
		end("");
	}
	private void API_playNewMessageNotice(){
		end(Notify.PlayNewMessageNotice(ctx, Code.JSONInt(args, "voice"), Code.JSONInt(args, "vibrate")));
	}
	private void API_playNewOrderNotice(){
		end(Notify.PlayNewOrderNotice(ctx, Code.JSONInt(args, "voice"), Code.JSONInt(args, "vibrate")));
	}
	private void API_playNewOrderCuiDanNotice(){
		end(Notify.PlayNewOrderCuiDanNotice(ctx, Code.JSONInt(args, "voice"), Code.JSONInt(args, "vibrate")));
	}
	private void API_playSounds(){
		JSONArray list = Code.JSONArray(args, "sounds");
		int[] sounds = new int[list.length()];
		for (int i = 0; i < sounds.length; i++) sounds[i] = Code.JSONInt(list, i);
		// Sent before PlaySounds starts, so the immediate answer comes before the end callback
		// even if playback ends at once.
		waitCallback();
		Notify.PlaySounds(ctx, sounds, Code.JSONInt(args, "voice"), Code.JSONInt(args, "vibrate"), new PlaySounds.PlaySoundsCallback(){
			public void ready(long duration){
			}
			// Always answers with success; whether the list was stopped early is carried in
			// isCancel.
			public void end(boolean isCancel, String message){
				JSONObject value = new JSONObject();
				Code.JSONSet(value, "isCancel", isCancel);
				Code.JSONSet(value, "message", message);
				callback(true, "", value);
			}
		});
	}
	private void API_bluetoothDevices(){
		Status status = new Status();
		JSONArray list = new JSONArray();
		// ReadyDevices writes any problem into status while still returning what it found, so a
		// failed lookup answers with the list found and the status message.
		for (Device device : Bluetooth.ReadyDevices(status)) list.put(device.toJson());
		if (status.IsNormal()) end(list);
		else call(answer(false, status.Message(), list), false);
	}
	private void API_bluetoothScanStart(){
		Scan.Start(new Callback(){
			public void call(Status status){
				// Scan start and stop answer once, with the status their callbacks report as the
				// reply's success.
				Request.this.call(answer(status), false);
			}
		}, Code.JSONInt(args, "timeout"), ctx);
	}
	private void API_bluetoothScanStop(){
		Scan.Stop(new Callback(){
			public void call(Status status){
				Request.this.call(answer(status), false);
			}
		});
	}
	private void API_bluetoothScanList(){
		JSONObject value = new JSONObject();
		JSONArray list = new JSONArray();
		for (Device device : Scan.List()) list.put(device.toJson());
		// A fresh Status is passed only because IsRun takes one; its content is not reported.
		Code.JSONSet(value, "isRun", Scan.IsRun(new Status()));
		Code.JSONSet(value, "list", list);
		end(value);
	}
	private void API_bluetoothPrint(){
		final Print print = new Print(Code.JSONString(args, "identify"));
		// The answer waits for both steps: if open fails, formatPrint is skipped and that status
		// is sent; otherwise the printer is closed before the print status goes back.
		waitCallback();
		print.open(new Callback(){
			public void call(Status status){
				if (!status.IsNormal()){
					callback(answer(status));
					return;
				}
				print.formatPrint(args, new Callback(){
					public void call(Status status){
						print.close();
						callback(answer(status));
					}
				});
			}
		});
	}
	private void API_oauthToken(){
		String from = Code.JSONString(args, "from");
		// Only the three exact strings map to a type; any other, including an empty or differently
		// cased name, gives null.
		OAuthFromType type = from.equals("QQ") ? OAuthFromType.QQ : from.equals("Weixin") ? OAuthFromType.Weixin : from.equals("Weibo") ? OAuthFromType.Weibo : null;
		waitCallback();
		// waitCallback has already been sent, so an unsupported source still gets both answers,
		// the second a failure built by OAuth.NewFailResult.
		if (type == null){
			callback(false, "不支持此第三方授权", OAuth.NewFailResult("不支持此第三方授权"));
			return;
		}
		OAuth.OAuthToken(ctx, type, args, new OAuthTokenCallbcak(){
			public void call(JSONObject oauth){
				// success is the opposite of the result's isError flag, and the whole result
				// object goes back as the value.
				callback(!Code.JSONBool(oauth, "isError"), Code.JSONString(oauth, "message"), oauth);
			}
		});
	}
	private void API_pushReg(){
		waitCallback();
		Push.Reg(ctx, Code.JSONArray(args, "channels"), new RegCallback(){
			public void call(JSONArray list){
				callback(true, "", list);
			}
		});
	}
	private void API_location(){
		final boolean isOne = Code.JSONBool(args, "isOne");
		// Closing first means a new location request replaces any running one, from whichever
		// Request started it, since location is static.
		closeLocation();
		waitCallback();
		location = new Location(ctx, new LocationCallback(){
			public void locationCallback(String lng, String lat, String msg){
				// A one-shot request closes the session on its first answer; a continuous one
				// keeps sending callbacks under the same callback id until locationClose or
				// another location request.
				if (isOne) closeLocation();
				JSONObject value = new JSONObject();
				Code.JSONSet(value, "lng", lng);
				Code.JSONSet(value, "lat", lat);
				Code.JSONSet(value, "msg", msg);
				// A fix is judged by a non-empty longitude; without one the callback fails and msg
				// becomes the message.
				callback(lng.length() > 0, lng.length() > 0 ? "" : msg, value);
			}
		});
		location.open(isOne);
	}
	private static void closeLocation(){
		if (location != null){
			location.close();
			location = null;
		}
	}
	private void API_locationClose(){
		closeLocation();
		end("");
	}
	private void API_setSocketUrl(){
		// The URL is stored before the service is asked to set up the socket.
		MainValue.SetSocketUrl(Code.JSONString(args, "url"));
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_websocketInit();
			}
		});
		end("");
	}
	private void API_socketAvailable(){
		end(((MainActivity)ctx).Client().webSocketAvailable());
	}
	private void API_socketCmd(){
		waitCallback();
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_websocketCmd(Code.JSONString(args, "cmd"), Code.JSONString(args, "args"), Code.JSONString(args, "data"), Code.JSONInt(args, "timeout"), new BackgroundServiceClient.RequestCall(){
					public void call(JSONObject json){
						// The service's reply is unpacked and rebuilt, so its value reaches the
						// page as a string under this request's callback id.
						callback(Code.JSONString(json, "status").equals("success"), Code.JSONString(json, "message"), Code.JSONString(json, "value"));
					}
				});
			}
		});
	}
	private void API_execEventMessage(){
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_execEventMessage(Code.JSONString(args, "type"), Code.JSONString(args, "data"));
			}
		});
		// end() follows service() at once, so the answer says only that the call was passed on,
		// not that the service has run it; the same holds for the three update actions below.
		end("");
	}
	private void API_autoUpdateCheck(){
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_autoUpdateCheck();
			}
		});
		end("");
	}
	private void API_autoUpdateCancel(){
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_autoUpdateCancel();
			}
		});
		end("");
	}
	private void API_autoUpdateInstall(){
		service(new BackgroundServiceClient.ReadyCall(){
			public void run(BackgroundServiceClient BGClient){
				BGClient.API_autoUpdateInstall();
			}
		});
		end("");
	}
	private void API_setLogToFile(){
		MainValue.SetLogToFile(Code.JSONBool(args, "open"));
		end("");
	}
	private void API_setDefaultUserAgent(){
		MainValue.SetDefaultUserAgent(Code.JSONString(args, "value"));
		// Answers with the resulting user agent, which is built from the stored value rather than
		// being the value sent.
		end(MainValue.GetUserAgent());
	}
	private void API_startBackgroundColor(){
		String rgb = Code.JSONString(args, "rgb");
		// An empty rgb only reads the color; any other value is stored first.
		if (rgb.length() > 0) MainValue.StartBackgroundColor(rgb);
		end(MainValue.StartBackgroundColor());
	}
	private void API_versionStartCount(){
		JSONObject value = new JSONObject();
		Code.JSONSet(value, "count", MainValue.VersionStartCount());
		Code.JSONSet(value, "prevVersion", MainValue.PrevStartVersion());
		end(value);
	}
	private void API_incrementVersionStartCount(){
		end(MainValue.IncrementVersionStartCount());
	}
	private void API_getKeyValue(){
		end(MainDB.KeyValue(Code.JSONString(args, "key")));
	}
	private void API_setKeyValue(){
		MainDB.KeyValue(Code.JSONString(args, "key"), Code.JSONString(args, "value"));
		end("");
	}
	private void API_exit(){
		// The answer goes out before the exit so the page still gets it.
		end("");
		ContextTool.exit(ctx);
	}
}
