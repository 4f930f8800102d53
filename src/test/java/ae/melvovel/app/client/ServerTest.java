/*
 * Runs the app under Robolectric, with the WebView and Bluetooth printer socket shadowed, against
 * an AppServer on two freshly picked local ports whose data folder is a per-test temporary folder.
 * The page side is played by ask, which hands JSON action messages to phone.prompt, and the server
 * side by server.send and server.dropAll. start() brings up the server and then the phone, sets
 * the base URL and loads the init page. quit() clears the socket URL while the phone still runs,
 * then stops the phone and the server. Results are read from server.log through serverSaw and
 * opens, from phone.await and from MainDB keys, and socket tests call connect() first.
 */
package ae.melvovel.app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.Base;
import ae.melvovel.app.MainActivity;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.tool.Load;
import ae.melvovel.host.AppServer;
import ae.melvovel.host.HostPrinterSocket;
import ae.melvovel.host.HostWebView;
import ae.melvovel.host.Phone;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostPrinterSocket.class, HostPrinterSocket.Device.class})
public class ServerTest {
	// This folder is the server's data folder, so each test starts with no crash.log, sounds or
	// appupdate.json.
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Phone phone = new Phone(false);
	private AppServer server;
	private int httpPort, wsPort;

	// Binding port 0 lets the OS pick a free port, and the socket is closed on return so that
	// AppServer can bind that number.
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void start() throws Exception {
		httpPort = freePort();
		wsPort = freePort();
		server = new AppServer(httpPort, wsPort, folder.getRoot());
		server.start();
		phone.start();
		Base.SetBaseUrl("http://127.0.0.1:" + httpPort);
		// The page comes from the app's server, as it does at a start with this base URL.
		phone.main.get().loadUrl(Base.GetAppInitUrl());
		phone.idle(50);
	}

	@After
	public void quit() throws Exception {
		// This is sent before phone.quit and server.stop, in that order, so the prompt still
		// reaches a running phone.
		ask("setSocketUrl", 0, "{\"url\":\"\"}");
		phone.quit();
		server.stop();
	}

	// The callback is quoted and args is not, so args must already be JSON text:
	// ask("socketAvailable", 3, "{}") sends {"action":"socketAvailable","callback":"3","args":{}}.
	// Callers parse the reply as JSON with a "value".
	private String ask(String action, int callback, String args) {
		return phone.prompt("{\"action\":\"" + action + "\",\"callback\":\"" + callback + "\",\"args\":" + args + "}");
	}

