package com.solvero.launcher3;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Icon and margin sizes for this display: 64dp icons (smaller when four with their margins do not
 * fit the narrowest width), 8dp edge margins, 13sp labels.
 */
public class DeviceProfile {
    public int iconSizePx;
    public int edgeMarginPx;
    public float iconTextSize;

    DeviceProfile(Context context, int minWidthPx, int availableWidthPx) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        edgeMarginPx = Math.round(8 * dm.density);
        int width = Math.min(minWidthPx, availableWidthPx);
        iconSizePx = Math.min(Math.round(64 * dm.density), (width - 5 * edgeMarginPx) / 4);
        iconTextSize = 13f;
    }
}
