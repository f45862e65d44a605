/*
 * Checks the notifications screen, which builds its list from the JSON stored in the
 * spNotificationData preference. open stores the JSON, starts the activity and has Robolectric lay
 * out the list rows. The first test walks from a row to its dialog, the More info and close
 * buttons, and clear all. The second test shows that a missing or incomplete entry leaves the list
 * without an adapter.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tv.teldelio.home.utils.Utils;

/** Job 20: the notifications screen, its dialog and clear all. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ListView open(String json) {
        Utils.setSharedPrefValue(app, "spNotificationData", json);
        Notifications screen = Robolectric.buildActivity(Notifications.class, new Intent(app, Notifications.class)).setup().get();
        ListView list = screen.findViewById(R.id.listViewNotifications);
        // populateItems makes the ListView create its row views, so getChildAt can reach them.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void storedNotificationsListOpenADialogWithMoreInfoAndClearAll() {
        Utils.setSharedPrefValue(app, "spShowNotificationIcon", "true");
        ListView list = open("{\"data\":[{\"title\":\"Update\",\"msg\":\"A new version\",\"url\":\"\"},"
                + "{\"title\":\"Offer\",\"msg\":\"Free coins\",\"url\":\"http://service.example/coins\"}]}");
        assertEquals(2, list.getAdapter().getCount());

        TextView second = list.getChildAt(1).findViewById(R.id.textViewTitle);
        assertEquals("Offer", second.getText().toString());
        // Clicking a row's title opens the dialog for that notification.
        second.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Free coins", ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
        // More info starts an ACTION_VIEW intent on the notification's url.
        dialog.findViewById(R.id.btnMoreInfo).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://service.example/coins", browser.getDataString());
        dialog.findViewById(R.id.imageViewClose).performClick();
        assertTrue(!dialog.isShowing());

        // A notification without a url has no More info button.
        list.getChildAt(0).findViewById(R.id.textViewTitle).performClick();
        // The first notification's url is an empty string, which counts as no url.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnMoreInfo).getVisibility());

        Notifications screen = (Notifications) list.getContext();
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        // Clear all empties the stored data, sets the icon flag to "false" and finishes the
        // screen.
        assertEquals("", Utils.getSharedPrefValue(app, "spNotificationData"));
        assertEquals("false", Utils.getSharedPrefValue(app, "spShowNotificationIcon"));
    }

    @Test
    public void missingOrBrokenDataOpensAnEmptyList() {
        assertNull(open(null).getAdapter());
        // One entry lacking msg is enough for no adapter to be set, not a list that skips that
        // entry.
        assertNull(open("{\"data\":[{\"title\":\"no msg\"}]}").getAdapter());
    }
}
