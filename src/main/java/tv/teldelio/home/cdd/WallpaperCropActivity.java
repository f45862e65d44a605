/*
 * An activity that performs only the base creation step and keeps no state or view.
 */
package tv.teldelio.home.cdd;

import android.app.Activity;
import android.os.Bundle;

public class WallpaperCropActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
