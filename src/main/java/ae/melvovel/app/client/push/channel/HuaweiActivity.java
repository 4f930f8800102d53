package ae.melvovel.app.client.push.channel;

import ae.melvovel.app.data.Log;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 华为推送使用的Activity，打开后1.5秒自动关闭
 */
public class HuaweiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("Push.Huawei.HuaweiActivity", "onCreate");

		final Timer timer = new Timer();
		// The activity finishes itself after 1500 ms. finish() is called from the Timer's thread,
		// which then ends.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				HuaweiActivity.this.finish();
				timer.cancel();
			}
		}, 1500L);
	}

}
