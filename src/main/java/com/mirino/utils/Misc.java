/*
 * Treats a package as installed when PackageManager returns its info, and as absent when that
 * lookup throws NameNotFoundException.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Misc {

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
