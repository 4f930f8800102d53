/*
 * Registers the app with Xiaomi push, using the app id and key from string resources, and caches
 * the id it receives. Open returns the cached id when already open. Otherwise Reg parks a listener
 * in XiaomiReceiver, arms a 15-second timeout when a callback is given, then calls
 * MiPushClient.registerPush. Only the first of the receiver answer and the timeout to remove the
 * listener reports.
 */
package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.R;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Timer;
import java.util.TimerTask;

/** 小米 推送 */
public class Xiaomi {
	/** 小米推送初始化是否完成 */
	public static boolean IsOpen() {
		return _IsOpen;
	}

	/** 小米 注册的模块ID */
	public static String ChannelID() {
		return _ChannelID;
	}

	/** 小米 推送初始化是否完成 */
	private static boolean _IsOpen = false;
	/** 小米 注册的模块ID */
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
		final String id = XiaomiReceiver.NewListenID();
		// 超时定时器
		final Timer time = new Timer();
		// 注册监听
		XiaomiReceiver.ListenReg(id, new ChannelCallback() {
			@Override
			public void call(boolean isErr, String err, String _ID) {
				// 取消监听
				if (!XiaomiReceiver.UnListenReg(id))
					return;
				// 取消超时定时器
				time.cancel();
				// 记录
				_IsOpen = true;
				// XiaomiReceiver reports only successful registrations, so this branch always
				// opens the channel; a failure shows up as the timeout.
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
					// Cancelling here ends the Timer thread after one run; the timeout reports
					// only if the answer has not already removed the listener.
					time.cancel();
					// 取消监听
					if (XiaomiReceiver.UnListenReg(id))
						// 回调
						callbackOrNull.call(true, "小米注册超时", "");
				}
			}, 15000L);
		} else {
			// 无人等待结果，不需要定时器
			time.cancel();
		}

		// 注册
		MiPushClient.registerPush(ctx, ctx.getResources().getString(R.string.Push_XiaomiAppID),
				ctx.getResources().getString(R.string.Push_XiaomiAppKey));
	}

	/** 通知点击后设置无效果只是给Xiaomi添加空函数 */
	public static void CancelNotification(final Context ctx, final String id) {

	}

}
