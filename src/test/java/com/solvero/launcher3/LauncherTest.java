/*
 * Exercises the launcher's ad widget, the widget-configure path of EnterActivity, and the screens
 * and receiver that should start and do nothing. Ads reach the widget views through
 * LauncherAdWidgetProvider.updateAd, keyed by AD_NUMBER. Clicking an ad goes through
 * EnterActivity, which records the ad's position and opens Launcher, and Launcher then shows
 * AdHandler's row once.
 */
package com.solvero.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test because any test may start Launcher, and each start runs the update
     * check; a fresh check time keeps that check from sending a request.
     */
    @Before
    public void checkedForUpdatesToday() {
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0).edit()
                .putLong("last_checked_time", System.currentTimeMillis()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the start's update check ends within the test
    }

    @Test
    public void adInWidgetSlotOpensLauncherWhichShowsTheAdRowOnce() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(LauncherAdWidgetProvider.class, R.layout.ad_layout_cling);
        LauncherAdWidgetProvider.updateAd(context, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Racer")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .putExtra("AD_NUMBER", 1));
        // AD_NUMBER 1 fills the second slot (tv_ad2) and AD_NUMBER 2 below fills tv_ad3, so the
        // slot is the ad number plus one.
        assertEquals("Racer", ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_ad2)).getText().toString());
        int second = widgets.createWidget(LauncherAdWidgetProvider.class, R.layout.ad_layout_cling); // keeps the ads set so far
        assertEquals("Racer", ((TextView) widgets.getViewFor(second).findViewById(R.id.tv_ad2)).getText().toString());
        LauncherAdWidgetProvider.updateAd(context, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Kart").putExtra("AD_NUMBER", 2)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_launcher_home)));
        assertEquals("Kart", ((TextView) widgets.getViewFor(id).findViewById(R.id.tv_ad3)).getText().toString());

        // Clicking slot ad2 starts EnterActivity with an intent the test takes from the
        // application's started activities.
        widgets.getViewFor(id).findViewById(R.id.ad2).performClick();
        Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity enter = Robolectric.buildActivity(EnterActivity.class, click).setup().get();
        // listItem is static; clicking ad2 records 1, the same number that filled that slot.
        assertEquals(1, EnterActivity.listItem);
        Intent launcherIntent = shadowOf(enter).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), launcherIntent.getComponent().getClassName());

        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, launcherIntent).setup();
        // After pausing and resuming, the row is still there only once, so resuming does not add
        // it again.
        launcher.pause().resume();
        FrameLayout row = launcher.get().findViewById(R.id.launcher);
        assertEquals(1, row.getChildCount());
        // The row is AdHandler's static view, and the very same object is placed in the launcher
        // frame.
        assertSame(AdHandler.mRow, row.getChildAt(0));

        // An empty name for AD_NUMBER 1 hides that ad's slot.
        LauncherAdWidgetProvider.updateAd(context, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "").putExtra("AD_NUMBER", 1));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.ad2).getVisibility());
    }

    @Test
    public void widgetConfigureAnswersOkForItsId() {
        // For an APPWIDGET_CONFIGURE intent with id 7, EnterActivity must finish at once with
        // RESULT_OK and the same id; without RESULT_OK a widget host does not add the widget.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, EnterActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity enter = Robolectric.buildActivity(EnterActivity.class, configure).setup().get();
        assertTrue(enter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
        assertEquals(7, shadowOf(enter).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void emptyScreensAndReceiverStartAndDoNothing() {
        // Each screen stays open and starts no activity.
        for (Class<? extends Activity> empty : List.of(ToggleWeightWatcher.class, WidgetAdder.class)) {
            Activity screen = Robolectric.buildActivity(empty).setup().get();
            assertFalse(screen.isFinishing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        Intent initialize = new Intent("android.intent.action.USER_INITIALIZE"); // a system broadcast
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(initialize);
        // Exactly one manifest receiver listens for USER_INITIALIZE; calling it directly checks
        // only that it runs without throwing.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof UserInitializeReceiver);
        receivers.get(0).onReceive(context, initialize);
    }
}
