/*
 * Deletes the cached widget previews of the package named in a broadcast's data URI; in
 * package:com.example.app, the scheme-specific part is the package name. It hands the application
 * context to the shared launcher state before fetching it, and it returns early for any listed web
 * app.
 */
package com.solvero.launcher3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangedReceiver extends BroadcastReceiver {
    public PackageChangedReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName != null && packageName.length() != 0) {
            LauncherAppState.setApplicationContext(context.getApplicationContext());
            LauncherAppState app = LauncherAppState.getInstance();
            // Packages among the first twelve web apps keep their cached previews
            int maxLength = LauncherProvider.webApps.size() <= 12?LauncherProvider.webApps.size():12;

            for(int i = 0; i < maxLength; ++i) {
                if (LauncherProvider.webApps.get(i).getPkg().equals(packageName)) {
                    return;
                }
            }

            WidgetPreviewLoader.removePackageFromDb(app.getWidgetPreviewCacheDb(), packageName);
        }
    }
}
