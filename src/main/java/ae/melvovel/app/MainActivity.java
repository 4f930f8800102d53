package ae.melvovel.app;

import ae.melvovel.app.client.BackgroundServiceClient;
import ae.melvovel.app.client.FileChooserCallback;
import ae.melvovel.app.client.MainWebChrome;
import ae.melvovel.app.client.MainWebView;
import ae.melvovel.app.data.MainDB;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.tool.Code;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: shows the web app in its WebView and keeps the background service told while
 * the app is in front.
 */
public class MainActivity extends Activity {

	private static final String LogTag = "MainActivity";
	private static final int Request_FileChooser = 0x35B1001;

	private static MainActivity Current;
	public static MainActivity Current(){
		return Current;
	}

	private WebView webView;
	/**
	 * Scripts wait here while a page loads (a script run before the page is in is lost); null once
	 * it has finished.
	 */
	private ArrayList<String> scripts;
	private BackgroundServiceClient client;
	private FileChooserCallback fileChooserCall;
	private Handler handler = new Handler();
	private boolean isFront = false;

	/**
	 * The service counts the app as running for 13 s after an appRun, so it is told every 5 s.
	 */
	private Runnable interval = new Runnable(){
		public void run(){
			if(!isFront) return;
			client.onReady(new BackgroundServiceClient.ReadyCall(){
				public void run(BackgroundServiceClient BGClient){
					BGClient.API_appRun();
					BGClient.API_interval();
				}
			});
			handler.postDelayed(this, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Current = this;
		MainValue.Init(true, LogTag, this);
		setContentView(R.layout.main);
		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(MainValue.GetUserAgent());
		webView.setBackgroundColor(Code.ParseColor(MainValue.StartBackgroundColor()));
		MainWebView view = new MainWebView(this);
		webView.setWebViewClient(view);
		webView.setOnLongClickListener(view);
		webView.setWebChromeClient(new MainWebChrome(this));
		loadUrl(Base.GetAppInitUrl());
		BackgroundService.AutoRun(this);
		client = new BackgroundServiceClient(this);
		Intent intent = getIntent();
		if("NotificationClick".equals(intent.getStringExtra("action"))){
			onNotification(intent.getStringExtra("json"));
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		isFront = true;
		sendStored("EventData");
		sendStored("SocketClientCmd");
		handler.removeCallbacks(interval);
		interval.run();
	}

	@Override
	protected void onPause(){
		isFront = false;
		handler.removeCallbacks(interval);
		client.API_appStop();
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		client.destroy();
		MainValue.Shutdown(LogTag);
		Current = null;
		super.onDestroy();
	}

	/**
	 * Hands the page, oldest first, what the service stored while the app was away, and deletes it.
	 */
	private void sendStored(String name){
		JSONArray index;
		// The service adds to the index from other threads under the same lock.
		synchronized(MainDB.class){
			index = Code.ParseJSONArray(MainDB.KeyValue(name + "Index"));
			MainDB.KeyValue(name + "Index", "");
		}
		for(int i = 0; i < index.length(); i++){
			String key = name + Code.JSONString(index, i);
			String item = MainDB.KeyValue(key);
			MainDB.KeyValue(key, "");
			if(name.equals("EventData")) runScript("AppRequest.Event(" + item + ");");
			else runScript("AppRequest.SocketClientCmd(" + JSONObject.quote(item) + ");");
		}
	}

	public BackgroundServiceClient Client(){
		return client;
	}

	public void runScript(final String js){
		runOnUiThread(new Runnable(){
			public void run(){
				if(scripts != null) scripts.add(js);
				else webView.evaluateJavascript(js, null);
			}
		});
	}

	public void loadUrl(String url){
		if(scripts == null) scripts = new ArrayList<String>();
		webView.loadUrl(url);
	}

	/**
	 * Runs, oldest first, the scripts that waited for the page.
	 */
	public void onPageFinished(){
		if(scripts == null) return;
		ArrayList<String> list = scripts;
		scripts = null;
		for(String js : list){
			webView.evaluateJavascript(js, null);
		}
	}

	public void onNotification(String json){
		runScript("AppRequest.NotificationClick(" + json + ");");
	}

	public void viewFileChooser(String title, String acceptType, FileChooserCallback call){
		fileChooserCall = call;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(acceptType == null || acceptType.equals("") ? "*/*" : acceptType);
		startActivityForResult(Intent.createChooser(intent, title), Request_FileChooser);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == Request_FileChooser && fileChooserCall != null){
			Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
			FileChooserCallback call = fileChooserCall;
			fileChooserCall = null;
			call.fileChooserCallback(uri == null, uri);
		}
	}
}
