/*
 * Receives one registration outcome: error flag, error text, channel id.
 */
package ae.melvovel.app.client.push.channel;

/** 推送回调 */
public interface ChannelCallback {
	void call(boolean isErr, String err, String _ID);
}
