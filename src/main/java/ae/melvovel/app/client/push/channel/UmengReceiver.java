package ae.melvovel.app.client.push.channel;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 友盟 推送 */
public class UmengReceiver {

	/** 获得ID自增 */
	public static String NewListenID() {
		// This is a plain static registry, not an Android receiver. Its IDs "1", "2", "3" and so
		// on key _RegListen.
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
		// The keys are copied because each callback removes itself during the loop.
		_arrID.addAll(_RegListen.keySet());
		for (String _id : _arrID) {
			// A null entry means the listener was already removed, so it is skipped.
			ChannelCallback callback = _RegListen.get(_id);
			if (callback != null)
				callback.call(false, "", id);
		}
	}

	/** 监听回调的计数 */
	private static int _ListenID = 0;
	/** 注册监听的回调 */
	private static Map<String, ChannelCallback> _RegListen = new ConcurrentHashMap<String, ChannelCallback>();

}
