/*
 * Receives the Status of an open or print request once it finishes or fails.
 */
package ae.melvovel.app.client.bluetooth;

public interface Callback {
    /**
     * 开始打印请求回调
     */
    public void call(Status status);
}
