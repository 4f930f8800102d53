/*
 * Receives scan progress: outcome, running state, tip and result.
 */
package ae.melvovel.app.client;

public interface ScanCallback {
    public void scanCallback(boolean isOK, boolean isScaning, String tips, String result);
}
