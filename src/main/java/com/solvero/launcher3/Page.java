/*
 * Index-based access to the child views on one page, and their removal.
 */
package com.solvero.launcher3;

import android.view.View;

interface Page {
    int indexOfChildOnPage(View view);

    int getPageChildCount();

    View getChildOnPageAt(int index);

    void removeAllViewsOnPage();

    void removeViewOnPageAt(int index);
}
