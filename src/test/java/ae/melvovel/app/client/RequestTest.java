/*
 * Robolectric tests that send page requests through phone.prompt as JSON with action, callback and
 * args, and check both the immediate answer and the later AppRequest.Call scripts that carry
 * callback answers. callback counts up from 100 with each ask, so right after an ask it holds that
 * request's id and later(callback, ms) waits for that request's follow-up. start() gives each test
 * a started phone and quit() ends it.
 */
package ae.melvovel.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ae.melvovel.app.MainActivity;
import ae.melvovel.app.client.push.channel.Xiaomi;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.host.HostPrinterSocket;
import ae.melvovel.host.HostWebView;
import ae.melvovel.host.Phone;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Base64;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostPrinterSocket.class, HostPrinterSocket.Device.class})
public class RequestTest {
	private Phone phone = new Phone(false);
	private int callback = 100;

	@Before
	public void start() {
		phone.start();
	}

	@After
	public void quit() {
		phone.quit();
	}

	/** The page asks through prompt(): the answer that comes at once. */
	private JSONObject ask(String action, String args) throws Exception {
		// Pre-increments the id, so the first ask sends 101 and callback then equals the id just
		// used.
		return new JSONObject(phone.prompt("{\"action\":\"" + action + "\",\"callback\":\"" + (++callback) + "\",\"args\":" + args + "}"));
	}

	/** The answer that comes later, through AppRequest.Call. */
	private JSONObject later(int id, long ms) throws Exception {
		// Waits for any deferred answer, then looks for this id among all shown lines, since
		// answers to other requests can arrive in between.
		String line = phone.await("script: AppRequest.Call({\"action\":", ms);
		for (String shown : phone.screen) {
			if (shown.startsWith("script: AppRequest.Call(") && shown.contains("\"callback\":\"" + id + "\"")) {
				// Removed so a later wait for the same id, as with continuous location, finds the
				// next answer and not this one.
				phone.screen.remove(shown);
				// 24 is the length of "script: AppRequest.Call(" and the last 2 characters are the
				// closing ");", leaving the JSON answer.
				return new JSONObject(shown.substring(24, shown.length() - 2));
			}
		}
		// Fails only when the wait ran out with nothing shown; otherwise it idles 50 ms and
		// retries with 50 ms less.
		assertNotNull(line);
		phone.idle(50);
		return later(id, ms - 50);
	}

	@Test
	public void clipboardSetAndGetAndUnknownAction() throws Exception {
		assertEquals("success", ask("setCopyPaste", "{\"type\":\"text\",\"value\":\"hi\"}").getString("status"));
		assertEquals("hi", ask("getCopyPaste", "{\"type\":\"text\"}").getString("value"));
		JSONObject html = ask("getCopyPaste", "{\"type\":\"html\"}");
		assertEquals("", html.getString("status"));
		assertTrue(html.getString("message").contains("不支持[html]类型"));
		// An unknown action still answers, with an empty status and the callback id it was sent.
		JSONObject unknown = ask("noSuchAction", "{}");
		assertEquals("", unknown.getString("status"));
		assertEquals(String.valueOf(callback), unknown.getString("callback"));
		// A prompt that is not JSON gets a null answer.
		assertNull(phone.prompt("not json"));

		ClipboardManager clipboard = phone.app.getSystemService(ClipboardManager.class);
		// An HTML clip is read back as its plain text when text is asked for.
		clipboard.setPrimaryClip(ClipData.newHtmlText("page", "bold", "<b>bold</b>"));
		assertEquals("bold", ask("getCopyPaste", "{\"type\":\"text\"}").getString("value"));
		// A link to another site stays in the WebView: that page's prompts are not the app's.
		phone.webView().loadUrl("http://other.example/page");
		phone.idle(50);
		assertNull(phone.prompt("{\"action\":\"getCopyPaste\",\"callback\":\"1\",\"args\":{\"type\":\"text\"}}"));
	}

