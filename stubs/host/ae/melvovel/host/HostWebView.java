/*
 * Part of the phone host (stubs/, not the app): Robolectric's WebView with every URL and script
 * that the app tells it to load or run kept in order, where the host shows them. As a WebView does,
 * a loaded URL's page is in only once the client's onPageStarted and onPageFinished have run on the
 * main looper; a script run before that is lost.
 */
package ae.melvovel.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	public static final List<String> Shown = Collections.synchronizedList(new ArrayList<String>());

	@RealObject
	private WebView view;
	/** The number of the last load, and of the last load whose page is in. */
	private int loads = 0, loaded = -1;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		Shown.add("url: " + url);
		super.loadUrl(url);
		final int load = ++loads;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WebViewClient client = getWebViewClient();
				if (load != loads || client == null) {
					return;
				}
				client.onPageStarted(view, url, null);
				loaded = load;
				client.onPageFinished(view, url);
			}
		});
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		if (loaded != loads) {
			Shown.add("script lost (no page yet): " + script);
			return;
		}
		Shown.add("script: " + script);
		super.evaluateJavascript(script, callback);
	}
}
