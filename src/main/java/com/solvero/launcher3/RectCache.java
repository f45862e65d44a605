/*
 * Per-thread Rect cache; unlike PaintCache, it starts each thread with a new empty Rect.
 */
package com.solvero.launcher3;

import android.graphics.Rect;

class RectCache extends SoftReferenceThreadLocal<Rect> {
    RectCache() {
    }

    protected Rect initialValue() {
        return new Rect();
    }
}
