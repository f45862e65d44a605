/*
 * Static helpers for the launcher UI: building icon and banner URLs from a template, rewriting a
 * screenshot URL's height suffix, and loading an installed app's icon. Both icon loaders first try
 * density-specific drawables from the target package's own resources. They then fall back to
 * PackageManager's icon, and to a bundled default when the package is missing.
 * getIconFromActivityInfo also caches package contexts in a shared map under a lock. A dialog
 * fragment reports a missing network and can open another app's Wi-Fi selector.
 */
package tv.teldelio.home.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;

import tv.teldelio.home.R;

public class UIUtils {

    private static final String TAG = "bluestacksHome";
    /**
     * Its lowercased name becomes the type query parameter, "icon" or "banner".
     */
    public static enum IconType {
        Icon, Banner
    };

    public static final String APP_ICON_URL = "http://icons.example/op/iconurl?id=%s";

    public static String getIconUrl(String pkg, int width, int height) {
        return getIconUrl(pkg, width, height, IconType.Icon);
    }

    @Deprecated
    public static String getBannerUrl(String pkg, int width) {
        // Passing -1 as the height leaves the height parameter out of the URL.
        return getIconUrl(pkg, width, -1, IconType.Banner);
    }

    /*
     * Builds the icon url for a package and icon type.
     */
    public static String getIconUrl(String pkg, int width, int height, IconType type) {

        // Example: ("com.x", 96, 48, Icon) yields the query
        // id=com.x&width=96&show_default=0&height=48&type=icon. With a height of -1 the height
        // part is skipped, and String.format ignores the unused third argument.
        String url = APP_ICON_URL;

        url += "&width=%d&show_default=0";
        if (height != -1) {
            url += "&height=%d";
        }
        // A null type leaves the type parameter out.
        if (type != null) {
            url += "&type=" + type.toString().toLowerCase();
        }

        return String.format(url, pkg, width, height);
    }

    public static String getAppScreenshotResized(String imageUrl, int height) {
        // Only a trailing "=h" plus digits is replaced; for example "...=h300" with 500 becomes
        // "...=h500". A URL without that ending comes back unchanged.
        return imageUrl.replaceAll("=h\\d+$", "=h" + height);
    }

    public static Drawable getDefaultIconFromPackage(String pkg, Context context) {
        PackageManager pm = context.getPackageManager();
        // getDrawableForDensity needs API 15, so older devices go straight to the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Try if we can do this the super efficient way first
            try {
                // This will throw
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                Context otherAppCtx = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                // Densities are tried from XHIGH down to TV, and the first non-null drawable is
                // returned. A NotFoundException for one density just moves on to the next, while
                // any other exception abandons this path.
                for (int displayMetric : new int[] {
                        DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH,
                        DisplayMetrics.DENSITY_TV
                }) {
                    try {
                        Drawable icon = otherAppCtx.getResources().getDrawableForDensity(pi.applicationInfo.icon,
                                displayMetric);
                        if (icon != null) {
                            return icon;
                        }
                    } catch (Resources.NotFoundException e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Fall back to the old way if the more-effiecient way doesn't work.
        ApplicationInfo appInfo;
        try {
            // Reached when the density path is skipped, throws, or finds no drawable.
            appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found: use the default icon
            return context.getResources().getDrawable(R.drawable.bluestacks_icon);
        }
        Log.d(TAG, "Old icon API for " + pkg);

        // loadIcon returns a default icon when the app declares none.
        return appInfo.loadIcon(pm);
    }

    /**
     * getIconFromActivityInfo only reads and adds entries while holding this map's lock. It never
     * removes them, so each package's context is created once and kept.
     */
    public static HashMap<String, Context> cacheContext = new HashMap<String, Context>();

    public static Drawable getIconFromActivityInfo(String pkg, ResolveInfo resolveInfo, Context context) {
        PackageManager pm = context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Try if we can do this the super efficient way first
            try {
                // This will throw
                pm.getPackageInfo(pkg, 0);
                Context otherAppCtx;
                // The lookup and the insert happen under one lock, so two threads cannot both
                // create a context for the same package.
                synchronized (cacheContext) {
                    if (cacheContext.containsKey(pkg)) {
                        otherAppCtx = cacheContext.get(pkg);
                    } else {
                        otherAppCtx = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                        cacheContext.put(pkg, otherAppCtx);
                    }
                }
                for (int displayMetric : new int[] {
                        DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_HIGH,
                        DisplayMetrics.DENSITY_TV
                }) {
                    try {
                        Drawable icon = otherAppCtx.getResources().getDrawableForDensity(
                                resolveInfo.activityInfo.getIconResource(), displayMetric);
                        if (icon != null) {
                            return icon;
                        }
                    } catch (Resources.NotFoundException e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Now try the old way
        ApplicationInfo appInfo;
        try {
            appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found: use the default icon
            return context.getResources().getDrawable(R.drawable.bluestacks_icon);
        }
        Log.d(TAG, "Old icon API for " + pkg);

        return appInfo.loadIcon(pm);
    }

    /**
     * Shows a title, a message and two buttons. The positive button only dismisses, and the
     * negative one opens the Wi-Fi selector.
     */
    public static class NetworkNotConnectedDialog extends DialogFragment {
        public static final String TAG = "NetworkNotConnectedDialog";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Sets the title bar
            builder.setTitle(R.string.network_unavailable);

            // Sets the message
            builder.setMessage(R.string.network_problem_text);

            // PositiveButton
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // NegativeButton
            builder.setNegativeButton(R.string.network_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // FLAG_ACTIVITY_NEW_TASK and the explicit class name start the setup app's
                    // Wi-Fi selector activity. The "wifionly" extra is passed as the string
                    // "true".
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra("wifionly", "true");
                    intent.setClassName("com.mirino.setupapp",
                            "com.mirino.setupapp.WifiSelector");
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            // Create the Dialog object and return it
            return builder.create();
        }
    }
}
