/*
 * Keeps one WebSocket connection to the server whose address MainValue supplies, and carries a
 * numbered text protocol over it: each frame is "number:payload", where this side numbers its
 * requests with odd numbers and answers the server's even ones. init creates a Client on a new
 * thread, and the Client's callbacks mark the link available, log in with the user agent and
 * cookies, and after login ask for user, chat and system messages. Replies are matched to
 * callbacks kept in requestCallData, and a sweep expires callbacks that have a timeout; it runs at
 * most every 100 ms on sends, messages and heartbeats. Closes trigger retry, which reconnects
 * after a growing delay. Received events go to the app through BackgroundService, or are queued in
 * MainDB when the app does not confirm them.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.Base;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Num;
import ae.melvovel.app.tool.Str;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundServiceWebSocket {
	
	/**
	 * Describes a command the server accepts: haveReturn lets sendCmd register a reply callback,
	 * notAutoNumber sends the request with number 1 instead of the next odd number, and def may
	 * fill default args or data into the param object and return a RequestCall that handles the
	 * reply before the caller's callback.
	 */
	private abstract class Cmd{
		private boolean haveReturn;
		private boolean notAutoNumber;
		public Cmd() {}
		public Cmd HaveReturn() {
			this.haveReturn = true;
			return this;
		}
		public Cmd NotAutoNumber() {
			this.notAutoNumber = true;
			return this;
		}
		public RequestCall def(JSONObject json) {
			return null;
		}
	}
	
	private static final String LogTag = "BackgroundServiceWebSocket";
	private Timer retryTime;
	private Client client;
	private BackgroundService service;
	/**
	 * Only names in this map can be sent through sendCmd; an AppCmd naming anything else runs as a
	 * local Request instead.
	 */
	private HashMap<String,Cmd> Cmds = new HashMap<String,Cmd>();
	/**
	 * True from onOpen until the next init or Client destroy; while false, request sends nothing
	 * and fails any registered callback at once.
	 */
	private boolean available = false;
	/**
	 * Blocks a second init while an attempt is pending; cleared on setup failure, or by canRun on
	 * the first event the new Client receives.
	 */
	private boolean isRunConnect = false;
	/**
	 * Times of recent closes, at most five and reset after five quiet minutes, which set the
	 * reconnect delay in retry.
	 */
	private ArrayList<Long> closeTimes = new ArrayList<Long>();
	private boolean isDestroy = false;
	/**
	 * Lets onInterval send heartbeats only while a connection is open.
	 */
	private boolean heartbeatIsRun = false;
	
	public BackgroundServiceWebSocket(BackgroundService service) {
		this.service = service;
		
		// These entries only forward their args and data; HaveReturn lets a caller's callback
		// receive the reply.
		Cmds.put("Cmds", new Cmd() {}.HaveReturn());
		Cmds.put("Echo", new Cmd() {}.HaveReturn());
		Cmds.put("EchoData", new Cmd() {}.HaveReturn());
		
		Cmds.put("GetUserAgent", new Cmd() {}.HaveReturn());
		
		Cmds.put("SetUserAgent", new Cmd() {
			public RequestCall def(JSONObject json) {
				// An empty data field is replaced by the stored user agent, so callers may send
				// the command without arguments.
				if (Code.JSONString(json,"data").equals("")) {
					Code.JSONSet(json, "data", MainValue.GetUserAgent());
				}
				return null;
			}
		});
		
		Cmds.put("GetCookies", new Cmd() {}.HaveReturn());
		
		Cmds.put("SetCookies", new Cmd() {});
		
		// LoginIn defaults to the app type and the stored session cookies, and a successful reply
		// makes LoginInCall ask for all three message kinds.
		Cmds.put("LoginIn", new Cmd() {
			public RequestCall def(JSONObject json) {
				if (Code.JSONString(json,"args").equals("")) {
					Code.JSONSet(json, "args", Base.GetAppType());
				}
				if (Code.JSONString(json,"data").equals("")) {
					Code.JSONSet(json, "data", getCookies());
				}
				return new LoginInCall();
			}
		}.HaveReturn());
		
		Cmds.put("LoginOut", new Cmd() {});
		
		// The app-state commands reuse number 1 instead of taking a new odd number, as the
		// heartbeat also does when it sends them.
		Cmds.put("AppRun", new Cmd() {}.NotAutoNumber().HaveReturn());
		Cmds.put("AppStop", new Cmd() {}.NotAutoNumber().HaveReturn());
		
		Cmds.put("API", new Cmd() {}.HaveReturn());
		
		// Each Read command sends the last stored event ID, or 0 when none is stored, and the
		// returned Exec call stores the new highest ID after handling the reply.
		Cmds.put("ReadUserMessage", new Cmd() {
			public RequestCall def(JSONObject json) {
				if (Code.JSONString(json,"data").equals("")) {
					String data = MainDB.KeyValue("EventUserLastID");
					if (data.equals("")) {
						data = "0";
					}
					Code.JSONSet(json, "data", data);
				}
				return new ExecUserMessageCall();
			}
		}.HaveReturn());
		// Chat also fills args from EventChatXiaoquID, with the same 0 default.
		Cmds.put("ReadChatMessage", new Cmd() {
			public RequestCall def(JSONObject json) {
				if (Code.JSONString(json,"args").equals("")) {
					String data = MainDB.KeyValue("EventChatXiaoquID");
					if (data.equals("")) {
						data = "0";
					}
					Code.JSONSet(json, "args", data);
				}
				if (Code.JSONString(json,"data").equals("")) {
					String data = MainDB.KeyValue("EventChatLastID");
					if (data.equals("")) {
						data = "0";
					}
					Code.JSONSet(json, "data", data);
				}
				return new ExecChatMessageCall();
			}
		}.HaveReturn());
		Cmds.put("ReadSystemMessage", new Cmd() {
			public RequestCall def(JSONObject json) {
				if (Code.JSONString(json,"data").equals("")) {
					String data = MainDB.KeyValue("EventSystemLastID");
					if (data.equals("")) {
						data = "0";
					}
					Code.JSONSet(json, "data", data);
				}
				return new ExecSystemMessageCall();
			}
		}.HaveReturn());
	}
	
	/**
	 * Returns at once if an attempt is already pending. The old Client is destroyed first so its
	 * later callbacks fail canRun, and an empty or unparsable URL ends the attempt without
	 * scheduling a retry.
	 */
	public void init() {
		if (isRunConnect) {
			return;
		}
		isRunConnect = true;
		Log.i(LogTag,"初始化WebSocket");
		if (client != null) {
			client.destroy();
			client = null;
		}
		setAvailable(false);
		final String url = MainValue.GetSocketUrl();
		if (url.equals("")) {
			Log.i(LogTag,"没有WebSocket地址，不进行连接");
			isRunConnect = false;
			return;
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (Exception e1) {
			Log.i(LogTag,"WebSocket地址无效："+url);
			isRunConnect = false;
			return;
		}
		Log.i(LogTag,"连接到WebSocket:"+url);
		// The Client constructor starts connecting, so it is built off the caller's thread; if
		// destroy ran in the meantime, no Client is made.
		new Thread(new Runnable() {
			public void run() {
				if (!isDestroy) {
					try {
						client = new Client(uri);
					} catch (Exception e) {
						isRunConnect = false;
						Log.e(LogTag, "连接到WebSocket出错", e);
						if (client != null) {
							client.destroy();
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Destroys the current Client and schedules init after a delay that grows with recent closes.
	 * A close more than five minutes after the previous one resets the list; only the last five
	 * are kept, so the delay is (count-1)*15 s, at most 60 s, minus the time since the previous
	 * close. Example: a third close 10 s after the second gives 2*15000-10000 = 20000 ms; a first
	 * close gives 0. isNow forces 0. Returns the delay in ms.
	 */
	private int retry(boolean isNow) {
		if (client != null) {
			client.destroy();
			client = null;
		}
		long now = System.currentTimeMillis();
		int len = closeTimes.size();
		if (len > 0) {
			if (now-closeTimes.get(len-1) > 300000) { // 5分钟
				closeTimes.clear();
			}
		}
		closeTimes.add(now);
		len = closeTimes.size();
		if (len > 5) {
			closeTimes = new ArrayList<Long>(closeTimes.subList(len-5, len));
			len = closeTimes.size();
		}
		int wait = (len-1)*15*1000;
		if (wait > 0 && len > 1) {
			wait -= (int)(now-closeTimes.get(len-2));
		}
		wait = Math.max(wait, 0);
		if (isNow) {
			wait = 0;
		}
		// Any earlier pending retry is cancelled, so only one init is scheduled at a time.
		if (retryTime != null) {
			retryTime.cancel();
		}
		retryTime = new Timer();
		retryTime.schedule(new TimerTask() {
			public void run() {
				retryTime.cancel();
				retryTime = null;
				init();
			}
		}, wait);
		return wait;
	}
	
	/**
	 * The flag stops a pending connect thread, and destroying the Client fails its pending
	 * callbacks and closes the socket.
	 */
	public void destroy() {
		if (!isDestroy) {
			isDestroy = true;
			if (client != null) {
				client.destroy();
			}
		}
	}

	/**
	 * Called from outside on a schedule; sendHeartbeat itself decides whether a frame is due.
	 */
	public void onInterval() {
		if (heartbeatIsRun && client != null) {
			client.sendHeartbeat(false);
		}
	}
	
	private void startHeartbeat() {
		heartbeatIsRun = true;
	}
	
	private void stopHeartbeat() {
		heartbeatIsRun = false;
	}
	
	/**
	 * Each change is broadcast to all service clients as What_WebSocketAvailable, with the boolean
	 * in value.
	 */
	private void setAvailable(boolean val) {
		available = val;
		JSONObject json = new JSONObject();
		Code.JSONSet(json, "value", val);
		service.SendAllClient(BackgroundService.What_WebSocketAvailable, json);
	}
	
	public boolean available() {
		return available;
	}
	
	/**
	 * Without a Client, the callback gets a failure response at once instead of waiting.
	 */
	public void socketCmd(String cmd,String args,String data,int timeout,BackgroundServiceClient.RequestCall call) {
		if (client != null) {
			client.sendCmd(cmd, args, data, timeout, call);
		} else if (call != null) {
			call.call(BuildFailResponse("网络连接不可用"));
		}
	}
	
	/**
	 * Same shape as the replies sendCmd builds: an empty status marks failure and message carries
	 * the reason.
	 */
	private static JSONObject BuildFailResponse(String message) {
		JSONObject json = new JSONObject();
		Code.JSONSet(json, "status", "");
		Code.JSONSet(json, "message", message);
		Code.JSONSet(json, "value", "");
		return json;
	}
	
	public void ExecEventMessage(String type,String data) {
		JSONArray json = Code.ParseJSONArray(data);
		__ExecEventMessage(type, json);
	}
	
	/**
	 * Push items are rerouted by the x_tt in the first item's PushData: 2 goes to User, 3 to Chat,
	 * anything else to System. For values other than 1 the first item's id becomes 0, so Math.max
	 * in execMessage cannot raise EventSystemLastID from it.
	 */
	private void __ExecEventMessage(String type,JSONArray json) {
		if (type.equals("User")) {
			 new ExecUserMessageCall().exec(json);
		} else if (type.equals("Chat")) {
			new ExecChatMessageCall().exec(json);
		} else if (type.equals("System")) {
			new ExecSystemMessageCall().exec(json);
		} else if (type.equals("Push")) {
			if (json.length() > 0) {
				JSONObject item = Code.JSONObject(json, 0);
				JSONObject data = Code.JSONObject(item, "PushData");
				int x_tt = Code.JSONInt(data, "x_tt");
				if (x_tt == 2) {
					__ExecEventMessage("User", json);
				} else if (x_tt == 3) {
					__ExecEventMessage("Chat", json);
				} else {
					if (x_tt != 1) {
						Code.JSONSet(item, "id", 0);
					}
					__ExecEventMessage("System", json);
				}
			}
		} else {
			Log.e(LogTag, "ExecEventMessage 未识别："+type);
		}
	}
	
	/**
	 * Only a non-error reply whose JSON status is success passes its value array to exec; other
	 * replies are dropped.
	 */
	private abstract class MessageCall implements RequestCall {
		public abstract void exec(JSONArray data);
		public void call(String data,boolean isError) {
			if (!isError) {
				JSONObject json = Code.ParseJSONObject(data);
				String status = Code.JSONString(json, "status");
				if (status.equals("success")) {
					exec(Code.JSONArray(json, "value"));
				}
			}
		}
	}
	
	/**
	 * The three subclasses differ only in the MainDB key that holds their last seen ID.
	 */
	private class ExecUserMessageCall extends MessageCall {
		public void exec(JSONArray data) {
			execMessage(data, "EventUserLastID");
		}
	}
	
	private class ExecChatMessageCall extends MessageCall {
		public void exec(JSONArray data) {
			execMessage(data, "EventChatLastID");
		}
	}
	
	private class ExecSystemMessageCall extends MessageCall {
		public void exec(JSONArray data) {
			execMessage(data, "EventSystemLastID");
		}
	}
	
	/**
	 * Runs on a thread of its own because each item may wait up to a second for the app. While the
	 * app runs, each item is broadcast and counts as received once AppRunEventReceiveLastTime is
	 * later than the send time; one miss marks the app as not running for the rest of the batch.
	 * Unconfirmed items are queued in MainDB and passed to a local eventReceive request with
	 * useNotify. An empty array changes nothing.
	 */
	private void execMessage(final JSONArray data,final String key) {
		new Thread(new Runnable() {
			public void run() {
				if (data.length() > 0) {
					int lastID = Num.parseInt(MainDB.KeyValue(key));
					boolean appIsRun = service.AppIsRun();
					for (int i=0;i<data.length();i++) {
						JSONObject item = Code.JSONObject(data, i);
						lastID = Math.max(lastID, Code.JSONInt(item, "id"));
						if (appIsRun) {
							long startTime = System.currentTimeMillis();
							JSONObject json = new JSONObject();
							Code.JSONSet(json, "value", item.toString());
							service.SendAllClient(BackgroundService.What_WebSocketEvent,json);
							// Checks roughly every 50 ms, with the 10 ms and 40 ms sleeps on
							// either side of each check, until the one-second limit.
							while (true) {
								try {
									Thread.sleep(10);
								} catch (Exception e) {}
								long lastTime = Num.parseLong(MainDB.KeyValue("AppRunEventReceiveLastTime"));
								if (lastTime > startTime) {
									break;
								}
								// 如果1秒还没收到，则认为APP未运行
								if (System.currentTimeMillis()-startTime > 1000) {
									appIsRun = false;
									break;
								}
								try {
									Thread.sleep(40);
								} catch (Exception e) {}
							}
						}
						// APP未运行，将数据持久化，APP恢复时发送给APP
						if (!appIsRun) {
							// This also runs for the item whose confirmation just timed out, since
							// appIsRun is checked after the wait.
							String jsonStr = item.toString();
							// Batches are stored from threads of their own, and MainActivity takes
							// the index on the main thread: the counter and index change under
							// MainDB's lock.
							synchronized (MainDB.class) {
								int num = Num.parseInt(MainDB.KeyValue("EventDataNumber"))+1;
								MainDB.KeyValue("EventDataNumber", ""+num);
								JSONArray arr = Code.ParseJSONArray(MainDB.KeyValue("EventDataIndex"));
								arr.put(num);
								MainDB.KeyValue("EventDataIndex",arr.toString());
								MainDB.KeyValue("EventData"+num,jsonStr);
							}
							JSONObject param = new JSONObject();
							JSONObject args = new JSONObject();
							Code.JSONSet(args, "data", jsonStr);
							Code.JSONSet(args, "useNotify", true);
							Code.JSONSet(args, "__IsService", true);
							Code.JSONSet(param, "action", "eventReceive");
							Code.JSONSet(param, "args", args);
							new Request(service,param,null).exec();
						}
					}
					// Written once, after every item is handled, as the highest of the stored ID
					// and all item ids.
					MainDB.KeyValue(key, ""+lastID);
				}
			}
		}).start();
	}
	
	private interface RequestCall {
		public void call(String data,boolean isError);
	}
	
	/**
	 * On success, asks the server for stored user, chat and system messages. These sends pass
	 * timeout 0 and no callback, but each command's def handler is still registered, and a timeout
	 * of 0 never expires in the sweep.
	 */
	private class LoginInCall implements RequestCall {
		public void call(String data,boolean isError) {
			if (!isError) {
				if (client != null) {
					client.sendCmd("ReadUserMessage", "", "", 0, null);
					client.sendCmd("ReadChatMessage", "", "", 0, null);
					client.sendCmd("ReadSystemMessage", "", "", 0, null);
				}
			}
		}
	}

	/**
	 * One connection attempt and its session; a destroyed Client ignores its own callbacks, and
	 * init or retry replace it. Requests it sends have odd numbers (1 for unnumbered ones, then 3,
	 * 5, 7 ...), so odd incoming numbers are replies and even ones are server requests.
	 */
	private class Client extends WebSocketClient {
		private boolean isDestroy = false;
		/**
		 * Last frame sent or received; decides when a heartbeat is due.
		 */
		private long lastMsgTime = System.currentTimeMillis();
		/**
		 * Last frame received from the server; three minutes without one forces a reconnect.
		 */
		private long lastSrvMsgTime = System.currentTimeMillis();
		/**
		 * Time of the last timeout sweep, so the sweep runs at most every 100 ms.
		 */
		private long clearRequestCallDataTime = 0L;
		/**
		 * Pending reply callbacks keyed by request number as a string; reached under its own lock
		 * from the socket thread and callers' threads.
		 */
		private HashMap<String,RequestCallItem> requestCallData = new HashMap<String,RequestCallItem>();
		int requestCount = 1;
		/**
		 * Splits a server request into the command word and everything after one optional space.
		 */
		private final Pattern CmdExp = Pattern.compile("^([^ ]+) ?(.*)");
		/**
		 * Splits a frame into its leading number and the payload after the colon.
		 */
		private final Pattern MessageCodeExp = Pattern.compile("^(\\d+)\\:(.*)$");
		private final String ID = Str.random(16);
		
		/**
		 * connect is called here, so creating a Client starts the connection and its callbacks
		 * follow.
		 */
		public Client(URI serverURI) {
			super(serverURI,new Draft_17());
			connect();
			Log.i(LogTag,this.ID+"->WebSocketClient已创建");
		}
		
		/**
		 * Setting the flag before close makes the resulting onClose fail canRun, so a deliberate
		 * destroy schedules no retry. Pending callbacks get a connection-closed error.
		 */
		public void destroy() {
			if (!isDestroy) {
				isDestroy = true;
				setAvailable(false);
				stopHeartbeat();
				stopRequestCall();
				String tips = "未关闭连接";
				try {
					close();
					tips = "已关闭连接";
				} catch (Exception e) {}
				Log.i(LogTag,this.ID+"->WebSocketClient已销毁("+tips+")");
			}
		}
		
		/**
		 * Events from a destroyed Client are ignored. A live Client's first event also clears
		 * isRunConnect, letting init start another attempt later.
		 */
		private boolean canRun() {
			if (!isDestroy) {
				isRunConnect = false;
				return true;
			}
			return false;
		}

		/**
		 * A status frame goes out when forced, or when nothing was sent or received for more than
		 * 27 s (the +3000 keeps it ahead of 30 s); it reports AppRun or AppStop by whether the app
		 * runs, with no callback. After the sweep, three minutes of server silence reset the timer
		 * and reconnect at once.
		 */
		public void sendHeartbeat(boolean sendNow) {
			long now = System.currentTimeMillis();
			if (sendNow || (now-lastMsgTime+3000) > 30000) { // 30秒
				request(false,service.AppIsRun() ? "AppRun" : "AppStop", "", "", null);
			}
			clearRequestCallTimeout();
			if (now-lastSrvMsgTime > 180000) { // 3分钟
				lastSrvMsgTime = now;
				retry(true);
				Log.e(LogTag,this.ID+"->3分钟没收到服务器数据，重连");
			}
		}
		
		private class RequestCallItem {
			public int Timeout;
			public long TimeoutTime;
			public RequestCall Call;
			public RequestCallItem(RequestCall call,int timeout) {
				// -1 means the default 15000 ms, 0 means no timeout because the sweep skips it,
				// and other values are milliseconds.
				this.Timeout = timeout == -1 ? 15000 : timeout;
				this.TimeoutTime = System.currentTimeMillis()+this.Timeout;
				this.Call = call;
			}
		}
		
		/**
		 * Expired callbacks are removed under the lock and called after it is released, each with
		 * a timeout error; an exception in one is logged and the rest still run.
		 */
		private void clearRequestCallTimeout() {
			long now = System.currentTimeMillis();
			if ((now-clearRequestCallDataTime) < 100) { // 100毫秒
				return;
			}
			clearRequestCallDataTime = now;
			// 清理超时的数据
			HashMap<String,RequestCallItem> data = new HashMap<String,RequestCallItem>();
			synchronized (requestCallData) {
				for (Map.Entry<String,RequestCallItem> ent : requestCallData.entrySet()) {
					RequestCallItem item = ent.getValue();
					if (item.Timeout != 0 && now > item.TimeoutTime) { // 是否设置了超时
						data.put(ent.getKey(), ent.getValue());
					}
				}
				for (Map.Entry<String,RequestCallItem> ent : data.entrySet()) {
					requestCallData.remove(ent.getKey());
				}
			}
			// 执行超时回调
			for (Map.Entry<String,RequestCallItem> ent : data.entrySet()) {
				try {
					ent.getValue().Call.call("请求超时",true);
				} catch (Exception e) {
					Log.e(LogTag, this.ID+"->clearRequestCallData清理请求超时执行超时回调时出错", e);
				}
			}
		}
		
		/**
		 * Calls every pending callback with a connection-closed error while holding the lock.
		 */
		private void stopRequestCall() {
			synchronized (requestCallData) {
				for (Map.Entry<String,RequestCallItem> ent : requestCallData.entrySet()) {
					try {
						ent.getValue().Call.call("连接已关闭",true);
					} catch (Exception e) {
						Log.e(LogTag, this.ID+"->stopRequestCall清理请求回调时出错", e);
					}
				}
				// Each was called once here: the timeout sweep must not call them again.
				requestCallData.clear();
			}
		}
		
		/**
		 * Removes the callback before calling it, so a reply runs it once; a number with no entry,
		 * such as an expired or unregistered request, is ignored.
		 */
		private void requestCall(int number,String data,boolean isError) {
			final String key = number+"";
			RequestCall call;
			synchronized (requestCallData) {
				if (requestCallData.containsKey(key)) {
					call = requestCallData.get(key).Call;
					requestCallData.remove(key);
				} else {
					return;
				}
			}
			call.call(data,isError);
		}
		
		/**
		 * Builds "number:action args data", leaving out empty parts. The callback is registered
		 * before sending so a fast reply finds it; when unavailable nothing is sent and a
		 * registered callback gets an error at once.
		 */
		private void request(boolean autoNumber,String action,String args,String data,RequestCallItem call) {
			int number = 1;
			if (autoNumber) {
				// The socket thread and callers' threads both send: each number is taken under
				// the lock.
				synchronized (requestCallData) {
					requestCount += 2;
					number = requestCount;
				}
			}
			clearRequestCallTimeout();
			if (call != null) {
				synchronized (requestCallData) {
					requestCallData.put(number+"", call);
				}
			}
			String code = number+":"+action;
			if (args != null && !args.equals("")) {
				code += " "+args;
			}
			if (data != null && !data.equals("")) {
				code += " "+data;
			}
			// 日志中不输出参数，避免泄露登录凭证
			String logCode = number+":"+action;
			if (!available) {
				Log.v(LogTag, this.ID+"->Not Available Request:"+logCode);
				requestCall(number, "连接不可用", true);
			} else {
				// The log shows the size of the connection's outgoing queue.
				Log.v(LogTag, this.ID+"->Request("+((WebSocketImpl)this.getConnection()).outQueue.size()+"):"+logCode);
				send(code);
				lastMsgTime = System.currentTimeMillis();
			}
		}
		
		/**
		 * Answers a server request with its own even number; when unavailable the answer is only
		 * logged.
		 */
		private void response(int number,String data) {
			String code = number+":"+data;
			if (!available) {
				Log.v(LogTag, this.ID+"->Not Available Response:"+code);
			} else {
				Log.v(LogTag, this.ID+"->Response:"+code);
				send(code);
				lastMsgTime = System.currentTimeMillis();
			}
		}
		
		/**
		 * def works on a param object so it can fill defaults, then the possibly changed args and
		 * data are sent. A callback is registered only for commands with a return and something to
		 * call; it runs def's handler first, then turns the raw reply into a status, message and
		 * value object for the service client.
		 */
		public void sendCmd(String cmd,String args,String data,int timeout,final BackgroundServiceClient.RequestCall call) {
			Cmd webSocketCmd = Cmds.get(cmd);
			if (webSocketCmd == null) {
				if (call != null) {
					call.call(BuildFailResponse("未知命令："+cmd));
				}
			} else {
				JSONObject param = new JSONObject();
				Code.JSONSet(param, "args", args);
				Code.JSONSet(param, "data", data);
				final RequestCall defExec = webSocketCmd.def(param);
				RequestCallItem fn = null;
				if (webSocketCmd.haveReturn && (defExec != null || call != null)) {
					fn = new RequestCallItem(new RequestCall() {
						public void call(String data, boolean isError) {
							if (defExec != null) {
								defExec.call(data, isError);
							}
							if (call != null) {
								JSONObject json = new JSONObject();
								Code.JSONSet(json, "status", isError ? "" : "success");
								Code.JSONSet(json, "message", isError ? data : "");
								Code.JSONSet(json, "value", isError ? "" : data);
								call.call(json);
							}
						}
					},timeout);
				}
				request(!webSocketCmd.notAutoNumber,cmd,Code.JSONString(param, "args"),Code.JSONString(param, "data"),fn);
			}
		}
		
		/**
		 * Handles an even-numbered server request. Only an AppCmd run as a local Request and a
		 * Push send back a response under the same number; the other commands send none.
		 */
		private void onServerRequest(final int number,String data) {
			final Matcher match = CmdExp.matcher(data);
			if (match.find()) {
				String cmd = match.group(1);
				final String msg = match.group(2);
				if (cmd.equals("Alive")) { // 心跳包
					sendHeartbeat(true);
				
				} else if (cmd.equals("ClientCmd")) { // 执行客户端命令
					// 转发到APP执行
					if (service.AppIsRun()) {
						JSONObject json = new JSONObject();
						Code.JSONSet(json,"value",msg);
						service.SendAllClient(BackgroundService.What_WebSocketClientCmd,json);
					} else {
						// When the app is not running, client commands are queued in MainDB with a
						// counter and index, under the same lock as event batches.
						synchronized (MainDB.class) {
							int num = Num.parseInt(MainDB.KeyValue("SocketClientCmdNumber"))+1;
							MainDB.KeyValue("SocketClientCmdNumber",""+num);
							JSONArray arr = Code.ParseJSONArray(MainDB.KeyValue("SocketClientCmdIndex"));
							arr.put(num);
							MainDB.KeyValue("SocketClientCmdIndex", arr.toString());
							MainDB.KeyValue("SocketClientCmd"+num, msg);
						}
					}
				
				} else if (cmd.equals("AppCmd")) { // 执行APP命令
					// An AppCmd whose cmd names a socket command is sent on to the server with no
					// answer to this request; any other name runs as a local Request whose JSON
					// result answers it.
					JSONObject json = Code.ParseJSONObject(msg);
					JSONObject args = Code.JSONObject(json, "args");
					cmd = Code.JSONString(json, "cmd");
					if (Cmds.containsKey(cmd)) {
						this.sendCmd(
							cmd,
							Code.JSONString(args, "args"),
							Code.JSONString(args, "data"),
							0,
							null
						);
					} else {
						JSONObject param = new JSONObject();
						Code.JSONSet(param, "action", cmd);
						Code.JSONSet(param, "args", args);
						Request request = new Request(service, param, new Request.Result() {
							public void callback(final JSONObject json) {
								response(number,json.toString());
							}
							// When waitCallback is true, the answer is left to callback instead.
							public void call(final JSONObject json,boolean waitCallback) {
								if (!waitCallback) {
									response(number,json.toString());
								}
							}
						});
						if (request.getMethod() != null) {
							request.exec();
						} else {
							// A command with no local method is still answered, with an empty
							// payload.
							response(number,"");
						}
					}
					
				} else if (cmd.equals("UserMessage")) {
					ExecEventMessage("User",msg);

				} else if (cmd.equals("ChatMessage")) {
					ExecEventMessage("Chat",msg);
					
				} else if (cmd.equals("SystemMessage")) {
					ExecEventMessage("System",msg);
				
				} else if (cmd.equals("Push")) {
					ExecEventMessage("Push",msg);
					JSONObject rtv = new JSONObject();
					// The push is acknowledged with an empty JSON object.
					response(number,rtv.toString());
					
				} else {
					Log.e(LogTag, this.ID+"->未识别服务器推送命令："+cmd);
				}
			}
		}
		
		// 连接成功，WebSocket抛出该事件
		public void onOpen(ServerHandshake handshakedata) {
			// Marks the link available, starts heartbeats and sends one Cmds request carrying the
			// SetUserAgent and LoginIn lines; its reply, under the default 15 s timeout, goes to
			// LoginInCall.
			if (canRun()) {
				Log.i(LogTag,this.ID+"->已连接服务器");
				setAvailable(true);
				lastMsgTime = System.currentTimeMillis();
				lastSrvMsgTime = System.currentTimeMillis();
				startHeartbeat();
				JSONArray json = new JSONArray();
				json.put("SetUserAgent "+MainValue.GetUserAgent());
				json.put("LoginIn "+Base.GetAppType()+" "+getCookies());
				request(true,"Cmds","",json.toString(),new RequestCallItem(new LoginInCall(),-1));
			}
		}
		
		// 连接关闭时，会调用该函数
		public void onClose(int code, String reason, boolean remote) {
			if (canRun()) {
				// retry destroys this Client and schedules init after the backoff delay, logged
				// here in whole seconds.
				int time = retry(false);
				Log.i(LogTag,this.ID+"->连接已断开，"+(time/1000)+"秒后重新连接");
			}
		}

		// 当发生错误时，会调用该函数
		public void onError(Exception error) {
			if (canRun()) {
				Log.e(LogTag,this.ID+"->onError:"+error.getMessage(),error);
			}
		}

		// 当收到服务器发送的数据时，会调用该函数
		public void onMessage(String text) {
			// Any frame counts as server activity for the heartbeat and silence checks. Odd
			// numbers are replies, so a frame starting with 7 completes the callback stored under
			// 7; even numbers are server requests. Frames without a leading number and colon are
			// ignored.
			if (canRun()) {
				lastMsgTime = System.currentTimeMillis();
				lastSrvMsgTime = System.currentTimeMillis();
				clearRequestCallTimeout();
				Log.v(LogTag,this.ID+"->onMessage:"+text);
				Matcher match = MessageCodeExp.matcher(text);
				if (match.find()) {
					int number = Num.parseInt(match.group(1));
					String message = match.group(2);
					if (number%2 == 1) {
						requestCall(number,message,false);
					} else {
						onServerRequest(number,message);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the cookie string from the RequestID and Token fields of the stored UserData JSON; it
	 * is the LoginIn data both in onOpen and in the LoginIn default.
	 */
	private String getCookies() {
		JSONObject json = Code.ParseJSONObject(MainDB.KeyValue("UserData"));
		return "requestid="+Code.JSONString(json, "RequestID")+"; login_token="+Code.JSONString(json, "Token");
	}
}
