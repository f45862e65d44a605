/*
 * Checks that Utils.checkAndShowNetworkDisconnectedDialog shows nothing while a network is active,
 * and that once the active network is removed it shows an alert dialog whose negative button
 * starts the wifi selector and dismisses the dialog. check calls the method and then polls the
 * activity's fragment manager for the tagged fragment.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.teldelio.home.utils.Utils;

/** Job 26: the network-not-connected dialog. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDialogTest {

    private DialogFragment check(Activity activity) throws InterruptedException {
        Utils.checkAndShowNetworkDisconnectedDialog(activity);
        DialogFragment shown = null;
        // Up to 40 rounds 50 ms apart, about two seconds, idling the main looper each time so a
        // posted fragment transaction can commit.
        for (int i = 0; i < 40 && shown == null; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NetworkNotConnectedDialog");
        }
        return shown;
    }

    @Test
    public void offlineShowsTheDialogWhoseSettingsButtonOpensWifiSetup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With Robolectric's default connected network no dialog appears, so the poll runs out and
        // returns null.
        assertNull(check(activity));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline state that makes the dialog appear.
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog dialog = (AlertDialog) check(activity).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.network_unavailable), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mirino.setupapp.WifiSelector", wifi.getComponent().getClassName());
        // The extra is the string "true", not a boolean.
        assertEquals("true", wifi.getStringExtra("wifionly"));
        // After the click the dialog is dismissed as well as the wifi screen being started.
        assertTrue(!dialog.isShowing());
    }
}
