/*
 * Receives a broadcast and only writes a debug log entry, without reading the intent.
 */
package tv.teldelio.home.cdd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PreloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("blue", "workspace pre populated");
    }
}
