/*
 * Activity subclass that adds no behavior beyond the base Activity.
 */
package tv.teldelio.home;

import android.app.Activity;

public class FullScreenPhotoViewer extends Activity {
}
