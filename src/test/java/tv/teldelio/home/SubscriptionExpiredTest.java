/*
 * Robolectric tests of the SubscriptionExpired activity. The first test asks it to re-check and
 * expects a POST to the stub's /notifications endpoint, which always answers that the subscription
 * has expired. The screen then shows its main layout again, and the stored expired flag stays
 * "true". The second test calls the three button handlers and checks, in order, the activity
 * intent each one starts.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.StubServer;
import tv.teldelio.home.utils.Utils;

/** Job 22: the subscription-expired screen; its licence check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionExpiredTest {
    /**
     * The stub's data folder; its /notifications answer does not depend on any file.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private SubscriptionExpired open() {
        // setup() runs create, start and resume, so views exist when the handlers are called.
        return Robolectric.buildActivity(SubscriptionExpired.class, new Intent(app, SubscriptionExpired.class)).setup().get();
    }

    @Test
    public void checkingAgainAsksTheLicenceServerAndTheScreenStaysWhenExpired() throws Exception {
        StubServer stub = StubServer.start(data.getRoot());
        // The request body is expected to carry this value lower-cased, Base64-encoded and
        // URL-encoded.
        ShadowSystemProperties.override("bst.config.oem", "Acme");
        Utils.setSharedPrefValue(app, "spIsSubscriptionExpired", "true");
        SubscriptionExpired screen = open();

        // Called as the click handler, with no view.
        screen.reCheckStatus(null);
        // The loading container shows at once, before any answer arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlLoadingContainer).getVisibility());
        StubServer.Request check = stub.waitFor("/notifications", 5000);
        assertNotNull(check);
        assertEquals("POST", check.method);
        // The stub records Host without its port.
        assertEquals("service.example", check.host);
        // "acme" is 4 bytes, which gives 8 Base64 characters with "==" padding; DEFAULT also
        // appends a newline, and all of it is URL-encoded before the search.
        assertTrue(check.body, check.body.contains("oem=" + java.net.URLEncoder.encode(
                Base64.encodeToString("acme".getBytes(), Base64.DEFAULT), "UTF-8")));
        // The answer is handled on the main looper, so each wait idles it; the loop gives up after
        // about 5 s.
        for (int i = 0; i < 100 && screen.findViewById(R.id.rlMainContainer).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlMainContainer).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rlLoadingContainer).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewStatusError).getVisibility());
        // An expired answer keeps the activity open rather than finishing it.
        assertFalse(screen.isFinishing());
        assertEquals("true", Utils.getSharedPrefValue(app, "spIsSubscriptionExpired"));
    }

    @Test
    public void buttonsOpenPowerOffWifiSetupAndHelp() {
        // No stub is needed; these handlers only start activities.
        SubscriptionExpired screen = open();
        screen.powerOff(null);
        // getNextStartedActivity pops the queue, so each assertion checks the intent from the call
        // just before it.
        assertEquals("tv.teldelio.poweroff.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.configureWifi(null);
        Intent wifi = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mirino.setupapp.WifiSelector", wifi.getComponent().getClassName());
        assertEquals("true", wifi.getStringExtra("wifionly"));
        screen.showMoreInfo(null);
        // Only the data URI of the help intent is checked.
        assertEquals("https://service.example/subscriptionhelp", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