	@Test
	public void noticeShowsOncePerTypeAndCancels() throws Exception {
		NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
		ask("showNotify", "{\"type\":\"chat:1\",\"tips\":\"Ali\",\"message\":\"one\"}");
		ask("showNotify", "{\"type\":\"chat:1\",\"tips\":\"Ali\",\"message\":\"two\"}");
		ask("showNotify", "{\"type\":\"30:9\",\"tips\":\"Order\",\"message\":\"new\"}");
		assertNotNull(phone.await(": Order / new", 3000));
		phone.idle(100);
		// A repeated type leaves one notification, so three requests give two, and the test
		// expects no match for the first message of that type.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		assertNull(phone.await(": Ali / one", 0));
		// Cancelling by type removes only that type's notice and leaves the other.
		ask("cancelNotify", "{\"type\":\"chat:1\"}");
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("new", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
	}

	/** As in a new process: no notice in the last 10 s counts against Notify's limit. */
	static void noNoticesLately() throws Exception {
		// NotifyTimes is private and static, so it is reached by reflection and emptied in place.
		Field times = Notify.class.getDeclaredField("NotifyTimes");
		times.setAccessible(true);
		((List<?>) times.get(null)).clear();
	}

	@Test
	public void soundsPlayAndAnswerAtTheirEnd() throws Exception {
		noNoticesLately();
		JSONObject notice = ask("playNewOrderNotice", "{}");
		assertEquals("success", notice.getString("status"));
		// The notice call answers at once, with an empty value.
		assertEquals("", notice.getString("value"));
		ask("playSounds", "{\"sounds\":[101,311]}");
		JSONObject end = later(callback, 5000);
		// A list that plays to its end answers with isCancel false.
		assertFalse(end.getJSONObject("value").getBoolean("isCancel"));

		// A new list stops the one that plays: every player it prepared is released.
		noNoticesLately();
		ask("playSounds", "{\"sounds\":[101,311,321]}");
		Field single = PlaySounds.class.getDeclaredField("_SinglePlayer");
		single.setAccessible(true);
		Field players = PlaySounds.class.getDeclaredField("players");
		players.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<MediaPlayer> prepared = (List<MediaPlayer>) players.get(single.get(null));
		for (long until = System.currentTimeMillis() + 3000; prepared.size() < 3 && System.currentTimeMillis() < until;) {
			Thread.sleep(10);
		}
		ask("playSounds", "{\"sounds\":[101]}");
		// The stopped list's request, one id back, gets isCancel true, and each player it prepared
		// must be in END state, that is released.
		assertTrue(later(callback - 1, 1000).getJSONObject("value").getBoolean("isCancel"));
		for (MediaPlayer player : prepared) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
		MainDB.KeyValue("Settings_playSounds", "{\"disableVoice\":true}");
		ask("playSounds", "{\"sounds\":[101],\"voice\":0,\"vibrate\":-1}");
		// With the voice disabled in stored settings, the end answer is expected to carry an empty
		// message.
		assertEquals("", later(callback, 1000).getJSONObject("value").getString("message"));
	}

	@Test
	public void bluetoothDevicesScanAndPrint() throws Exception {
		JSONArray devices = ask("bluetoothDevices", "{}").getJSONArray("value");
		// The host's printer is expected first in the ready list.
		assertEquals(Phone.PrinterAddress, devices.getJSONObject(0).getString("identify"));
		assertEquals("printer", devices.getJSONObject(0).getString("type"));
		assertEquals(0, ask("bluetoothScanStart", "{\"timeout\":5}").getJSONObject("value").getInt("code"));
		assertTrue(ask("bluetoothScanList", "{}").getJSONObject("value").getBoolean("isRun"));
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		// Scanning registers exactly one receiver for ACTION_FOUND, and stopping removes it.
		assertEquals(1, shadowOf(phone.app).getReceiversForIntent(found).size());
		ask("bluetoothScanStop", "{}");
		assertFalse(ask("bluetoothScanList", "{}").getJSONObject("value").getBoolean("isRun"));
		assertEquals(0, shadowOf(phone.app).getReceiversForIntent(found).size());

		// A 2 by 2 black image is PNG-encoded and sent as base64 after a text item, a raw byte
		// item and a base64 item.
		Bitmap black = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		black.compress(Bitmap.CompressFormat.PNG, 100, png);
		String img = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		ask("bluetoothPrint", "{\"identify\":\"" + Phone.PrinterAddress + "\",\"charset\":\"UTF-8\",\"items\":["
				+ "{\"type\":\"text\",\"value\":\"Hi\"},{\"type\":\"byte\",\"value\":[27,64]},{\"type\":\"base64\",\"value\":\"QQ==\"},"
				+ "{\"type\":\"img\",\"value\":\"" + img + "\"}]}");
		assertEquals("success", later(callback, 5000).getString("status"));
		phone.idle(200);
		byte[] expected = {'H', 'i', 27, 64, 'A', 0x1b, 0x33, 0, 0x1b, 0x2a, 0x21, 2, 0, (byte) 0xc0, 0, 0, (byte) 0xc0, 0, 0, 0x0a};
		// Both byte runs are compared as base64 strings, so their order and every byte must match.
		assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), Base64.encodeToString(HostPrinterSocket.Printed.toByteArray(), Base64.NO_WRAP));

