/*
 * Requests a Huawei push token and keeps it in static state so later Open calls reuse it. Reg
 * parks a listener in HuaweiReceiver under a fresh id, arms a 15-second timeout only when a caller
 * waits, then calls PushManager.requestToken. The token comes back to the listener through
 * HuaweiReceiver.onToken. The first of the answer or the timeout to remove the listener reports;
 * the other is ignored.
 */
package ae.melvovel.app.client.push.channel;

import android.content.Context;

import com.huawei.android.pushagent.api.PushManager;

import java.util.Timer;
import java.util.TimerTask;

/** 华为 推送 */
public class Huawei {
	/** 华为推送初始化是否完成 */
	public static boolean IsOpen() {
		return _IsOpen;
	}

	/** 华为 注册的模块ID */
	public static String ChannelID() {
		return _ChannelID;
	}

	/** 华为 推送初始化是否完成 */
	private static boolean _IsOpen = false;
	/** 华为 注册的模块ID */
	private static String _ChannelID = "";

	/** 开启 */
	public static void Open(final Context ctx, final ChannelCallback callbackOrNull) {
		if (_IsOpen) {
			if (callbackOrNull != null)
				callbackOrNull.call(false, "", _ChannelID);
			return;
		}
		Reg(ctx, callbackOrNull);
	}

	/** 关闭 */
	public static void Close(final Context ctx, final ChannelCallback callbackOrNull) {
		_IsOpen = false;
		_ChannelID = "";
		if (callbackOrNull != null)
			callbackOrNull.call(false, "", "");
	}

	/** 注册 */
	public static void Reg(final Context ctx, final ChannelCallback callbackOrNull) { 
		// 监听回调的ID
		final String id = HuaweiReceiver.NewListenID();
		// 超时定时器
		final Timer time = new Timer();
		// 注册监听
		HuaweiReceiver.ListenReg(id, new ChannelCallback() {
			@Override
			public void call(boolean isErr, String err, String _ID) {
				// 取消监听
				if (!HuaweiReceiver.UnListenReg(id))
					return;
				// 取消超时定时器
				time.cancel();
				// 记录
				_IsOpen = true;
				// Any answer marks the channel open, because HuaweiReceiver reports every token it
				// receives as a success.
				_ChannelID = _ID;
				// 回调
				if (callbackOrNull != null) {
					// 回调
					callbackOrNull.call(isErr, err, _ID);
				}
			}
		});
		if (callbackOrNull != null) {
			// 超时定时器
			time.schedule(new TimerTask() {
				@Override
				public void run() {
					time.cancel();
					// 取消监听
					if (HuaweiReceiver.UnListenReg(id))
						// 回调
						callbackOrNull.call(true, "华为Token注册超时", "");
				}
			}, 15000L);
		} else {
			// 无人等待结果，不需要定时器
			time.cancel();
		}
		// 注册
		PushManager.requestToken(ctx);
	}

	/**
	 * Has no body; calling it has no effect.
	 */
	public static void CancelNotification(final Context ctx, final String id) {
	}

}
