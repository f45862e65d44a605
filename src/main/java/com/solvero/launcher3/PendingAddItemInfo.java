/*
 * ItemInfo subclass that adds a component name field, which the empty constructor leaves unset.
 */
package com.solvero.launcher3;

import android.content.ComponentName;

class PendingAddItemInfo extends ItemInfo {
    ComponentName componentName;

    PendingAddItemInfo() {
    }
}
