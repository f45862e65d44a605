package tv.teldelio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen's layout inflates with the views its code looks up, as the types it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.R.style.Theme_Holo_NoActionBar);

    private void check(Object[][] table) {
        for (Object[] row : table) {
            View root = LayoutInflater.from(context).inflate((Integer) row[0], null);
            for (int i = 1; i < row.length; i += 2) {
                String what = context.getResources().getResourceEntryName((Integer) row[0]) + "/"
                        + context.getResources().getResourceEntryName((Integer) row[i]);
                View v = root.findViewById((Integer) row[i]);
                assertNotNull(what, v);
                assertTrue(what + " is " + v.getClass(), ((Class<?>) row[i + 1]).isInstance(v));
            }
        }
    }

    @Test
    public void homeScreensAndRows() {
        check(new Object[][] {
            {R.layout.main, R.id.rlTopContainer, View.class, R.id.channelsContainer, LinearLayout.class,
                R.id.rlChannelRowsLoading, RelativeLayout.class, R.id.rlNoInternetError, RelativeLayout.class},
            {R.layout.channel_row_installed_apps, R.id.iv_more_apps, ImageView.class, R.id.channelLabel, TextView.class,
                R.id.emmptyView, View.class, R.id.allAppsTile, LinearLayout.class, R.id.firstRowContainer, RelativeLayout.class,
                R.id.searchAppTile, LinearLayout.class, R.id.installedAppRowLayout, LinearLayout.class},
            {R.layout.channel_row2, R.id.iv_more_apps, ImageView.class, R.id.channelLabel, TextView.class, R.id.emmptyView, View.class,
                R.id.channelRowLayout, LinearLayout.class, R.id.moreApps, LinearLayout.class, R.id.innerContainer, LinearLayout.class},
            {R.layout.app_tile, R.id.innerContainer, RelativeLayout.class, R.id.appIcon, ImageView.class, R.id.appTitle, TextView.class,
                R.id.appDeleteBtn, ImageView.class, R.id.appStoreTitle, TextView.class},
            {R.layout.web_app_tile, R.id.appHolder, LinearLayout.class, R.id.appIcon, ImageView.class, R.id.appTitle, TextView.class,
                R.id.appProgressBar, ProgressBar.class, R.id.newIcon, ImageView.class},
            {R.layout.bst_web_app_tile, R.id.appIcon, ImageView.class, R.id.appTitle, TextView.class},
            {R.layout.activity_all_apps_grid, R.id.channelLabel, TextView.class, R.id.allAppsGrid, GridView.class, R.id.emptyView, View.class},
            {R.layout.activity_search, R.id.searchResultGrid, GridView.class, R.id.searchBox, EditText.class,
                R.id.playSearchSection, LinearLayout.class, R.id.searchButton, ImageButton.class, R.id.shadow_line, View.class,
                R.id.searchPlay, Button.class, R.id.searchBaidu, Button.class, R.id.searchThreeSixty, Button.class},
            {R.layout.activity_uninstall_view, R.id.appsList, ListView.class, R.id.uninstallButton, Button.class,
                R.id.cancelButton, Button.class, R.id.pieChart, RelativeLayout.class, R.id.freeSpace, TextView.class, R.id.usedSpace, TextView.class},
            {R.layout.app_uninstall_tile, R.id.appIcon, ImageView.class, R.id.appTitle, TextView.class, R.id.appSize, TextView.class,
                R.id.checkbox, CheckBox.class},
        });
        // The installed row's search tile sets LinearLayout params on its icon: the icon's parent must take them.
        View row = LayoutInflater.from(context).inflate(R.layout.channel_row_installed_apps, null);
        assertTrue(row.findViewById(R.id.searchAppTile).findViewById(R.id.appIcon).getParent() instanceof LinearLayout);
    }

    @Test
    public void downloadNotificationAndOtherScreens() {
        check(new Object[][] {
            {R.layout.bst_activity_download_app, R.id.cancelButton, Button.class, R.id.downloadAppTitle, TextView.class,
                R.id.downloadAppIcon, ImageView.class, R.id.downloadProgressBar, ProgressBar.class},
            {R.layout.activity_app_desc, R.id.mainAppBanner, ImageView.class, R.id.downloadAppTitle, TextView.class,
                R.id.downloadAppDeveloper, TextView.class, R.id.downloadProgressBar, ProgressBar.class, R.id.appDescrption, TextView.class,
                R.id.playButton, Button.class, R.id.appScreenShotsGallery, Gallery.class, R.id.emmptyView, View.class},
            {R.layout.screenshot_tile, R.id.screenshotImage, ImageView.class},
            {R.layout.popular_apps_dialog, R.id.crossView, ImageView.class, R.id.popular_apps_gridView, GridView.class,
                R.id.dontshow_checkBox, CheckBox.class},
            {R.layout.notifications, R.id.listViewNotifications, ListView.class},
            {R.layout.notifications_list_item, R.id.textViewTitle, TextView.class},
            {R.layout.notification_dialog, R.id.imageViewClose, ImageView.class, R.id.textViewTitle, TextView.class,
                R.id.textViewMessage, TextView.class, R.id.btnMoreInfo, Button.class},
            {R.layout.subscription_expired, R.id.rlLoadingContainer, RelativeLayout.class, R.id.rlMainContainer, RelativeLayout.class,
                R.id.textViewStatusError, TextView.class},
            {R.layout.tutorial, R.id.rlTutorialIntro, RelativeLayout.class, R.id.rlSearchHelp, RelativeLayout.class,
                R.id.rlRecentAppsHelp, RelativeLayout.class, R.id.rlMoreAppsHelp, RelativeLayout.class, R.id.rlNotificationHelp, RelativeLayout.class,
                R.id.rlChannelsHelp, RelativeLayout.class, R.id.rlSupportInfo, RelativeLayout.class, R.id.imageViewSearchArrow, ImageView.class,
                R.id.imageViewRecentAppsArrow, ImageView.class, R.id.imageViewMoreAppsArrow, ImageView.class,
                R.id.imageViewNotificationArrow, ImageView.class, R.id.imageViewChannelsArrow, ImageView.class, R.id.btnNext, Button.class},
            {R.layout.uninstall_app_dialog_box, R.id.btn_yes, Button.class, R.id.btn_no, Button.class, R.id.uninstall_app_icon, ImageView.class,
                R.id.txt_dialog_msg, TextView.class, R.id.uninstall_spinner, ImageView.class, R.id.uninstall_result, TextView.class,
                R.id.uninstall_dialog_confirm, LinearLayout.class, R.id.uninstall_dialog_status, LinearLayout.class, R.id.uninstall_ok, Button.class},
            {R.layout.retention_exp, R.id.ad_cross, ImageView.class, R.id.ad_poster, ImageView.class, R.id.ad_play_store, ImageView.class},
        });
        assertEquals("Download of a.b failed",
                String.format(context.getString(R.string.download_failed_app), "a.b"));
    }

    @Test
    public void launcher3Screens() {
        check(new Object[][] {
            {com.solvero.launcher3.R.layout.search_app, com.solvero.launcher3.R.id.editTextSearchBox, EditText.class,
                com.solvero.launcher3.R.id.gridViewSearchResult, GridView.class, com.solvero.launcher3.R.id.searchPlay, Button.class},
            {com.solvero.launcher3.R.layout.search_item, com.solvero.launcher3.R.id.searchItemImage, ImageView.class,
                com.solvero.launcher3.R.id.searchItemLabel, TextView.class},
            {com.solvero.launcher3.R.layout.ad_layout_parent, com.solvero.launcher3.R.id.listview_ad, ListView.class},
            {com.solvero.launcher3.R.layout.ad_layout, com.solvero.launcher3.R.id.ad_icon, RelativeLayout.class,
                com.solvero.launcher3.R.id.iv_ad_icon, ImageView.class, com.solvero.launcher3.R.id.tv_ad_icon, TextView.class},
            {com.solvero.launcher3.R.layout.launcher, com.solvero.launcher3.R.id.launcher, FrameLayout.class},
        });
        // The ad widget's layout must pass RemoteViews, which refuses any view class it does not allow.
        View cling = new RemoteViews(context.getPackageName(), com.solvero.launcher3.R.layout.ad_layout_cling)
                .apply(context, new FrameLayout(context));
        int[] ids = {com.solvero.launcher3.R.id.ad1, com.solvero.launcher3.R.id.iv_ad1, com.solvero.launcher3.R.id.tv_ad1,
                com.solvero.launcher3.R.id.ad4, com.solvero.launcher3.R.id.iv_ad4, com.solvero.launcher3.R.id.tv_ad4};
        for (int id : ids) assertNotNull(cling.findViewById(id));
    }
}
