/*
 * Gives each thread its own reusable BitmapFactory.Options, starting with default settings.
 */
package com.solvero.launcher3;

import android.graphics.BitmapFactory;

class BitmapFactoryOptionsCache extends SoftReferenceThreadLocal<BitmapFactory.Options> {
	@Override
	protected BitmapFactory.Options initialValue() {
		return new BitmapFactory.Options();
	}
}
