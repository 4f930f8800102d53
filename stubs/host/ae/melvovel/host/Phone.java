/*
 * The phone host (stubs/, not the app): under Robolectric it plays the system's part for the real
 * app. It gives the phone Wi-Fi, Bluetooth on with one bonded printer and one more printer that
 * discovery finds, a GPS location that the user can move, a dialer and a mail app, and a duration
 * for every sound; creates BackgroundService and hands its onBind binder to those who bind it; runs
 * the services and this app's activities that the app starts, and destroys those that finish;
 * fires the service's repeating alarm; lets time pass on the main looper; lets the user go home,
 * press back, open the app and tap a notification; and keeps what the screen shows: every URL and
 * script of the WebView, every notification, toast, sound, vibration and started intent.
 */
package ae.melvovel.host;

import static org.robolectric.Shadows.shadowOf;

import ae.melvovel.app.BackgroundService;
import ae.melvovel.app.MainActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
	public static final String PrinterAddress = "00:11:22:33:44:55";
	public static final String FoundPrinterAddress = "00:11:22:33:44:66";

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> screen = Collections.synchronizedList(new ArrayList<String>());
	public ServiceController<BackgroundService> service;
	public ActivityController<MainActivity> main;
	public ShadowActivity.IntentForResult waitingIntent;
	public Activity waiting;
	private final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final ArrayList<Notification> notices = new ArrayList<>();
	private final boolean echo;
	private int shownUrls = 0, toasts = 0, startId = 0, printed = 0, played = 0;
	private long lastAlarm = 0;
	private boolean discovering = false;

	public Phone(boolean echo) {
		this.echo = echo;
		HostWebView.Shown.clear();
		HostPrinterSocket.Printed.reset();
		HostPrinterSocket.Known.clear();
		HostPrinterSocket.Known.add(PrinterAddress);
		HostSound.Played.clear();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PrinterAddress);
		shadowOf(printer).setName("Printer");
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
		HashSet<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(printer);
		shadowOf(adapter).setBondedDevices(bonded);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(24.4539, 54.3773));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		HostSound.nameRawResources(app);
		otherApp("tel", new ComponentName("com.android.dialer", "com.android.dialer.Dialer"));
		otherApp("mailto", new ComponentName("com.android.email", "com.android.email.Compose"));
	}

	private void otherApp(String scheme, ComponentName activity) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/** The launcher starts the app; the system creates its service when the app starts it. */
	public MainActivity start(Intent launch) {
		if (service == null) {
			service = Robolectric.buildService(BackgroundService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
					service.get().onBind(new Intent()));
		}
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activities.add(main);
		idle(50);
		return main.get();
	}

	public MainActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(app, MainActivity.class);
		return start(launch);
	}

	/** The user goes to the launcher: the app's activities are paused and stopped. */
	public void home() {
		for (ActivityController<? extends Activity> c : activities) {
			if (ReflectionHelpers.<Boolean>getField(c.get(), "mResumed")) {
				c.pause().stop();
			}
		}
		idle(50);
	}

	/** The user presses back: the top activity finishes, and the host destroys it. */
	public void back() {
		if (!activities.isEmpty()) {
			activities.get(activities.size() - 1).get().finish();
		}
		idle(50);
	}

	/** The user taps the launcher icon: a stopped MainActivity comes back, else the app starts anew. */
	public void open() {
		if (main == null || !activities.contains(main)) {
			start();
		} else if (ReflectionHelpers.<Boolean>getField(main.get(), "mStopped")) {
			main.restart().resume();
			idle(50);
		}
	}

	/** The user taps shown notification number n (from 1), as the status bar does. */
	public void tap(int n) throws Exception {
		Notification notice = n > 0 && n <= notices.size() ? notices.get(n - 1) : null;
		if (notice == null || !shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().contains(notice)) {
			show("notification " + n + " is not shown");
			return;
		}
		notice.contentIntent.send();
		idle(50);
	}

	/** The phone moves: the location listeners get the new GPS fix. */
	public void gps(double lat, double lng) {
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
		idle(50);
	}

	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The app's log files, each name, then its lines. */
	public void files() throws Exception {
		File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
		File[] logs = dir.listFiles((d, name) -> name.startsWith("WebAppLog_") && name.endsWith(".log"));
		for (File log : logs == null ? new File[0] : logs) {
			show("file: " + log.getName());
			for (String line : Files.readAllLines(log.toPath())) {
				show(line);
			}
		}
	}

	/** The user leaves the app (pause, stop, destroy); the phone then stops its service. */
	public void quit() {
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (!c.get().isDestroyed()) {
				c.close();
			}
		}
		activities.clear();
		idle(50);
		if (service != null) {
			service.destroy();
			service = null;
		}
		// The process ends: the next app's crash handler must not hand on to this one's.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	public WebView webView() {
		return (WebView) main.get().findViewById(ae.melvovel.app.R.id.webView);
	}

	/** The page asks through prompt(); the answer that the app confirms is returned. */
	public String prompt(String json) {
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
			}
		});
		boolean handled = shadowOf(webView()).getWebChromeClient().onJsPrompt(webView(), webView().getUrl(), json, "", result);
		show("prompt: " + json);
		String answer = handled ? result.getStringResult() : null;
		show("answer: " + answer);
		return answer;
	}

	/** Time passes: the main looper's clock moves on with real time, and the system does its part. */
	public void idle(long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		do {
			system();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (SystemClock.uptimeMillis() < end);
		system();
	}

	/** Waits, as time passes, until the screen shows a line that contains the text. */
	public String await(String text, long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		while (true) {
			synchronized (screen) {
				for (String line : screen) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			if (SystemClock.uptimeMillis() > end) {
				return null;
			}
			idle(20);
		}
	}

	/** Answers the activity that waits for a result. */
	public void result(int resultCode, Intent data) {
		if (waiting != null) {
			Activity activity = waiting;
			waiting = null;
			shadowOf(activity).receiveResult(waitingIntent.intent, resultCode, data);
			idle(50);
		}
	}

	public void show(String line) {
		screen.add(line);
		if (echo) {
			System.out.println(line);
		}
	}

	private void system() {
		while (shownUrls < HostWebView.Shown.size()) {
			show(HostWebView.Shown.get(shownUrls++));
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			show("service: " + intent);
			if (service != null && intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(BackgroundService.class.getName())) {
				service.withIntent(intent).startCommand(0, ++startId);
			}
		}
		ShadowActivity.IntentForResult forResult;
		while (main != null && (forResult = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
			if (forResult.requestCode >= 0) {
				show("activity for result: " + forResult.intent);
				waiting = activities.get(activities.size() - 1).get();
				waitingIntent = forResult;
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				activities.remove(c);
				show("activity finished: " + c.get().getClass().getName());
				c.close();
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			show("activity: " + intent);
			startOwn(intent);
		}
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && alarm.interval > 0 && now - lastAlarm >= alarm.interval) {
				lastAlarm = now;
				try {
					alarm.operation.send();
				} catch (Exception e) {
				}
			}
		}
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			if (!notices.contains(n)) {
				notices.add(n);
				show("notification " + notices.size() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isDiscovering() && !discovering) {
			BluetoothDevice found = ShadowBluetoothDevice.newInstance(FoundPrinterAddress);
			shadowOf(found).setName("Printer 2");
			shadowOf(found).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
			HostPrinterSocket.Known.add(FoundPrinterAddress);
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		discovering = adapter.isDiscovering();
		while (played < HostSound.Played.size()) {
			show(HostSound.Played.get(played++));
		}
		synchronized (HostPrinterSocket.Printed) {
			byte[] bytes = HostPrinterSocket.Printed.toByteArray();
			if (bytes.length > printed) {
				StringBuilder hex = new StringBuilder("printer: ");
				for (; printed < bytes.length; printed++) {
					hex.append(String.format("%02x", bytes[printed]));
				}
				show(hex.toString());
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			show("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Another app or the system starts one of this app's activities. */
	@SuppressWarnings("unchecked")
	public void startOwn(Intent intent) {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (cls == MainActivity.class && MainActivity.Current() != null) {
				return;
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			if (cls == MainActivity.class) {
				main = (ActivityController<MainActivity>) c;
			}
			activities.add(c);
		} catch (ClassNotFoundException e) {
			show("no activity: " + intent);
		}
	}
}
