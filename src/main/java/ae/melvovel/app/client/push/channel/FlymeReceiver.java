package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.client.push.NotificationClick;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** 魅族 推送 */
public class FlymeReceiver extends MzPushMessageReceiver {

	/** 获得ID自增 */
	public static String NewListenID() {
		// IDs come out as "1", "2", "3" and so on within the process. They are strings because
		// they key _RegListen.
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
		// The keys are copied first because each callback removes itself from _RegListen while the
		// loop runs.
		_arrID.addAll(_RegListen.keySet());
		// Every pending listener receives the same push id. A failed registration reports no id,
		// and that is passed on as an error.
		boolean isErr = id == null || id.length() == 0;
		for (String _id : _arrID) {
			// A key may already be gone because an earlier callback or the timeout removed it, so
			// null is skipped.
			ChannelCallback callback = _RegListen.get(_id);
			if (callback != null)
				callback.call(isErr, isErr ? "魅族注册失败" : "", isErr ? "" : id);
		}
	}

	/** 监听回调的计数 */
	private static int _ListenID = 0;
	/** 注册监听的回调 */
	private static Map<String, ChannelCallback> _RegListen = new ConcurrentHashMap<String, ChannelCallback>();

	/** 不建议使用，使用 onRegisterStatus 代替 */
	@Override
	@Deprecated
	public void onRegister(Context context, String pushId) {

	}

	/** 收到透传消息 */
	@Override
	public void onMessage(Context context, String message) {

	}

	/** 通知点击回调 */
	@Override
	public void onNotificationClicked(Context context, String title, String content, String selfDefineContentString) {
		String tag = "Push.Flyme.onNotificationClicked";
		try {
			// 解析
			JSONObject retJson = Code.ParseJSONObject(selfDefineContentString);
			// An empty object is only logged and is not passed on to NotificationClick.
			if (retJson.length() == 0) {
				Log.e(tag, "推送数据点击处理无数据");
			} else {
				Log.i(tag, retJson.toString());
				NotificationClick.PushChannelClick(context, "flyme", retJson);
			}
		} catch (Exception e) {
			// Parse or handling errors are logged and swallowed, so the SDK callback never throws.
			Log.e(tag, "推送数据点击处理异常:" + e.getMessage(), e);
		}
	}

	/** 不建议使用，使用 onUnRegisterStatus 代替 */
	@Override
	@Deprecated
	public void onUnRegister(Context context, boolean success) {

	}

	/** 调用 PushManager.register 方法后，会在此回调注册状态 */
	@Override
	public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
		// 回调监听
		ListenRegCall(registerStatus.getPushId());
	}

	/** 反注册状态回调 */
	@Override
	public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

	}

	/** 标签订阅状态回调 */
	@Override
	public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

	}

	/** 别名订阅状态回调 */
	@Override
	public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

	}

	/** 推送开关状态回调 */
	@Override
	public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

	}

}
