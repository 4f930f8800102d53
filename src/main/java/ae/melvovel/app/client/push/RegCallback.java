/*
 * Receives the per-channel registration results that Push.Reg collects.
 */
package ae.melvovel.app.client.push;

import org.json.JSONArray;

public interface RegCallback
{
	public void call(JSONArray result);
}
