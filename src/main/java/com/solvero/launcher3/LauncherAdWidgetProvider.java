/*
 * Drives a home-screen widget with four slots, each holding an image and a label. onUpdate builds
 * one RemoteViews the first time it runs, with the app's launcher icon scaled into every slot, and
 * pushes it to the ids it is given while saving the manager and all of this provider's ids in
 * static fields. updateAd later fills or hides one slot from shortcut-style intent extras and
 * attaches a click intent that opens EnterActivity with the slot number. It then pushes the same
 * cached views to every saved id, and it changes nothing until onUpdate has created those views.
 */
package com.solvero.launcher3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class LauncherAdWidgetProvider extends AppWidgetProvider {
    /**
     * Built once and reused; each later set call adds to it, so every push carries all the changes
     * made to any slot so far.
     */
    private static RemoteViews views;
    private static AppWidgetManager widgetManager;
    private static int[] ids;
    private static DeviceProfile grid;
    private static int size = 0;

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        widgetManager = appWidgetManager;
        // Gathers every instance of this provider, not just the ids in this call, so updateAd can
        // refresh all of them.
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, LauncherAdWidgetProvider.class));
        if (views == null) {
            views = buildUpdate(context);
        }
        int N = appWidgetIds.length;

        for (int i = 0; i < N; ++i) {
            int appWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    static RemoteViews buildUpdate(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ad_layout_cling);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_home);
        // Size and grid are computed once per process; grid is assigned inside getIconSize, so the
        // text-size calls below rely on this having run at least once.
        if (size == 0) {
            size = getIconSize(context);
        }

        views.setImageViewBitmap(R.id.iv_ad1, Bitmap.createScaledBitmap(icon, size, size, false));
        views.setImageViewBitmap(R.id.iv_ad2, Bitmap.createScaledBitmap(icon, size, size, false));
        views.setImageViewBitmap(R.id.iv_ad3, Bitmap.createScaledBitmap(icon, size, size, false));
        views.setImageViewBitmap(R.id.iv_ad4, Bitmap.createScaledBitmap(icon, size, size, false));
        views.setTextViewTextSize(R.id.tv_ad1, TypedValue.COMPLEX_UNIT_SP, grid.iconTextSize);
        views.setTextViewTextSize(R.id.tv_ad2, TypedValue.COMPLEX_UNIT_SP, grid.iconTextSize);
        views.setTextViewTextSize(R.id.tv_ad3, TypedValue.COMPLEX_UNIT_SP, grid.iconTextSize);
        views.setTextViewTextSize(R.id.tv_ad4, TypedValue.COMPLEX_UNIT_SP, grid.iconTextSize);
        return views;
    }

    /**
     * Builds the click action for a slot: it opens EnterActivity with the slot number under
     * AD_NUMBER.
     */
    private static PendingIntent getPendingIntent(Context context, int ad_number) {
        Intent intent = new Intent(context, EnterActivity.class);
        intent.putExtra("AD_NUMBER", ad_number);
        // A distinct request code per ad keeps each slot's extras apart
        return PendingIntent.getActivity(context, ad_number, intent, 0);
    }

    private static int getIconSize(Context context) {
        LauncherAppState app = LauncherAppState.getInstance();
        // With no grid yet, one is built from the display: the smaller side of the smallest and of
        // the largest size range, the real screen size, and the width and height of the current
        // metrics.
        if (app.getDynamicGrid() == null) {
            Point smallestSize = new Point();
            Point largestSize = new Point();
            Point realSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getCurrentSizeRange(smallestSize, largestSize);
            display.getRealSize(realSize);
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            app.initDynamicGrid(context, Math.min(smallestSize.x, smallestSize.y), Math.min(largestSize.x, largestSize.y), realSize.x, realSize.y, dm.widthPixels, dm.heightPixels);
        }

        grid = app.getDynamicGrid().getDeviceProfile();
        // Slot icon side in pixels; an icon size of 96 with an edge margin of 15 gives 96 + 7 =
        // 103, since the halving is integer division.
        return grid.iconSizePx + grid.edgeMarginPx / 2;
    }

    public static void updateAd(Context context, Intent data) {
        String name = data.getStringExtra("android.intent.extra.shortcut.NAME");
        int index = data.getIntExtra("AD_NUMBER", Integer.MAX_VALUE);
        Bitmap icon = null;
        // An empty name clears the slot, so no icon is looked up.
        if (!name.equals("")) {
            // A bitmap extra wins; the icon resource is consulted only when no bitmap was
            // supplied, and an unknown package leaves the icon null.
            icon = data.getParcelableExtra("android.intent.extra.shortcut.ICON");
            Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (icon == null && iconResource != null) {
                try {
                    Resources resources = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
                    // With null type and package, getIdentifier expects the full package:type/name
                    // form of the resource name.
                    icon = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconResource.resourceName, null, null));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        int ad_id = Integer.MIN_VALUE;
        int ad_iv_id = Integer.MIN_VALUE;
        int ad_tv_id = Integer.MIN_VALUE;
        // Indexes 0 to 3 select that slot's container, image and label ids; any other index
        // selects none, including the Integer.MAX_VALUE used when the extra is absent.
        if (index == 0) {
            ad_id = R.id.ad1;
            ad_iv_id = R.id.iv_ad1;
            ad_tv_id = R.id.tv_ad1;
        } else if (index == 1) {
            ad_id = R.id.ad2;
            ad_iv_id = R.id.iv_ad2;
            ad_tv_id = R.id.tv_ad2;
        } else if (index == 2) {
            ad_id = R.id.ad3;
            ad_iv_id = R.id.iv_ad3;
            ad_tv_id = R.id.tv_ad3;
        } else if (index == 3) {
            ad_id = R.id.ad4;
            ad_iv_id = R.id.iv_ad4;
            ad_tv_id = R.id.tv_ad4;
        }

        // Before onUpdate has run there are no cached views, ids or manager, so the update is
        // dropped.
        if (views != null) {
            views.setOnClickPendingIntent(ad_id, getPendingIntent(context, index));
            if (name.equals("")) {
                // An empty name hides the whole slot rather than blanking its image and label.
                views.setViewVisibility(ad_id, View.GONE);
            } else {
                // Scaled to the size found in buildUpdate so the new icon matches the placeholder
                // icons in the other slots.
                views.setImageViewBitmap(ad_iv_id, Bitmap.createScaledBitmap(icon, size, size, false));
                views.setTextViewText(ad_tv_id, name);
            }

            int N = ids.length;

            for(int i = 0; i < N; ++i) {
                int appWidgetId = ids[i];
                widgetManager.updateAppWidget(appWidgetId, views);
            }

        }
    }
}