	/** Waits, as time passes on the phone, until the server has printed a line that contains the text. */
	private String serverSaw(String text, long ms) {
		// The do-while scans the log at least once, so serverSaw(text, 0) is one scan plus one 20
		// ms idle. The list is locked while it is iterated because server threads add to it. The
		// first matching line is returned, or null once ms has passed.
		long end = System.currentTimeMillis() + ms;
		do {
			synchronized (server.log) {
				for (String line : server.log) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			phone.idle(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	// Each "ws open" line is one accepted WebSocket connection, so reconnects raise the count.
	private int opens() {
		int n = 0;
		synchronized (server.log) {
			for (String line : server.log) {
				n += line.startsWith("ws open") ? 1 : 0;
			}
		}
		return n;
	}

	private void connect() {
		// The UserData value is JSON inside a JSON string, which is why the escapes are doubled.
		// Its RequestID r1 and Token tok come back in the LoginIn frame as requestid=r1;
		// login_token=tok, and the server answers success only for a non-empty token.
		ask("setKeyValue", 1, "{\"key\":\"UserData\",\"value\":\"{\\\"RequestID\\\":\\\"r1\\\",\\\"Token\\\":\\\"tok\\\"}\"}");
		ask("setSocketUrl", 2, "{\"url\":\"ws://127.0.0.1:" + wsPort + "\"}");
		// The app's frame 5 asks for user messages after id 0, and the server answers with every
		// stored UserMessage item whose id is above that number.
		assertNotNull(serverSaw("LoginIn android requestid=r1; login_token=tok", 10000));
		assertNotNull(serverSaw("ws <- 5:ReadUserMessage 0", 5000));
	}

	@Test
	public void socketEventsCommandsAndRequests() throws Exception {
		// No app is connected yet, so this frame reaches nobody. The item is still kept under
		// SystemMessage ("ReadSystemMessage".substring(4)) and reaches the app through a read
		// after connect().
		server.send("SystemMessage [{\"id\":7}]");
		connect();
		assertNotNull(phone.await("script: AppRequest.Event({\"id\":7});", 3000));
		ask("eventReceive", 3, "{\"data\":{\"id\":7}}");
		assertTrue(new JSONObject(ask("socketAvailable", 3, "{}")).getBoolean("value"));
		server.send("UserMessage [{\"id\":11,\"type\":\"chat:1\",\"tips\":\"Ali\",\"message\":\"hi\"}]");
		assertNotNull(phone.await("script: AppRequest.Event({\"id\":11", 3000));
		ask("eventReceive", 4, "{\"data\":{\"id\":11}}");
		// This gives the phone time to write the stored ids before MainDB is checked.
		phone.idle(300);
		assertEquals("11", MainDB.KeyValue("EventUserLastID"));
		assertEquals("", MainDB.KeyValue("EventDataIndex"));

		server.send("ClientCmd reload");
		assertNotNull(phone.await("script: AppRequest.SocketClientCmd(\"reload\");", 3000));
		// AppCmd has the app run getKeyValue itself, and its answer frame, which holds the stored
		// 11, is then looked for in the server's log.
		server.send("AppCmd {\"cmd\":\"getKeyValue\",\"args\":{\"key\":\"EventUserLastID\"}}");
		assertNotNull(serverSaw("\"action\":\"getKeyValue\"", 3000).contains("\"value\":\"11\""));
		server.send("AppCmd {\"cmd\":\"execEventMessage\",\"args\":{\"type\":\"System\",\"data\":\"[{\\\"id\\\":3}]\"}}");
		assertNotNull(phone.await("script: AppRequest.Event({\"id\":3});", 3000));
		ask("eventReceive", 5, "{\"data\":{\"id\":3}}");
		// The server answers a command it does not know, such as Echo, with its argument text
		// unchanged, so "ping" comes back as callback 6's value.
		ask("socketCmd", 6, "{\"cmd\":\"Echo\",\"data\":\"ping\"}");
		assertNotNull(phone.await("\"callback\":\"6\",\"status\":\"success\",\"message\":\"\",\"value\":\"ping\"", 3000));

		// With the activity paused, the chat is expected as a notice read as "<tips> / <message>",
		// with one event held in EventDataIndex. The ClientCmd and the held event are expected on
		// the page only after resume.
		phone.main.pause();
		phone.idle(100);
		server.send("ChatMessage [{\"id\":21,\"type\":\"chat:2\",\"tips\":\"Bo\",\"message\":\"away\"}]");
		server.send("ClientCmd later");
		assertNotNull(phone.await(": Bo / away", 5000));
		assertEquals("[1]", MainDB.KeyValue("EventDataIndex"));
		phone.main.resume();
		assertNotNull(phone.await("script: AppRequest.Event({\"id\":21", 2000));
		assertNotNull(phone.await("script: AppRequest.SocketClientCmd(\"later\");", 2000));
		assertEquals("21", MainDB.KeyValue("EventChatLastID"));
	}

	@Test
	public void batchesArrivingTogetherWhileAwayAreAllStored() throws Exception {
		connect();
		phone.main.pause();
		phone.idle(100);
		StringBuilder users = new StringBuilder(), chats = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			// Items 100..109 are chat:5 and items 200..209 are chat:6, each joined with a comma
			// except the first.
			users.append(i > 0 ? "," : "").append("{\"id\":").append(100 + i).append(",\"type\":\"chat:5\"}");
			chats.append(i > 0 ? "," : "").append("{\"id\":").append(200 + i).append(",\"type\":\"chat:6\"}");
		}
		server.send("UserMessage [" + users + "]");
		server.send("ChatMessage [" + chats + "]");
		long end = System.currentTimeMillis() + 10000;
		// The two last ids joined read "109209" only once user item 109 and chat item 209 are both
		// stored. The loop gives up after 10 s, and the count check below then fails.
		while (!(MainDB.KeyValue("EventUserLastID") + MainDB.KeyValue("EventChatLastID")).equals("109209") && System.currentTimeMillis() < end) {
			phone.idle(20);
		}
		assertEquals(20, new JSONArray(MainDB.KeyValue("EventDataIndex")).length());
		// One notice for each type, shown once the notice queue has settled.
		assertNotNull(phone.await("notification 2:", 3000));
	}

	@Test
	public void eventsWhileClosedReachThePageOnceItHasLoaded() throws Exception {
		connect();
		// Leaving with back closes the activity, so the message must arrive as a notice. Its event
		// reaches the page only after open() loads the page again.
		phone.back();
		assertNull(MainActivity.Current());
		server.send("UserMessage [{\"id\":31,\"type\":\"chat:3\",\"tips\":\"Cy\",\"message\":\"closed\"}]");
		assertNotNull(phone.await(": Cy / closed", 5000));
		phone.open();
		assertNotNull(phone.await("script: AppRequest.Event({\"id\":31", 2000));

		phone.back();
		server.send("UserMessage [{\"id\":32,\"type\":\"chat:4\",\"tips\":\"Di\",\"message\":\"tap\"}]");
		String notice = phone.await(": Di / tap", 5000);
		// The notice line starts with the 13-character "notification " and its id runs up to the
		// first ':', so for "notification 4: Di / tap" the id tapped is 4.
		phone.tap(Integer.parseInt(notice.substring(13, notice.indexOf(':'))));
		assertNotNull(phone.await("script: AppRequest.NotificationClick({\"id\":32,", 2000));
	}

	@Test
	public void droppedConnectionIsRetriedAtOnceWhenTheLastDropIsOld() throws Exception {
		connect();
		// Close code 1006 ends the connection without a closing handshake, and the first reconnect
		// is expected within 5 s as a second "ws open".
		server.dropAll();
		assertNotNull(serverSaw("LoginIn", 0));
		long end = System.currentTimeMillis() + 5000;
		while (opens() < 2 && System.currentTimeMillis() < end) {
			phone.idle(20);
		}
		assertEquals(2, opens());
		phone.idle(500);
		// The first drop was four minutes ago.
		Field websocket = BackgroundService.class.getDeclaredField("websocket");
		// The service's websocket and its list of close times are private, so they are reached
		// through reflection. Only the first entry is moved back, by 240000 ms = 4 × 60 × 1000.
		websocket.setAccessible(true);
		Field closeTimes = BackgroundServiceWebSocket.class.getDeclaredField("closeTimes");
		closeTimes.setAccessible(true);
		@SuppressWarnings("unchecked")
		ArrayList<Long> times = (ArrayList<Long>) closeTimes.get(websocket.get(phone.service.get()));
		times.set(0, times.get(0) - 240000);
		// This second drop must bring a third open within 5 s.
		server.dropAll();
		end = System.currentTimeMillis() + 5000;
		while (opens() < 3 && System.currentTimeMillis() < end) {
			phone.idle(20);
		}
		assertEquals(3, opens());
	}

	@Test
	public void aGetRepeatedAfterCloseSendsItsParametersOnce() throws Exception {
		// One Load serves two gets with a close between them. The server's log must hold the query
		// with action=check once, not with the parameter appended twice.
		Load load = new Load(Base.GetBaseUrl() + "/api/appupdate");
		load.putParam("action", "check");
		load.get();
		load.close();
		load.get();
		load.close();
		assertNotNull(serverSaw("http GET /api/appupdate?action=check", 0));
		assertNull(serverSaw("action=check&action=check", 0));
	}

	@Test
	public void crashIsStoredSentAndShown() throws Exception {
		// Nothing catches this exception on the "worker" thread. The test then expects the crash
		// to be posted to /api/appcrash, appended to crash.log with its thread name, shown as a
		// toast and stored as CrashData1 with isSend true.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		crash.start();
		assertNotNull(serverSaw("crash: {", 10000).contains("boom"));
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "crash.log").toPath()), "UTF-8").contains("\"thread\":\"worker\""));
		assertNotNull(phone.await("toast: 哦吼~Melvovel崩溃了", 3000));
		assertEquals("[1]", MainDB.KeyValue("CrashDataIndex"));
		assertTrue(new JSONObject(MainDB.KeyValue("CrashData1")).getBoolean("isSend"));
		// This waits up to 10 s for the thread to end before the test returns.
		crash.join(10000);
	}

	@Test
	public void unknownSoundIsDownloadedThenPlayed() throws Exception {
		RequestTest.noNoticesLately();
		// The server serves pushplaysound/<type>.mp3 at /api/pushplaysound, so copying the
		// dingding raw resource there as 999.mp3 gives sound 999 something to download.
		File sounds = new File(folder.getRoot(), "pushplaysound");
		sounds.mkdirs();
		try (InputStream in = phone.app.getResources().openRawResource(ae.melvovel.app.R.raw.dingding)) {
			Files.write(new File(sounds, "999.mp3").toPath(), in.readAllBytes());
		}
		ask("playSounds", 1, "{\"sounds\":[301,999]}");
		assertNotNull(phone.await("\"callback\":\"1\",\"status\":\"success\",\"message\":\"\",\"value\":{\"isCancel\":false", 5000));
		assertTrue(new File(phone.app.getCacheDir(), "playsounds/999.mp3").exists());
		// There is no 998.mp3 on the server, so that download gets a 404 and the callback is
		// expected to report isCancel true.
		ask("playSounds", 2, "{\"sounds\":[998]}");
		assertNotNull(phone.await("\"isCancel\":true,\"message\":\"998声音资源下载失败", 5000));
	}

	@Test
	public void updateIsCheckedDownloadedNoticedInstalledAndCancelled() throws Exception {
		// With no appupdate.json the server's value is an empty object, which this first check
		// reports as already up to date.
		phone.idle(500);
		ask("autoUpdateCheck", 1, "{}");
		assertNotNull(phone.await("toast: 当前已是最新版本", 5000));

		// The apk is four bytes, the zip header 'P','K',3,4, and appupdate.json points at it under
		// /files/, which the server serves from its folder. The length 4 checked below shows that
		// the whole file was downloaded.
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[] {'P', 'K', 3, 4});
		Files.write(new File(folder.getRoot(), "appupdate.json").toPath(),
				("{\"version\":\"2.0.0\",\"url\":\"http://127.0.0.1:" + httpPort + "/files/app.apk\"}").getBytes("UTF-8"));
		ask("autoUpdateCheck", 2, "{}");
		assertNotNull(phone.await(": Melvovel有新版本 / 新版本2.0.0已下载，点击安装", 5000));
		File apk = new File(phone.app.getExternalCacheDir(), "AppUpdate_2.0.0.apk");
		assertEquals(4, apk.length());
		// Install is checked through the VIEW intent with the package-archive type, and cancel is
		// expected to delete the downloaded apk.
		ask("autoUpdateInstall", 3, "{}");
		assertNotNull(phone.await("activity: Intent { act=android.intent.action.VIEW dat=file:", 2000).contains("typ=application/vnd.android.package-archive"));
		ask("autoUpdateCancel", 4, "{}");
		phone.idle(100);
		assertFalse(apk.exists());
	}
}
