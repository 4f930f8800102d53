/*
 * Handles the main activity's WebView events. A failed load reloads the app's init page and puts
 * an error payload in the fragment. Links whose scheme does not start with http are handed to
 * another app, and long presses are swallowed. XXX_shouldInterceptRequest chooses, for each URL, a
 * source for the response: the local cache, bundled assets under /app/init/, or a fresh download
 * streamed through a pipe while it is also stored. Returning null from it leaves the request to
 * the server. MainValue decides which hosts may be cached, and UrlCache holds each stored entry.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.Base;
import ae.melvovel.app.MainActivity;
import ae.melvovel.app.data.Log;
import ae.melvovel.app.data.MainValue;
import ae.melvovel.app.data.UrlCache;
import ae.melvovel.app.tool.Code;
import ae.melvovel.app.tool.Load;
import ae.melvovel.app.tool.Mime;
import ae.melvovel.app.tool.URL;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 重写网页事件响应
 */
public class MainWebView extends WebViewClient implements View.OnLongClickListener {
	public static final String logTag = "MainWebView";
	//AppCache=xxx 指示是否使用缓存
	private static final Pattern CacheExp = Pattern.compile("AppCache=([\\w]+)");
	//AppMime=xxx 指示返回的数据代表的mime类型
	private static final Pattern MimeExp  = Pattern.compile("AppMime=([^&]+)");
	/**
	 * Activity that gets reloads, page-finished events, started intents and asset access.
	 */
	private MainActivity main;
	public MainWebView(MainActivity main){
		this.main = main;
	}
	@Override
	public boolean onLongClick(View v) {
		return true;  //长按事件就此结束
	}
	@Override
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
		String msg = "";
		// Only timeouts and missing files get their own message; every other code uses the generic
		// one.
		switch (errorCode) {
		case WebViewClient.ERROR_TIMEOUT:
			msg = "请求超时";
			break;
		case WebViewClient.ERROR_FILE_NOT_FOUND:
			msg = "访问的页面不存在";
			break;
		default:
			msg = "打开页面失败";
		}
		JSONObject json = new JSONObject();
		Code.JSONSet(json,"message",msg);
		Code.JSONSet(json, "url", failingUrl);
		Log.e(logTag,msg+":"+description+"[url:"+failingUrl+"]");
		// The error JSON goes after #, so the init page is reloaded and can read message and url
		// from its fragment.
		main.loadUrl(Base.GetAppInitUrl()+"#error="+URL.encode(json.toString()));
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		main.onPageFinished();
	}
	@Override
	public boolean shouldOverrideUrlLoading (final WebView view, final String url){
		// Any scheme starting with http, which covers https, stays in the WebView by returning
		// false.
		if (url.startsWith("http")) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		PackageManager packageManager = main.getPackageManager();
		List<ResolveInfo> applist = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		// Other schemes open only when some activity resolves the intent. True is returned either
		// way, so the WebView never tries to load them itself.
		if (applist.size() > 0) {
			main.startActivity(intent);
		}
		return true;
	}
	/**
	 * Builds a response from the cache, from assets or from a piped download, or returns null for
	 * a normal load. The labelled block lets a cache or asset hit jump straight to the end.
	 */
	public WebResourceResponse XXX_shouldInterceptRequest(WebView view,String url){
		if (url == null) { return null; }
		WebResourceResponse web = null;
		Matcher match = URL.UrlExp.matcher(url);
		outFor:if (match.find()) {
			String host  = match.group(2);
			String path  = match.group(3);
			String query = match.group(4);
			String hash  = match.group(5);
			// Start of the hash group, used to cut the fragment off the URL before it becomes the
			// cache key.
			int idx = match.start(5);
			String ext = "";
			if (!MainValue.AllowCacheHost(host)){
				Log.d(logTag,"shouldInterceptRequest Not AllowCacheHost:"+url);
			} else {
				match = URL.PathExp.matcher(path);
				if (match.find()) {
					// Group 3 of PathExp is the extension, lower-cased so that .PNG and .png match
					// alike.
					if (match.group(3) != null) {
						ext = match.group(3).toLowerCase(Locale.ENGLISH);
					}
				}
				String cacheSet = "OFF";
				UrlCache cachenow = null;
				// An explicit AppCache value in the query overrides the extension rule. Any value
				// other than ON or UPDATE, such as OFF, leaves web null, so the server is used.
				match = CacheExp.matcher(query);
				if (match.find()) {
					cacheSet = match.group(1);
					if (hash.length() > 0) {
						url = url.substring(0,idx);
					}
					if (cacheSet.equals("ON") || cacheSet.equals("UPDATE")) {
						//去掉后，给本地调试信息
						url = url.replaceAll(match.group(),"AppCache=Load");
					}
				} else {
					//使用默认系统判断
					if (",png,jpg,webp,js,css,html,gif,ico,xml,svg,eot,woff,ttf,mp3,ogg,mp4,flv,f4v,zip,".indexOf(","+ext+",") > -1) {
						cacheSet = "ON";
					}
				}
				if (cacheSet.equals("ON")) {
					//使用Cache
					cachenow = new UrlCache(main,url);
					if (cachenow.available()) {
						try {
							web = new WebResourceResponse(cachenow.getMime(), "utf-8", cachenow.loadCache());
							Log.v(logTag, "shouldInterceptRequest cache:" + cachenow.getCachePath() + ":" + url + ":" + cachenow.getMime());
						} catch (FileNotFoundException e) {
							Log.e(logTag, "shouldInterceptRequest cache fail:" + cachenow.getCachePath() + ":" + url + ":" + cachenow.getMime(), e);
						}
					} else {
						Log.v(logTag, "shouldInterceptRequest cache not available:" + cachenow.getCachePath() + ":" + url + ":" + cachenow.getMime() + ":AppLM:" + MainValue.LastModified() + " LM:" + cachenow.getLastmodified());
					}
					//从app/init/取资源
					if (web == null && path.startsWith("/app/init/")) {
						String assetPath = path.replaceFirst("/app/init/","");
						AssetManager manager = main.getAssets();
						try {
							InputStream in = manager.open(assetPath);
							String mime = Mime.getMime(ext);
							web = new WebResourceResponse(mime, "utf-8", in);
							Log.v(logTag, "shouldInterceptRequest assets:" + assetPath + ":" + url + " " + mime);
						} catch (Exception e) {
							Log.e(logTag,"shouldInterceptRequest assets fail:"+assetPath+":"+url,e);
						}
					}
					if (web != null) {
						break outFor;
					}
					// Neither the cache nor the assets had it, so it falls through to the update
					// branch to fetch and store it.
					cacheSet = "UPDATE";
				}
				if (cacheSet.equals("UPDATE")) {
					if (cachenow == null) {
						cachenow = new UrlCache(main,url);
					}
					// The mime comes from AppMime first. A known short name maps to its type. A
					// Mime.data result means the name was not known, so the raw value is kept only
					// if it is a valid mime string. The extension is tried after that.
					String mime = "";
					match = MimeExp.matcher(query);
					if (match.find()) {
						Mime m = Mime.get(match.group(1));
						mime = m.getMime();
						if (m == Mime.data) {
							mime = match.group(1);
							if (!Mime.isMime(mime)) {
								mime = "";
							}
						}
					}
					if (mime.equals("")) {
						Mime m = Mime.get(ext);
						if (m != Mime.data) {
							mime = m.getMime();
						}
					}
					final UrlCache loadCache = cachenow;
					// The response body is the reading end of this pipe. A background thread fills
					// the writing end, and closing it ends the reader's stream.
					final PipedOutputStream out = new PipedOutputStream();
					PipedInputStream in = null;
					try {
						in = new PipedInputStream(out);
					} catch (Exception e){	}
					boolean read = true;
					// With no mime known yet, the connection is opened here on the calling thread
					// so that the response mime is known before the response object is built. Only
					// the body transfer moves to a thread.
					if (mime.equals("")) {
						Log.w(logTag,"shouldInterceptRequest update cache先获取连接:"+cachenow.getCachePath()+":"+url+":"+mime);
						Load load = null;
						try {
							load = new Load(url);
							load.getInputStream();
							final Load loadFinal = load;
							// Whether to store the body is decided from the response before any
							// bytes are read.
							final boolean canCache = loadCache.checkLoad(load);
							mime = loadCache.privateMime(load.getResponseMime());
							final String mimeFinal = mime;
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										byte[] res = loadFinal.getBytes();
										if (canCache) {
											loadCache.update(res,mimeFinal);
										}
										// The whole body is read into memory before anything is
										// written to the pipe.
										out.write(res);
									} catch (Exception e) {
										Log.e(logTag,"shouldInterceptRequest update cache load fail:"+loadCache.getCachePath()+":"+loadCache.getUrl()+":"+loadCache.getMime()+" "+e.getMessage());
									}
									try {
										// The pipe is closed even after a failure, so the reader
										// sees end of stream instead of waiting.
										out.close();
									}catch(Exception e){	}
									loadFinal.close();
								}
							}).start();
						} catch (Exception e) {
							if (load != null) {
								load.close();
							}
							Log.e(logTag,"shouldInterceptRequest update cache先获取连接 fail:"+loadCache.getCachePath()+":"+loadCache.getUrl()+":"+loadCache.getMime()+" "+e.getMessage());
							// No response is built, so web stays null and the server is used.
							read = false;
						}
					} else {
						Log.d(logTag,"shouldInterceptRequest update cache纯后台:"+cachenow.getCachePath()+":"+url+":"+mime);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// UrlCache is handed the pipe's writing end to fill.
									loadCache.update(out);
								} catch (Exception e) {
									Log.e(logTag,"shouldInterceptRequest update cache纯后台 fail:"+loadCache.getCachePath()+":"+loadCache.getUrl()+":"+loadCache.getMime()+" "+e.getMessage());
								}
								try {
									out.close();
								} catch(Exception e){	}
							}
						}).start();
					}
					if (read) {
						web = new WebResourceResponse(mime, "utf-8", in);
					}
				}
			}
		}
		if (web == null) {
			Log.d(logTag,"shouldInterceptRequest Load Server:"+url);
		}
		return web;
	}
}
