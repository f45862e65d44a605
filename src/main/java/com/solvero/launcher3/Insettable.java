/*
 * Single-method interface for objects that accept a Rect of insets.
 */
package com.solvero.launcher3;

import android.graphics.Rect;

public interface Insettable {
    void setInsets(Rect insets);
}
