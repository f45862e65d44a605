/*
 * Broadcast receiver that ends this app's own process at once when it receives
 * tv.teldelio.action.KILL_SELF; any other action is ignored.
 */
package tv.teldelio.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KillSelf extends BroadcastReceiver {

    private final static String TAG = "bluestacksHome";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("tv.teldelio.action.KILL_SELF")) {
			Log.d(TAG, "Killing self after receiving broadcast tv.teldelio.action.KILL_SELF");
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}
	}
}
