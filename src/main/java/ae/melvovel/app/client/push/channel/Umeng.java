/*
 * Registers the app with Umeng push and tracks the device token in static state. Init configures
 * the PushAgent and its click handler, which forwards a message's custom JSON to
 * NotificationClick. Open wraps the caller's callback so that PushAgent.onAppStart runs once the
 * outcome is known. Reg then parks a listener in UmengReceiver, arms a 15-second timeout and calls
 * PushAgent.register. onSuccess hands the token back through UmengReceiver.ListenRegCall.
 */
package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.client.push.NotificationClick;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.content.Context;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/** 友盟 推送 */
public class Umeng {

	/** 友盟 推送初始化是否完成 */
	public static boolean IsOpen() {
		return _IsOpen;
	}

	/** 友盟 注册的模块ID */
	public static String ChannelID() {
		return _ChannelID;
	}

	/** 友盟 推送初始化是否完成 */
	private static boolean _IsOpen = false;
	/** 友盟 注册的模块ID */
	private static String _ChannelID = "";

	/** 开启 */
	public static void Open(final Context ctx, final ChannelCallback callbackOrNull) {
		if (_IsOpen) {
			if (callbackOrNull != null)
				callbackOrNull.call(false, "", _ChannelID);
			return;
		}
		// The wrapper is never null, so Reg always arms the timeout here, and onAppStart runs
		// after a success and after a timeout error alike.
		ChannelCallback call = new ChannelCallback() {
			@Override
			public void call(boolean isErr, String err, String _ID) {
				PushAgent.getInstance(ctx).onAppStart();
				if (callbackOrNull != null) {
					callbackOrNull.call(isErr, err, _ID);
				}
			}
		};
		Reg(ctx, call);
	}

	/**
	 * 初始化设置
	 */
	public static void Init(final Context ctx) {
		try {
			PushAgent mPushAgent = PushAgent.getInstance(ctx);
			// 通知栏显示上限 0:不限制
			mPushAgent.setDisplayNotificationNumber(0);
			// true:开启调试模式，false:关闭调试模式
			mPushAgent.setDebugMode(false);

			// 消息点击处理
			mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
				@Override
				public void dealWithCustomAction(Context context, UMessage msg) {
					String tag = "Push.UMeng.UmengNotificationClickHandler";
					try {
						// 解析
						JSONObject retJson = Code.ParseJSONObject(msg.custom);
						// No length check is made here, so whatever ParseJSONObject returns is
						// forwarded.
						Log.i(tag, retJson.toString());
						NotificationClick.PushChannelClick(context, "umeng", retJson);
					} catch (Exception e) {
						Log.e(tag, "推送数据点击处理异常:" + e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			// An exception during setup is logged and swallowed, and any settings applied before
			// it stay in place.
			Log.e("Push.UMeng.Init", "初始化异常:" + e.getMessage(), e);
		}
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
		final String id = UmengReceiver.NewListenID();
		// 超时定时器
		final Timer time = new Timer();
		// 注册监听
		UmengReceiver.ListenReg(id, new ChannelCallback() {
			@Override
			public void call(boolean isErr, String err, String _ID) {
				// 取消监听
				if (!UmengReceiver.UnListenReg(id))
					return;
				// 取消超时定时器
				time.cancel();
				// 记录
				_IsOpen = true;
				// Only ListenRegCall from onSuccess reaches here, so the channel is marked open
				// with the received token.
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
					// Cancelling inside the task lets the Timer thread end after this single run.
					time.cancel();
					// 取消监听
					if (UmengReceiver.UnListenReg(id))
						// 回调
						callbackOrNull.call(true, "友盟注册超时", "");
				}
			}, 15000L);
		} else {
			// 无人等待结果，不需要定时器
			time.cancel();
		}

		// 注册
		PushAgent mPushAgent = PushAgent.getInstance(ctx);
		mPushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String deviceToken) {
				// 回调监听
				UmengReceiver.ListenRegCall(deviceToken);
			}

			@Override
			public void onFailure(String s, String s1) {
				// Failure is only logged and the listener stays parked, so a waiting caller gets
				// the timeout error after 15000 ms instead.
				Log.e("Push.UMeng.Reg", "[s]:" + s + " [s1]:" + s1);
			}
		});
	}

	/** 通知点击后设置无效果只是给Umeng添加空函数 */
	public static void CancelNotification(final Context ctx, final String id) {

	}

}
