package com.mirino.utils;

import android.accounts.AccountManager;
import android.content.Context;

/**
 * The store counts as activated once a Google account is signed in on the device.
 */
public class GoogleMarketHelper {
    Context context;

    public GoogleMarketHelper(Context con) {
        this.context = con;
    }

    public boolean isMarketActivated() {
        try {
            return AccountManager.get(this.context).getAccountsByType("com.google").length > 0;
        } catch (SecurityException e) {
            return false;
        }
    }
}
