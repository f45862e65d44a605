/*
 * Per-thread Paint cache whose initial value is null, so no Paint is created up front.
 */
package com.solvero.launcher3;

import android.graphics.Paint;

class PaintCache extends SoftReferenceThreadLocal<Paint> {
    PaintCache() {
    }

    protected Paint initialValue() {
        return null;
    }
}
