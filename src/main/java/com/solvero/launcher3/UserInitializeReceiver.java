/*
 * Receives broadcasts but does nothing, because onReceive has an empty body.
 */
package com.solvero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInitializeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
