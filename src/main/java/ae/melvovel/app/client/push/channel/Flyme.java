/*
 * Registers the app with Meizu push and keeps the resulting push id in static state. Open reuses
 * the stored id when already open; otherwise Reg runs. Reg takes a fresh listener id from
 * FlymeReceiver and parks a listener under it before calling PushManager.register, so an early
 * answer still finds it. When a caller waits, Reg also arms a 15-second timeout. Whichever of the
 * receiver answer or the timeout removes the listener first reports the result; the other is
 * dropped.
 */
package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.R;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;

import java.util.Timer;
import java.util.TimerTask;

/** 魅族 推送 */
public class Flyme {
	/** 推送初始化是否完成 */
	public static boolean IsOpen() {
		return _IsOpen;
	}

	/** 注册的模块ID */
	public static String ChannelID() {
		return _ChannelID;
	}

	/** 推送初始化是否完成 */
	private static boolean _IsOpen = false;
	/** 注册的模块ID */
	private static String _ChannelID = "";

	/** 开启 */
	public static void Open(final Context ctx, final ChannelCallback callbackOrNull) {
		// Already registered: answer at once with the stored id, without contacting the service.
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
		final String id = FlymeReceiver.NewListenID();
		// 超时定时器
		final Timer time = new Timer();
		// 注册监听
		FlymeReceiver.ListenReg(id, new ChannelCallback() {
			@Override
			public void call(boolean isErr, String err, String _ID) {
				// 取消监听
				if (!FlymeReceiver.UnListenReg(id))
					return;
				// 取消超时定时器
				time.cancel();
				// 记录
				_IsOpen = !isErr;
				// A failed answer stores an empty id and leaves the channel closed, so the next
				// Open registers again.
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
					if (FlymeReceiver.UnListenReg(id))
						// 回调
						callbackOrNull.call(true, "魅族注册超时", "");
				}
			}, 15000L);
		} else {
			// 无人等待结果，不需要定时器
			time.cancel();
		}

		// 注册
		PushManager.register(ctx, ctx.getResources().getString(R.string.Push_FlymeAppID),
				ctx.getResources().getString(R.string.Push_FlymeAppKey));
	}

	/** 通知点击后设置无效果只是给Flyme添加空函数 */
	public static void CancelNotification(final Context ctx, final String id) {

	}

}
