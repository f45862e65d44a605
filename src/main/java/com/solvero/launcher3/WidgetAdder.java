/*
 * Declares an activity with no members; all behaviour comes from Activity.
 */
package com.solvero.launcher3;

import android.app.Activity;

public class WidgetAdder extends Activity {

}
