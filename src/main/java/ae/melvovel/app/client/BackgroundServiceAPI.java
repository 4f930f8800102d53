/*
 * Declares the request set shared by the Activity-side client and the service-side handler. Each
 * Key_ constant is an action name, and the service side finds its handler by adding "API_" in
 * front of that name, so a key and its no-argument method must keep matching names. The overloads
 * with parameters are used on the client; the no-argument ones run in the service.
 */
package ae.melvovel.app.client;

public interface BackgroundServiceAPI {
	static final String Key_interval = "interval";
	static final String Key_autoUpdateCheck = "autoUpdateCheck";
	static final String Key_autoUpdateCancel = "autoUpdateCancel";
	static final String Key_autoUpdateInstall = "autoUpdateInstall";
	static final String Key_appRun = "appRun";
	static final String Key_appStop = "appStop";
	static final String Key_websocketInit = "websocketInit";
	static final String Key_websocketAvailable = "websocketAvailable";
	static final String Key_websocketCmd = "websocketCmd";
	static final String Key_execEventMessage = "execEventMessage";

	void API_interval();
	void API_autoUpdateCheck();
	void API_autoUpdateCancel();
	void API_autoUpdateInstall();
	void API_appRun();
	void API_appStop();
	void API_websocketInit();
	void API_websocketAvailable();
	void API_websocketCmd(String cmd, String args, String data, int timeout, BackgroundServiceClient.RequestCall callback);
	void API_websocketCmd();
	void API_execEventMessage(String type, String data);
	void API_execEventMessage();
}
