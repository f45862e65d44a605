/*
 * Per-thread reusable Canvas, starting as a new Canvas with no bitmap.
 */
package com.solvero.launcher3;

import android.graphics.Canvas;

class CanvasCache extends SoftReferenceThreadLocal<Canvas> {
	@Override
	protected Canvas initialValue() {
		return new Canvas();
	}
}
