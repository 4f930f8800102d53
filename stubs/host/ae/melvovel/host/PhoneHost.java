/*
 * The phone host's command line (stubs/, not the app): starts the real app under Robolectric as a
 * launcher does and reads standard input, one line for each thing that the page, the user or
 * another app does (the README lists them). What the screen shows is printed. Start: stubs/run phone
 */
package ae.melvovel.host;

import ae.melvovel.app.client.MainWebView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostWebView.class, HostPrinterSocket.class, HostPrinterSocket.Device.class, HostSound.class, HostSound.Vibrate.class })
public class PhoneHost {
	public static void main(String[] args) {
		System.exit(new JUnitCore().run(PhoneHost.class).wasSuccessful() ? 0 : 1);
	}

	private Phone phone;

	@Test
	public void run() throws Exception {
		final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) {
					input.add(line);
				}
			} catch (Exception e) {
			}
			input.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		phone = new Phone(true);
		phone.start();
		while (true) {
			String line = input.poll(0, TimeUnit.MILLISECONDS);
			if (line == null) {
				phone.idle(50);
				continue;
			}
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			try {
				if (!exec(line)) {
					return;
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	private boolean exec(String line) throws Exception {
		if (line.startsWith("{")) {
			phone.prompt(line);
			return true;
		}
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		WebView webView = phone.webView();
		ShadowWebView web = shadowOf(webView);
		switch (words[0]) {
		case "file":
			web.getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
				public void onReceiveValue(Uri[] value) {
					phone.show("file chosen: " + Arrays.toString(value));
				}
			}, new Params(rest.length() == 0 ? new String[0] : rest.split(",")));
			break;
		case "link":
			if (!((MainWebView) web.getWebViewClient()).shouldOverrideUrlLoading(webView, rest)) {
				webView.loadUrl(rest);
			}
			break;
		case "fail":
			String[] fail = rest.split(" ", 2);
			web.getWebViewClient().onReceivedError(webView, Integer.parseInt(fail[0]), "load failed", fail.length > 1 ? fail[1] : "");
			break;
		case "result":
			String[] parts = rest.split(" ", 3);
			Intent data = new Intent();
			int next = 1;
			if (parts.length > 1 && !parts[1].startsWith("{")) {
				data.setData(Uri.parse(parts[1]));
				next = 2;
			}
			extras(data, parts.length > next ? rest.substring(rest.indexOf(parts[next])) : "");
			phone.result(parts[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
			break;
		case "start":
			String[] start = rest.split(" ", 2);
			Intent intent = new Intent();
			intent.setClassName(phone.app.getPackageName(), start[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			extras(intent, start.length > 1 ? start[1] : "");
			phone.show("activity: " + intent);
			phone.startOwn(intent);
			break;
		case "broadcast":
			String[] cast = rest.split(" ", 2);
			Intent broadcast = new Intent(cast[0]);
			broadcast.setPackage(phone.app.getPackageName());
			extras(broadcast, cast.length > 1 ? cast[1] : "");
			phone.app.sendBroadcast(broadcast);
			break;
		case "umeng":
			PushAgent.getInstance(phone.app).getNotificationClickHandler().handleMessage(phone.app, new UMessage(rest));
			break;
		case "crash":
			new Thread(() -> {
				throw new RuntimeException(rest);
			}, "crash").start();
			break;
		case "tap":
			phone.tap(Integer.parseInt(rest));
			break;
		case "home":
			phone.home();
			break;
		case "back":
			phone.back();
			break;
		case "open":
			phone.open();
			break;
		case "gps":
			String[] at = rest.split("\\s+");
			phone.gps(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
			break;
		case "files":
			phone.files();
			break;
		case "wait":
			phone.idle((long) (Double.parseDouble(rest) * 1000));
			break;
		case "quit":
			phone.quit();
			return false;
		default:
			System.out.println("unknown: " + line);
		}
		phone.idle(50);
		return true;
	}

	private static void extras(Intent intent, String json) throws Exception {
		if (json.length() == 0) {
			return;
		}
		JSONObject extras = new JSONObject(json);
		for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = extras.get(key);
			if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else {
				intent.putExtra(key, value.toString());
			}
		}
	}

	/** The page's file input, with its accept types. */
	private static class Params extends WebChromeClient.FileChooserParams {
		private final String[] types;

		Params(String[] types) {
			this.types = types;
		}

		/**
		 * The mode is fixed to single-file open and capture to off, whatever the page's input
		 * asks, whereas a WebView takes both from the input's multiple and capture attributes.
		 */
		public int getMode() {
			return MODE_OPEN;
		}

		public String[] getAcceptTypes() {
			return types;
		}

		public boolean isCaptureEnabled() {
			return false;
		}

		public CharSequence getTitle() {
			return null;
		}

		public String getFilenameHint() {
			return null;
		}

		/**
		 * A WebView hands the chrome client params whose createIntent builds a content-picking
		 * intent from the accept types; these return null, so an app that starts its chooser from
		 * createIntent gets no intent here.
		 */
		public Intent createIntent() {
			return null;
		}
	}
}
