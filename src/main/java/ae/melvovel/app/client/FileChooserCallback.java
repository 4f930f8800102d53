package ae.melvovel.app.client;

import android.net.Uri;

/**
 * 文件选择器选择结束回调
 */
public interface FileChooserCallback {
	
	/**
	 * 返回Uri
	 */
	public void fileChooserCallback(boolean isBack, Uri uri);
	
}
