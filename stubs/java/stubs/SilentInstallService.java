/*
 * Stand-in for the host's silent-install messenger service (action
 * com.mirino.START_SILENT_INSTALL_MESSENGER, com.mirino.aidl.ISilentService), which tells the home
 * screen which apps to hide. Under Robolectric, bind(app, hidden...) makes every bindService of
 * the app reach one instance that answers the given package names.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.mirino.aidl.ISilentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SilentInstallService extends ISilentService.Stub {
    private final List<String> hidden;

    public SilentInstallService(String... hidden) {
        this.hidden = Arrays.asList(hidden);
    }

    public static void bind(Application app, String... hidden) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("org.example.host", "org.example.host.SilentInstallService"), new SilentInstallService(hidden));
    }

    @Override
    public List<String> getHiddenApps() {
        return new ArrayList<>(hidden);
    }
}
