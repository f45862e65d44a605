/*
 * Starts a new StatsUtility run, using the receiving context, for every broadcast this receiver
 * gets.
 */
package com.solvero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new StatsUtility(context).execute();
    }
}
