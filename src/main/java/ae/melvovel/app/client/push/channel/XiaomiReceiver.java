/*
 * Receives Xiaomi push broadcasts and links them to the rest of the app. A successful register
 * result passes its first command argument to every listener that Xiaomi.Reg parked in the static
 * map. A clicked notification's x_meta extra is parsed as JSON and forwarded to NotificationClick
 * under the channel name xiaomi. The other callbacks do nothing.
 */
package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.client.push.NotificationClick;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** 小米 推送 */
public class XiaomiReceiver extends PushMessageReceiver {

	/** 获得ID自增 */
	public static String NewListenID() {
		_ListenID++;
		return _ListenID + "";
	}

	/** 注册一个监听 */
	public static void ListenReg(String id, ChannelCallback callback) {
		_RegListen.put(id, callback);
	}

	/** 移除一个监听 */
	public static boolean UnListenReg(String id) {
		// Only the first of the answer and the timeout finds the listener: it alone goes on.
		return _RegListen.remove(id) != null;
	}

	/** 回调监听 */
	public static void ListenRegCall(String id) {
		// 避免通知回调时异步操作队列被修改
		ArrayList<String> _arrID = new ArrayList<String>();
		// The keys are copied first because each listener removes itself from the map when it is
		// called.
		_arrID.addAll(_RegListen.keySet());
		for (String _id : _arrID) {
			ChannelCallback callback = _RegListen.get(_id);
			if (callback != null)
				callback.call(false, "", id);
		}
	}

	/** 监听回调的计数 */
	private static int _ListenID = 0;
	/** 注册监听的回调 */
	private static Map<String, ChannelCallback> _RegListen = new ConcurrentHashMap<String, ChannelCallback>();

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {

	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// This is null when the message carries no arguments, and the null is then passed on as
		// the id.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		// 注册成功时结果码为0
		if ("register".equals(command)) {
			// A non-zero result code or a different command notifies nobody, so a waiting
			// Xiaomi.Reg ends by its timeout.
			if (message.getResultCode() == 0L) {
				// 回调监听
				ListenRegCall(cmdArg1);
			}
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {

	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		String tag = "Push.Xiaomi.onNotificationMessageClicked";
		try {
			// 解析
			String metaJsonTxt = message.getExtra().get("x_meta");
			// Any exception here, including a null extras map, is logged and not rethrown.
			JSONObject retJson = Code.ParseJSONObject(metaJsonTxt);
			Log.i(tag, retJson.toString());
			NotificationClick.PushChannelClick(context, "xiaomi", retJson);
		} catch (Exception e) {
			Log.e(tag, "推送数据点击处理异常:" + e.getMessage(), e);
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {

	}

}
