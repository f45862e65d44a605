/*
 * Handles a broadcast that carries either a package name or an offer flag. When the offer flag is
 * set and a pending offer web app is stored in WebChannelAppsGrid's static field, it opens that
 * app's redirect URL once and clears the field. Otherwise it finds the launcher activity of the
 * named package and records the launch through the background utilities.
 */
package tv.teldelio.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.mirino.api.HCC;

import java.util.List;

import tv.teldelio.home.data.InstalledApp;
import tv.teldelio.home.utils.AffiliateHandler;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.UIUtils;

public class AppClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg;
        Bundle b;
        boolean offer;
        b = intent.getExtras();
        pkg = b.getString("pkg");
        offer = b.getBoolean("offer", false);
        // Broadcasts with a blank package or this app's own package are dropped, unless they are
        // offer broadcasts.
        if ((pkg == null || pkg.equals("") || pkg.equals(context.getPackageName())) && !offer)
            return;

        if (WebChannelAppsGrid.mOfferWebApp != null) {
            synchronized (WebChannelAppsGrid.mOfferWebApp) {
                if (offer) {
                    // The field is checked again inside the lock, so two offer broadcasts cannot
                    // both launch the same pending offer.
                    if (WebChannelAppsGrid.mOfferWebApp != null) {
                        Log.d("affiliate", "calling affiliate url after OTS");
                        // Masking keeps only the skip feature bit, so any nonzero result means the
                        // user option is on.
                        int userOptionEnabled = (Constants.getAppsFeaturesBit(context) & HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP);
                        AffiliateHandler.launchPlaynUrlRedirect(WebChannelAppsGrid.mOfferWebApp
                                .apkUrl, WebChannelAppsGrid.mOfferWebApp.pkg, context, false,
                                userOptionEnabled != 0);
                        // Clearing the field inside the lock makes each stored offer fire only
                        // once.
                        WebChannelAppsGrid.mOfferWebApp = null;
                    }
                    return;
                }
            }
        }

        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> allApps = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo ri : allApps) {
            // A null pkg never matches, so an offer broadcast with no pending offer records
            // nothing.
            if (ri.activityInfo.packageName != null && ri.activityInfo.packageName.equals(pkg)) {
                // ri is the activity we want
                InstalledApp ia = new InstalledApp();
                ia.ri = ri;
                ia.title = ri.loadLabel(pm).toString();
                ia.icon = UIUtils.getIconFromActivityInfo(ia.getPkg(), ia.ri, context);
                BackgroundUtils_.getInstance_(context).recordAppLaunch(ia.getActivityPkg(), ia
                        .getActivityName());
                // Only the first launcher activity of the package is recorded.
                break;
            }
        }
    }
}
