/*
 * Links the app's WebView pages to native code. JSON sent through window.prompt from a page under
 * Base.GetBaseUrl() runs as a Request. Result.call answers the prompt at most once, and
 * Result.callback pushes data to the page through AppRequest.Call. File inputs are routed to
 * MainActivity's file chooser, and the WebView's pending callback is kept in fields until
 * fileChooserCallback delivers the picked Uri.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.Base;
import ae.melvovel.app.MainActivity;
import ae.melvovel.app.tool.Ref;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要WEB渲染支持客户端
 */
public class MainWebChrome extends WebChromeClient implements FileChooserCallback {

	/**
	 * 主要Activity
	 */
	private MainActivity main;

	/**
	 * 构造函数
	 * @param main 主要Activity
	 */
	public MainWebChrome(MainActivity main){
		this.main = main;
	}

	/**
	 * 处理JS prompt发起的JSON请求；只接受本应用页面(Base.GetBaseUrl())发起的请求
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		// The "/" after the base URL means a URL that only shares the base as a string prefix,
		// such as the base followed by ".other.host/", is rejected. Rejected prompts return false,
		// so WebView shows its normal prompt dialog.
		if (url == null || !url.startsWith(Base.GetBaseUrl() + "/") || !message.startsWith("{") || !message.endsWith("}")){
			return false;
		}
		JSONObject json = null;
		try{
			json = new JSONObject(message);
		}catch(JSONException e){}

		if (json == null){
			return false;
		}
		new Request(main, json, new Request.Result() {
			JsPromptResult prompt = result;
			@Override
			public void callback(JSONObject data) {
				main.runScript("AppRequest.Call(" + data.toString() + ");");
			}
			@Override
			public void call(JSONObject data, boolean isClose){
				// prompt is cleared after confirming, so later call() invocations cannot confirm
				// the same JsPromptResult twice.
				if (prompt != null){
					prompt.confirm(data.toString());
					prompt = null;
				}
			}
		}).exec();
		// Returning true tells WebView that the prompt will be answered through result, and the
		// page's prompt call blocks until it is confirmed.
		return true;
	}


	//-----------------文件选择------------------------------
	/**
	 * 文件选择回调
	 */
	private ValueCallback<Uri> openFileChooserUriCallback;
	private ValueCallback<Uri[]> openFileChooserUrisCallback;
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		this.openFileChooser("", uploadMsg,null);
	}
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		this.openFileChooser(acceptType, uploadMsg,null);
	}
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		this.openFileChooser(acceptType, uploadMsg,null);
	}
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		String fileTypes = "";
		String[] types = (String[])Ref.Call(fileChooserParams,"getAcceptTypes");
		if(types!=null&&types.length>0){
			for(String x:types){
				fileTypes+=(fileTypes.length()>0?",":"")+x;
			}
		}
		this.openFileChooser(fileTypes,null,filePathCallback);
		return true;
	}
	public void fileChooserCallback(boolean isBack,Uri uri){
		// A cancelled chooser is answered with null, so the page's file input opens again.
		if(openFileChooserUriCallback!=null) openFileChooserUriCallback.onReceiveValue(isBack?null:uri);
		if(openFileChooserUrisCallback!=null) openFileChooserUrisCallback.onReceiveValue(isBack?null:new Uri[]{uri});
		openFileChooserUriCallback=null;
		openFileChooserUrisCallback=null;
	}
	/**
	 * Only one chooser can be pending at a time: each call overwrites both stored callbacks and
	 * sets the unused one to null.
	 */
	public void openFileChooser(String acceptType,ValueCallback<Uri> uriCallback,ValueCallback<Uri[]> urisCallback) {
		openFileChooserUriCallback=uriCallback;
		openFileChooserUrisCallback=urisCallback;
		main.viewFileChooser("选择文件", acceptType, this);
	}
}
