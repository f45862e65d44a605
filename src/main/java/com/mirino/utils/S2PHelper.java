/*
 * Bridges this app and the separate com.mirino.s2p package. isS2PMappingDone reads a token from
 * that package's shared preferences, and startS2PGPSetup starts its setup activity by intent
 * action. The static builders and readers pack and unpack package commands as android.os.Message
 * objects. Each command carries a numeric what code and a Bundle under the keys "pkg",
 * "force_launch" and "forced", which equal the PACKAGE, FORCE_LAUNCH and FORCED constants, so a
 * handler can decode any message built here with the reader methods.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.mirino.api.L;

public class S2PHelper {
    /**
     * Codes carried in Message.what. HIDE_PACKAGE, SHOW_PACKAGE, DELETE_PACKAGE and
     * ADD_TO_FORCED_LAUNCH are set by the builders below, so changing a value changes what a
     * receiving handler must switch on.
     */
    public static final int ADD_TO_FORCED_LAUNCH = 7;
    public static final int DELETE_PACKAGE = 5;
    public static final String FORCED = "forced";
    public static final String FORCE_LAUNCH = "force_launch";
    public static final int HIDE_PACKAGE = 1;
    public static final int NEW_PACKAGE_INSTALLED = 4;
    public static final String PACKAGE = "pkg";
    public static final int QUERY_PACKAGE_STATUS = 3;
    public static final int REMOVE_FROM_FORCED_LAUNCH = 6;
    public static final int SHOW_PACKAGE = 2;
    public static String START_SILENT_INSTALL_SERVICE = "com.mirino.START_SILENT_INSTALL_SERVICE";
    Handler handler;
    String TAG = L.TAG + S2PHelper.class.getSimpleName();
    String S2P_GP_ACTION = "com.mirino.START_S2PGP_SETUP";
    Context context;

    public S2PHelper(Context con) {
        this.context = con;
    }

    /**
     * Returns true only when com.mirino.s2p is installed and its "FL" preferences hold a "token"
     * that is neither null nor blank, so a token of "  " counts as not done. The file is read
     * through a package context of the other app.
     */
    public boolean isS2PMappingDone() {
        if (Misc.isPackageInstalled(this.context, "com.mirino.s2p")) {
            try {
                Context s2pContext = this.context.createPackageContext("com.mirino.s2p", 0);
                int mode = Context.MODE_WORLD_READABLE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On Honeycomb and later MODE_MULTI_PROCESS makes the preferences reload from
                    // disk, so a token written by the other process is seen instead of a cached
                    // copy.
                    mode = Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS;
                }
                SharedPreferences prefs = s2pContext.getSharedPreferences("FL", mode);
                String token = prefs.getString("token", null);
                if (token == null || token.trim().isEmpty()) {
                    return false;
                }
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this.TAG, "com.mirino.s2p app not found", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the setup activity only when both com.mirino.s2p and com.android.vending are
     * installed; otherwise it logs and does nothing. FLAG_ACTIVITY_NEW_TASK allows starting from a
     * context that is not an activity.
     */
    public void startS2PGPSetup(String pkg, String title, String... apkUrl) {
        if (Misc.isPackageInstalled(this.context, "com.mirino.s2p") && Misc.isPackageInstalled(this.context, "com.android.vending")) {
            Intent i = new Intent();
            i.setAction(this.S2P_GP_ACTION);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("pkg", pkg);
            i.putExtra("title", title);
            this.context.startActivity(i);
            return;
        }
        Log.e(this.TAG, "market|s2p not installed, so not doing s2pgpsetup");
    }

    /**
     * Message.obtain takes a recycled Message from the global pool; the force_launch flag is read
     * back by needToForceLaunch.
     */
    public static Message getPackageHideMessage(String packageName, boolean isForceLaunchPackage) {
        Message msg = Message.obtain();
        msg.what = HIDE_PACKAGE;
        Bundle data = new Bundle();
        data.putString("pkg", packageName);
        data.putBoolean("force_launch", isForceLaunchPackage);
        msg.setData(data);
        return msg;
    }

    public static Message getPackageForceLaunchMessage(String packageName) {
        Message msg = Message.obtain();
        msg.what = ADD_TO_FORCED_LAUNCH;
        Bundle data = new Bundle();
        data.putString("pkg", packageName);
        msg.setData(data);
        return msg;
    }

    /**
     * The forced flag is read back by getIsForcedFromMessage.
     */
    public static Message getPackageDeleteMessage(String packageName, boolean isForced) {
        Message msg = Message.obtain();
        msg.what = DELETE_PACKAGE;
        Bundle data = new Bundle();
        data.putString("pkg", packageName);
        data.putBoolean("forced", isForced);
        msg.setData(data);
        return msg;
    }

    public static Message getPackageShowMessage(String packageName) {
        Message msg = Message.obtain();
        msg.what = SHOW_PACKAGE;
        Bundle data = new Bundle();
        data.putString("pkg", packageName);
        msg.setData(data);
        return msg;
    }

    /**
     * Returns null when the message has no Bundle or the Bundle has no "pkg" entry.
     */
    public static String getPackageFromMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            return null;
        }
        return data.getString("pkg");
    }

    /**
     * A missing Bundle or key both give false, so messages from getPackageShowMessage or
     * getPackageForceLaunchMessage never ask for a force launch.
     */
    public static boolean needToForceLaunch(Message msg) {
        Bundle data = msg.getData();
        if (data == null || !data.containsKey("force_launch")) {
            return false;
        }
        return data.getBoolean("force_launch");
    }

    /**
     * Bundle.getBoolean already returns false for an absent key, so only a missing Bundle needs
     * the explicit check.
     */
    public static boolean getIsForcedFromMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            return false;
        }
        return data.getBoolean("forced");
    }
}
