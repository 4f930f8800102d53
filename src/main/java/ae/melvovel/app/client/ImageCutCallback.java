package ae.melvovel.app.client;

import android.net.Uri;

/**
 * 图片剪切回调
 */
public interface ImageCutCallback {
	
	/**
	 * 返回Uri
	 */
	public void imageCutCallback(boolean isBack, Uri uri);
	
}
