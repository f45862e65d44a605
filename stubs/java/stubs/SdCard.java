/*
 * Stand-in for the device's external storage, which lies at /storage/sdcard (DownloadApp and the
 * launcher3 SearchActivity save to its Download folder and install from
 * /storage/sdcard/Download/<pkg>); Robolectric puts it in a temporary folder that the stand-in pm
 * never sees. robolectric.properties names it for every test (a download request makes the folder).
 */
package stubs;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class SdCard extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        return new File("/storage/sdcard");
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        // null asks for the app's own files folder (Robolectric's getExternalFilesDir): left in its temporary folder
        return type == null ? ShadowEnvironment.getExternalStoragePublicDirectory(null) : new File(getExternalStorageDirectory(), type);
    }
}
