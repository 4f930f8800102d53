/*
 * Part of the phone host (stubs/, not the app): Robolectric's WebView with every URL and script
 * that the app tells it to load or run kept in order, where the host shows them.
 */
package ae.melvovel.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
	public static final List<String> Shown = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void loadUrl(String url) {
		Shown.add("url: " + url);
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		Shown.add("script: " + script);
		super.evaluateJavascript(script, callback);
	}
}
