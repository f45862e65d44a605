/*
 * Per-thread Bitmap slot whose starting value is null.
 */
package com.solvero.launcher3;

import android.graphics.Bitmap;

class BitmapCache extends SoftReferenceThreadLocal<Bitmap> {
    @Override
    protected Bitmap initialValue() {
        // Callers get null until a Bitmap has been stored for their thread.
        return null;
    }
}
