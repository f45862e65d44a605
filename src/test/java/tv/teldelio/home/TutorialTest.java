/*
 * A Robolectric test of the Tutorial service's overlay. Starting the service adds a view through
 * the window manager, and the Next button then hides each of seven tip containers in turn, reading
 * "Done" on the last. After the seventh click the overlay is invisible, the shown flag is stored
 * in shared preferences, the home activity is started and the service has stopped itself.
 * Destroying the service removes the overlay from the window manager.
 */
package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import tv.teldelio.home.utils.Utils;

/** Job 18: the tutorial overlay walks through seven tips, then records it was shown and opens home. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sevenTipsThenDoneRecordsTheTutorialAndOpensHome() {
        // The controller is built but not created yet, so the base context can be fixed before
        // onCreate inflates the overlay.
        ServiceController<Tutorial> controller = Robolectric.buildService(Tutorial.class, new Intent(app, Tutorial.class));
        // As Android creates a service (Robolectric does not): its views' context is the service, where
        // android:onClick="showNextTip" is found.
        ReflectionHelpers.callInstanceMethod(controller.get().getBaseContext(), "setOuterContext",
                ReflectionHelpers.ClassParameter.from(Context.class, controller.get()));
        // The overlay exists once startCommand has run.
        Tutorial tutorial = controller.create().startCommand(0, 1).get();
        // The shadow window manager records added views; the overlay is the first and only one.
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(tutorial.getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
        Button next = overlay.findViewById(R.id.btnNext);
        // The order in which the Next button walks through the tips.
        int[] tips = {R.id.rlTutorialIntro, R.id.rlSearchHelp, R.id.rlRecentAppsHelp, R.id.rlMoreAppsHelp,
                R.id.rlNotificationHelp, R.id.rlChannelsHelp, R.id.rlSupportInfo};
        // Each tip must be visible before its click and GONE after it; only index 6 shows "Done".
        for (int i = 0; i < tips.length; i++) {
            assertEquals(View.VISIBLE, overlay.findViewById(tips[i]).getVisibility());
            assertEquals(i == tips.length - 1 ? "Done" : "Next", next.getText().toString());
            next.performClick();
            assertEquals(View.GONE, overlay.findViewById(tips[i]).getVisibility());
        }
        // The overlay is left INVISIBLE, not removed, until the service is destroyed.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // The preference key is spelled as the app stores it.
        assertEquals("true", Utils.getSharedPrefValue(app, "spTutorialSohwn"));
        assertEquals(TeldeLioMain_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(tutorial).isStoppedBySelf()); // and the overlay goes with the service
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(tutorial.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }
}
