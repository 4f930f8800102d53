/*
 * Logs the action of every broadcast it receives, then calls BackgroundService.AutoRun with the
 * context, whatever the action was.
 */
package ae.melvovel.app;

import ae.melvovel.app.data.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverAll extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReceiverAll", intent.getAction());
        BackgroundService.AutoRun(context);
    }
}