		// An empty charset fails the print, and the failure comes through the later callback.
		ask("bluetoothPrint", "{\"identify\":\"" + Phone.PrinterAddress + "\",\"charset\":\"\",\"items\":[]}");
		JSONObject bad = later(callback, 5000);
		assertEquals("", bad.getString("status"));
		assertTrue(bad.getString("message").contains("无法识别文本编码"));
	}

	@Test
	public void signInWithQQWeixinAndWeibo() throws Exception {
		assertEquals("success", ask("oauthToken", "{\"from\":\"QQ\",\"scope\":[\"get_user_info\"]}").getString("status"));
		phone.idle(50);
		// The requested scope reaches the sign-in activity as an extra, and the token comes back
		// through the activity result.
		assertEquals("get_user_info", phone.waitingIntent.intent.getStringExtra("scope"));
		phone.result(Activity.RESULT_OK, new Intent().putExtra("access_token", "qq-token").putExtra("openid", "o1"));
		JSONObject qq = later(callback, 2000).getJSONObject("value");
		assertEquals("qq-token", qq.getJSONObject("auth").getString("access_token"));

		ask("oauthToken", "{\"from\":\"Weixin\",\"scope\":[]}");
		phone.idle(50);
		Intent answer = new Intent().setClassName(phone.app, "ae.melvovel.app.UMengWX").putExtra("access_token", "wx-token").putExtra("openid", "o2");
		// The second source answers by starting the app's own activity with the token extras.
		phone.startOwn(answer);
		JSONObject wx = later(callback, 2000).getJSONObject("value").getJSONObject("auth");
		assertEquals("o2", wx.getString("openid"));

		ask("oauthToken", "{\"from\":\"Weibo\",\"scope\":[]}");
		phone.idle(50);
		// A cancelled sign-in fails with isBack set in the value.
		phone.result(Activity.RESULT_CANCELED, null);
		JSONObject weibo = later(callback, 2000);
		assertEquals("", weibo.getString("status"));
		assertTrue(weibo.getJSONObject("value").getBoolean("isBack"));

		ask("oauthToken", "{\"from\":\"Alipay\"}");
		// An unknown source still answers later, with isError true.
		assertTrue(later(callback, 1000).getJSONObject("value").getBoolean("isError"));
	}

	@Test
	public void pushChannelsRegisterAreRememberedAndClicksReachPage() throws Exception {
		// A failed Meizu registration reports no push id: it is an error, not an open channel.
		phone.app.sendBroadcast(new Intent(MzPushMessageReceiver.ACTION).setPackage(phone.app.getPackageName()).putExtra("type", "register"));
		ask("pushReg", "{\"channels\":[\"flyme\"]}");
		// The registration broadcast carries no push id, so that channel's answer has isError set.
		assertTrue(later(callback, 3000).getJSONArray("value").getJSONObject(0).getBoolean("isError"));

		ask("pushReg", "{\"channels\":[\"xiaomi\",\"Huawei\",\"flyme\",\"umeng\",\"other\"]}");
		JSONArray channels = later(callback, 3000).getJSONArray("value");
		// Five names are asked and four answers come back, each with a 32-character id, yet the
		// stored list keeps all five as sent.
		assertEquals(4, channels.length());
		for (int i = 0; i < 4; i++) {
			assertFalse(channels.getJSONObject(i).getBoolean("isError"));
			assertEquals(32, channels.getJSONObject(i).getString("id").length());
		}
		assertEquals("[\"xiaomi\",\"Huawei\",\"flyme\",\"umeng\",\"other\"]", MainDB.KeyValue("__APP__PushChannels"));
		String xiaomiID = Xiaomi.ChannelID();

		// A new phone starts as after a restart, and the stored list must reopen the channel with
		// the same id.
		phone.quit();
		phone = new Phone(false);
		phone.start();
		phone.idle(100);
		assertTrue(Xiaomi.IsOpen());
		assertEquals(xiaomiID, Xiaomi.ChannelID());

		Intent click = new Intent("com.xiaomi.mipush.sdk.PushMessageReceiver").setPackage(phone.app.getPackageName())
				.putExtra("type", "click").putExtra("x_meta", "{\"x_tt\":2,\"x_i\":5}");
		phone.app.sendBroadcast(click);
		// A click reaches the page as NotificationClick with the push data; the test expects x_i
		// stored under EventUserLastID when x_tt is 2 and under EventSystemLastID when it is 1.
		assertNotNull(phone.await("script: AppRequest.NotificationClick({\"PushData\":{\"x_tt\":2,\"x_i\":5}});", 2000));
		assertEquals("5", MainDB.KeyValue("EventUserLastID"));
		PushAgent.getInstance(phone.app).getNotificationClickHandler().handleMessage(phone.app, new UMessage("{\"x_tt\":1,\"x_i\":7}"));
		assertNotNull(phone.await("script: AppRequest.NotificationClick({\"PushData\":{\"x_tt\":1,\"x_i\":7}});", 2000));
		assertEquals("7", MainDB.KeyValue("EventSystemLastID"));
	}

	@Test
	public void locationOnceOrContinuousUntilClosed() throws Exception {
		ask("location", "{\"isOne\":true}");
		// A one-shot request answers once, with the host's fixed position.
		JSONObject one = later(callback, 2000).getJSONObject("value");
		assertEquals("54.3773", one.getString("lng"));
		assertEquals("24.4539", one.getString("lat"));
		assertEquals("GPS定位", one.getString("msg"));
		ask("location", "{\"isOne\":false}");
		int id = callback;
		// A continuous request answers again under the same id, so two later() calls must both
		// succeed.
		later(id, 2000);
		later(id, 3000);
		ask("locationClose", "{}");
		// After close the screen is cleared and 2.5 s pass; no new Call line may appear.
		phone.screen.clear();
		phone.idle(2500);
		assertNull(phone.await("script: AppRequest.Call(", 0));
	}

	@Test
	public void settingsFromThePage() throws Exception {
		ask("setKeyValue", "{\"key\":\"EventChatXiaoquID\",\"value\":\"12\"}");
		assertEquals("12", ask("getKeyValue", "{\"key\":\"EventChatXiaoquID\"}").getString("value"));
		// The unset start color reads back as the default, and a non-empty rgb replaces it.
		assertEquals("ffffff", ask("startBackgroundColor", "{}").getString("value"));
		assertEquals("112233", ask("startBackgroundColor", "{\"rgb\":\"112233\"}").getString("value"));
		JSONObject count = ask("versionStartCount", "{}").getJSONObject("value");
		assertEquals(0, count.getInt("count"));
		assertEquals("1.0.0", count.getString("prevVersion"));
		// Incrementing answers with the new count, here 1 after a count of 0.
		assertEquals(1, ask("incrementVersionStartCount", "{}").getInt("value"));
		ask("setDefaultUserAgent", "{\"value\":\"UA/1\"}");
		// A user agent set by the page becomes the prefix of the full one.
		assertTrue(MainValue.GetUserAgent().startsWith("UA/1 (From/android"));

		ask("setLogToFile", "{\"open\":true}");
		ask("getKeyValue", "{\"key\":\"EventChatXiaoquID\"}");
		// The log file is looked for in the external files directory when there is one, else the
		// internal one.
		File dir = phone.app.getExternalFilesDir(null) != null ? phone.app.getExternalFilesDir(null) : phone.app.getFilesDir();
		String log = new String(Files.readAllBytes(new File(dir, "WebAppLog_BackgroundService.log").toPath()), "UTF-8");
		// Turning file logging on is itself written to the log.
		assertTrue(log.contains("SharedPreferences set LogToFile=1"));
		ask("setLogToFile", "{\"open\":false}");
		ask("setDefaultUserAgent", "{\"value\":\"\"}");

		ask("exit", "{}");
		// exit answers first, then finishes the activity.
		assertTrue(MainActivity.Current().isFinishing());
	}

	@Test
	public void anyBroadcastAndTheAlarmTickTheService() {
		phone.screen.clear();
		// A boot broadcast starts the service, and within 6 s a start with the Alarm action is
		// expected as well.
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(phone.app.getPackageName()));
		assertNotNull(phone.await("service: Intent { cmp=ae.melvovel.app/.BackgroundService }", 1000));
		assertNotNull(phone.await("service: Intent { act=Alarm cmp=ae.melvovel.app/.BackgroundService }", 6000));
	}
}
