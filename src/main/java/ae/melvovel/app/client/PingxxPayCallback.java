/*
 * Receives a payment outcome: success, result text, and cancel and fail flags.
 */
package ae.melvovel.app.client;

public interface PingxxPayCallback {
    public void pingxxPayCallback(boolean success,String resultInfo,boolean cancel,boolean fail);
}
