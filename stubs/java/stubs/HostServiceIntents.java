/*
 * Stand-in for the service rule of the Android the app was made for (before 5.0): a service may be
 * started or bound by its action alone (InstalledAppsGrid, SearchActivity and
 * UninstallAppsActivity bind com.mirino.START_SILENT_INSTALL_MESSENGER that way), which
 * Robolectric's SDK 35 refuses. robolectric.properties names it for every test.
 */
package stubs;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
    }
}
