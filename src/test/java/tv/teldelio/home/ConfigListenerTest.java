/*
 * Binds ConfigListener_ and talks to it through a Messenger. What 1 carries is an oem and a
 * show_play flag, and what 2 removes is both. Handling either message sets channelsLastUpdate to
 * -1, and the test waits for that before it reads the values back through Constants.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.utils.Constants;

/** Job 17: the host's config messenger overrides the oem and Play flag, and clears them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPrefs_ prefs = new MyPrefs_(app);

    /**
     * Idling the main looper runs the service's handler; the loop then waits up to 5 s (100 × 50
     * ms) in case the work finishes on another thread, and fails if the condition never holds.
     */
    private void send(Messenger messenger, Message msg, BooleanSupplier done) throws Exception {
        messenger.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void setValuesOverrideAndResetClearsThemBothMarkingTheCacheDirty() throws Exception {
        Intent bind = new Intent(app, ConfigListener_.class);
        // The IBinder from onBind wraps into a client Messenger, as a real binding client would
        // use it.
        Messenger messenger = new Messenger(Robolectric.buildService(ConfigListener_.class, bind).create().get().onBind(bind));
        // Seeding 1000 makes the change to -1 visible as the sign that the message was handled.
        prefs.channelsLastUpdate().put(1000L);

        Message set = Message.obtain(null, 1);
        set.getData().putString("oem", "Acme");
        set.getData().putBoolean("show_play", false);
        send(messenger, set, () -> prefs.channelsLastUpdate().get() == -1L);
        // The oem comes back lower-cased ("Acme" becomes "acme").
        assertEquals("acme", Constants.getOEM(app));
        // isFeatureShowGP reports that an override is stored, while featureShowGP gives its value,
        // false here.
        assertTrue(Constants.isFeatureShowGP(app));
        assertFalse(Constants.featureShowGP(app));

        // The seed is reset before the second message, so the wait shows that the reset, too,
        // marks the cache dirty.
        prefs.channelsLastUpdate().put(1000L);
        send(messenger, Message.obtain(null, 2), () -> prefs.channelsLastUpdate().get() == -1L);
        // After the reset the oem falls back to the default, no override is reported, the flag
        // reads true again, and the stored oem key is gone.
        assertEquals("bluestacks", Constants.getOEM(app));
        assertFalse(Constants.isFeatureShowGP(app));
        assertTrue(Constants.featureShowGP(app));
        assertFalse(prefs.oem().exists());
    }
}
