/*
 * Robolectric tests that start MainActivity through the Phone host helper and check what reaches
 * the page, the background service, notifications and started activities. Each test starts the
 * phone itself and quit() runs after every test. Checks read phone.screen and phone.await, where
 * evaluated page scripts appear as lines starting with "script: ".
 */
package ae.melvovel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.host.HostPrinterSocket;
import ae.melvovel.host.HostWebView;
import ae.melvovel.host.Phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The listed shadows replace the WebView and printer socket classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostPrinterSocket.class, HostPrinterSocket.Device.class})
public class MainActivityTest {
	private Phone phone = new Phone(false);

	@After
	public void quit() {
		phone.quit();
	}

	// onResume runs the interval at once, so the service counts the app as running right after
	// start; onPause sends appStop, and 50 ms of idling lets that reach the service.
	@Test
	public void startShowsPageAndTellsServiceAppRuns() {
		phone.start();
		assertEquals("http://127.0.0.1:8086/app/init/index.html", phone.webView().getUrl());
		assertEquals(MainValue.GetUserAgent(), phone.webView().getSettings().getUserAgentString());
		assertTrue(MainValue.GetUserAgent().contains("Version/1.0.0"));
		assertNotNull(MainActivity.Current());
		assertTrue(phone.service.get().AppIsRun());
		phone.main.pause();
		phone.idle(50);
		assertFalse(phone.service.get().AppIsRun());
	}

	@Test
	public void storedWhileAwayReachesPageOnReturnOldestFirst() {
		phone.start();
		phone.main.pause();
		// Written while paused so they are picked up only by the next onResume, which walks each
		// index in order: id 3 must appear before id 4.
		MainDB.KeyValue("EventDataIndex", "[3,4]");
		MainDB.KeyValue("EventData3", "{\"id\":3}");
		MainDB.KeyValue("EventData4", "{\"id\":4}");
		MainDB.KeyValue("SocketClientCmdIndex", "[1]");
		MainDB.KeyValue("SocketClientCmd1", "reload \"x\"");
		phone.main.resume();
		phone.idle(50);
		int first = phone.screen.indexOf("script: AppRequest.Event({\"id\":3});");
		assertTrue(first >= 0);
		assertTrue(phone.screen.indexOf("script: AppRequest.Event({\"id\":4});") > first);
		// The command text goes through JSONObject.quote, so its inner quotes arrive escaped
		// inside a JS string, while event data is inserted raw as a JSON object.
		assertTrue(phone.screen.contains("script: AppRequest.SocketClientCmd(\"reload \\\"x\\\"\");"));
		// Each read key is set to "", so the three joined values are empty only if the index and
		// both kinds of item were consumed.
		assertEquals("", MainDB.KeyValue("EventDataIndex") + MainDB.KeyValue("EventData3") + MainDB.KeyValue("SocketClientCmd1"));
	}

	// Returns the first notification the manager holds, which on a fresh phone is the one just
	// shown.
	private Notification showNotice() {
		phone.prompt("{\"action\":\"showNotify\",\"callback\":\"1\",\"args\":{\"type\":\"chat:1\",\"tips\":\"Ali\",\"message\":\"hello\"}}");
		assertNotNull(phone.await(": Ali / hello", 3000));
		return shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
	}

	@Test
	public void noticeClickReachesRunningAppAfterANoticeOfAnotherType() throws Exception {
		phone.start();
		Notification older = showNotice();
		phone.prompt("{\"action\":\"showNotify\",\"callback\":\"2\",\"args\":{\"type\":\"chat:2\",\"tips\":\"Bo\",\"message\":\"hi\"}}");
		assertNotNull(phone.await(": Bo / hi", 3000));
		// The older notice is clicked after a notice of another type was shown, and its own type
		// must still come back in the click script.
		older.contentIntent.send();
		assertNotNull(phone.await("script: AppRequest.NotificationClick({\"type\":\"chat:1\"", 2000));
	}

	@Test
	public void pickedFileReachesPageAndACancelledPickerAnswersNull() {
		phone.start();
		final Uri[][] chosen = new Uri[1][];
		ShadowWebView web = shadowOf(phone.webView());
		ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		};
		web.getWebChromeClient().onShowFileChooser(phone.webView(), page, null);
		phone.idle(50);
		// createChooser wraps the real request, so the GET_CONTENT intent sits in EXTRA_INTENT of
		// the intent the activity started.
		Intent picker = phone.waitingIntent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("*/*", picker.getType());
		Uri uri = Uri.parse("content://files/1");
		phone.result(Activity.RESULT_OK, new Intent().setData(uri));
		assertArrayEquals(new Uri[] {uri}, chosen[0]);
		web.getWebChromeClient().onShowFileChooser(phone.webView(), page, null);
		phone.idle(50);
		// A cancelled result carries no data; the page's callback is expected to get null,
		// overwriting the earlier array.
		phone.result(Activity.RESULT_CANCELED, null);
		assertNull(chosen[0]);
	}

	@Test
	public void loadErrorReloadsStartPageWithError() {
		phone.start();
		// The failure is expected to reload the start page with the error as a URL fragment whose
		// JSON escapes the slashes of the failed URL.
		shadowOf(phone.webView()).getWebViewClient().onReceivedError(phone.webView(), WebViewClient.ERROR_TIMEOUT, "timeout", "http://x/a");
		// Called while that reload is pending, so the script waits in the scripts list and reaches
		// the screen only once the page has finished.
		phone.main.get().onNotification("{}");
		assertTrue(phone.webView().getUrl().startsWith(Base.GetAppInitUrl() + "#error="));
		assertTrue(Uri.decode(phone.webView().getUrl()).contains("\"url\":\"http:\\/\\/x\\/a\""));
		assertNotNull(phone.await("script: AppRequest.NotificationClick({});", 1000));
	}

	@Test
	public void nonHttpLinkGoesToAnotherAppAndLongPressIsSwallowed() {
		phone.start();
		WebViewClient client = shadowOf(phone.webView()).getWebViewClient();
		// An https link stays in the WebView; tel: goes to another app, while geo: is also taken
		// over but no activity is expected for it.
		assertFalse(client.shouldOverrideUrlLoading(phone.webView(), "https://x/b"));
		assertTrue(client.shouldOverrideUrlLoading(phone.webView(), "tel:123"));
		assertEquals(Uri.parse("tel:123"), shadowOf(phone.app).getNextStartedActivity().getData());
		assertTrue(client.shouldOverrideUrlLoading(phone.webView(), "geo:1,2"));
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// A long press is reported as handled, so the WebView's own long-press action does not
		// run.
		assertTrue(shadowOf(phone.webView()).getOnLongClickListener().onLongClick(phone.webView()));
	}
}
