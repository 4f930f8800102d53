/*
 * Receives the JSON result of a login attempt, whether it succeeded or failed.
 */
package ae.melvovel.app.client.oauth;

import org.json.JSONObject;

public interface OAuthTokenCallbcak {
	
	void call(JSONObject result);
	
}
