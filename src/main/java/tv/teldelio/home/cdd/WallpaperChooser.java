/*
 * An activity whose creation only calls the superclass, showing no layout of its own.
 */
package tv.teldelio.home.cdd;

import android.app.Activity;
import android.os.Bundle;

public class WallpaperChooser extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
