/*
 * Links the Huawei push agent's broadcasts to the rest of the app. Token results arrive in onToken
 * and go to every listener that Huawei.Reg parked in the static map, keyed by ids from a counter.
 * Each listener removes itself from the map before it acts. Notification opens and button clicks
 * are decoded from the bundle's pushMsg JSON array and forwarded to NotificationClick under the
 * channel name huawei.
 */
package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.client.push.NotificationClick;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 华为 推送 */
public class HuaweiReceiver extends PushEventReceiver {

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
		// The keys are copied first because each listener removes itself from the map while it is
		// being called.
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

	/**
	 * 从得到推送通道的token中获取accessToken
	 */
	@Override
	public void onToken(Context context, String accessToken, Bundle extras) {
		// 回调监听
		ListenRegCall(accessToken);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		// Returns false for every pass-through message; the message is not read.
		return false;
	}

	/** 通知点击事件处理 */
	@Override
	public void onEvent(Context context, PushReceiver.Event event, Bundle bundle) {
		if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event)
				|| PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			String tag = "Push.Huawei.onEvent";
			try {
				// 解析
				JSONArray jsonP = Code.ParseJSONArray(bundle.getString("pushMsg"));
				// An empty array is logged; otherwise only its first element, read as an object,
				// is forwarded.
				if (jsonP.length() == 0) {
					Log.e(tag, "没有数据");
				} else {
					JSONObject retJson = Code.JSONObject(jsonP, 0);
					Log.i(tag, retJson.toString());
					NotificationClick.PushChannelClick(context, "huawei", retJson);
				}
			} catch (Exception e) {
				Log.e(tag, "推送数据点击处理异常:" + e.getMessage(), e);
			}
		}
	}

}
