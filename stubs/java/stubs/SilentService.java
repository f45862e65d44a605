/*
 * Stand-in for the host's silent-install service, which the app binds by the action
 * com.mirino.START_SILENT_INSTALL_MESSENGER and asks for the packages the host hides
 * (com.mirino.aidl.ISilentService.getHiddenApps). Robolectric hands this binder to every bind of
 * that action once install() has run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.mirino.aidl.ISilentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SilentService extends ISilentService.Stub {
    public static final String ACTION = "com.mirino.START_SILENT_INSTALL_MESSENGER";

    private final List<String> hidden;

    private SilentService(List<String> hidden) {
        this.hidden = hidden;
    }

    public List<String> getHiddenApps() {
        return new ArrayList<String>(hidden);
    }

    /** Answers binds of the host's action with a service that hides the given packages. */
    public static void install(Application app, String... hiddenPackages) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION),
                new ComponentName("com.mirino.s2p", "SilentService"),
                new SilentService(Arrays.asList(hiddenPackages)));
    }
}
