package ae.melvovel.app.client;

/**
 * 动画回调
 */
public interface AnimationCallback {
	/**
	 * 回调
	 */
	public void animationCallback();
}
