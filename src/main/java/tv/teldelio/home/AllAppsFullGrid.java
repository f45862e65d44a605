/*
 * Full-screen activity that shows one channel's apps in a GridView. onReady picks the
 * AppGridFiller for the channel type, defaulting to installed apps when none is passed. It sizes
 * the columns from the screen width and lets the filler populate the grid, while EventBus events
 * forward download progress or trigger refreshes. Installed-app screens stay registered from
 * onReady to onDestroy; web and media screens stay registered only between onResume and onPause. A
 * right swipe or a back press closes the screen with a slide animation.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import tv.teldelio.home.dao.Download;
import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.Utils;

@EActivity
public class AllAppsFullGrid extends Activity {
    private static final boolean DBG = false;
    private static final String TAG = "bluestacksHome";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so
     * destroying an older instance does not wipe a newer one.
     */
    private static AllAppsFullGrid allappsfullgrid = null;
    /**
     * When true at resume, the flag is cleared, the cache is marked dirty in the background and
     * the activity then finishes.
     */
    public static boolean mIsRefreshNeeded = false;
    @ViewById(R.id.channelLabel)
    TextView mChannelTextView;
    @ViewById(R.id.allAppsGrid)
    GridView mGridView;
    @Pref
    MyPrefs_ mPrefs;
    @Extra
    ChannelBean channelBean;
    @Extra
    String channelName;
    @Extra
    ChannelBean.ChannelType channelType;
    private GestureDetector gesturedetector;
    /**
     * Cached display width in pixels; -1 means not yet measured, so the first column calculation
     * reads the display once and later ones reuse it.
     */
    private int mScreenWidth = -1;
    AppGridFiller mGridFiller;

    public static AllAppsFullGrid getInstance() {
        return allappsfullgrid;
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_all_apps_grid);
        ((TextView) findViewById(R.id.channelLabel)).setText(this.channelName == null ? getResources().getString(R.string.played_apps) : this.channelName);
        super.onCreate(savedInstanceState);
        this.gesturedetector = new GestureDetector(new myGestureListener());
        allappsfullgrid = this;
    }

    @AfterViews
    protected void onReady() {
        // Registration happens before channelType is defaulted, so a null type counts as INSTALLED
        // here too and matches the unregister in onDestroy.
        if (this.channelType == null || this.channelType == ChannelBean.ChannelType.INSTALLED) {
            EventBus.getDefault().register(this);
        }
        if (this.channelType == null) {
            this.channelType = ChannelBean.ChannelType.INSTALLED;
        }
        switch (this.channelType) {
            case INSTALLED:
                this.mGridFiller = InstalledAppsGrid_.getInstance_(this);
                this.mGridView.setVerticalSpacing(30);
                this.mGridView.setNumColumns(getMaxAllowedColumnsInstalledApps());
                break;
            case APPS:
                this.mGridFiller = WebChannelAppsGrid_.getInstance_(this);
                adjustmentsForWebMediaApps();
                break;
            case MEDIA:
                this.mGridFiller = MediaChannelAppsGrid_.getInstance_(this);
                adjustmentsForWebMediaApps();
                break;
        }
        this.mGridFiller.setEmptyView(findViewById(R.id.emptyView));
        this.mGridFiller.setGridView(this.mGridView);
        this.mGridFiller.refresh();
    }

    /**
     * Only the web-apps filler receives progress; events with no download attached are logged and
     * dropped.
     */
    public void onEventMainThread(Event.DownloadProgressEvent event) {
        Download apkDownload = event.download;
        if (apkDownload == null) {
            Log.d(TAG, "Download found null");
        } else if (this.mGridFiller instanceof WebChannelAppsGrid) {
            this.mGridFiller.updateProgress(event);
        }
    }

    /**
     * For the installed-apps grid the event still reaches the views first, then the gesture
     * detector's result is returned so a swipe can close the screen; other grids use normal
     * dispatch only.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!(this.mGridFiller instanceof InstalledAppsGrid)) {
            return super.dispatchTouchEvent(ev);
        }
        super.dispatchTouchEvent(ev);
        return this.gesturedetector.onTouchEvent(ev);
    }

    /**
     * A pending refresh starts markCacheDirty, which finishes the activity later, yet the rest of
     * onResume still runs. Installed screens are already registered and just refresh; web and
     * media screens register here to pair with the unregister in onPause.
     */
    protected void onResume() {
        if (mIsRefreshNeeded) {
            Log.i(TAG, "refresh needed in all apps activity");
            mIsRefreshNeeded = false;
            markCacheDirty();
            Log.i(TAG, "refresh done in all apps activity");
        }
        super.onResume();
        if (this.channelType != ChannelBean.ChannelType.INSTALLED) {
            EventBus.getDefault().register(this);
        } else {
            this.mGridFiller.refresh();
        }
    }

    protected void onPause() {
        super.onPause();
        if (this.channelType != ChannelBean.ChannelType.INSTALLED) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Unregisters only installed-type screens, the ones registered in onReady; other types were
     * already unregistered in onPause.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.channelType == ChannelBean.ChannelType.INSTALLED) {
            EventBus.getDefault().unregister(this);
        }
        if (allappsfullgrid == this) {
            allappsfullgrid = null;
        }
    }

    private void adjustmentsForWebMediaApps() {
        this.mGridFiller.setChannel(this.channelBean);
        this.mGridView.setNumColumns(getMaxAllowedColumnsWebApps());
        this.mGridView.setVerticalSpacing(10);
    }

    /**
     * Only the installed-apps list is refreshed for an install; other channel types ignore the
     * event.
     */
    public void onEventMainThread(Event.AppInstallEvent event) {
        if (this.channelType == ChannelBean.ChannelType.INSTALLED) {
            this.mGridFiller.refresh();
        }
    }

    /**
     * Width thresholds map to 5, 4, 3 or 2 columns; for example a 1366-pixel display is at least
     * 1280 but under 1600, so web and media grids get 4 columns.
     */
    private int getMaxAllowedColumnsWebApps() {
        if (this.mScreenWidth == -1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.mScreenWidth = size.x;
        }
        if (this.mScreenWidth >= 1600) {
            return 5;
        }
        if (this.mScreenWidth >= 1280) {
            return 4;
        }
        if (this.mScreenWidth >= 1024) {
            return 3;
        }
        return 2;
    }

    /**
     * Same thresholds as getMaxAllowedColumnsWebApps but giving 7, 6, 5 or 3 columns; a 1366-pixel
     * display gives 6.
     */
    private int getMaxAllowedColumnsInstalledApps() {
        if (this.mScreenWidth == -1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.mScreenWidth = size.x;
        }
        if (this.mScreenWidth >= 1600) {
            return 7;
        }
        if (this.mScreenWidth >= 1280) {
            return 6;
        }
        if (this.mScreenWidth >= 1024) {
            return 5;
        }
        return 3;
    }

    /**
     * Runs off the main thread through the Background annotation, then finishes through
     * finishActivity, which the UiThread annotation runs on the main thread.
     */
    @Background
    void markCacheDirty() {
        Utils.markCacheDirty(getApplicationContext(), this.mPrefs);
        finishActivity();
    }

    @UiThread
    void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // In uninstall mode, back only returns the installed grid to its default mode; a second
        // press leaves the screen.
        if (this.mGridFiller instanceof InstalledAppsGrid) {
            if (((InstalledAppsGrid) this.mGridFiller).getInstalledAppsGridMode() == InstalledAppsGrid.InstalledAppsGridMode.UNINSTALLED_MODE) {
                ((InstalledAppsGrid) this.mGridFiller).setInstalledAppsGridMode(InstalledAppsGrid.InstalledAppsGridMode.DEFAULT);
            } else {
                finish();
                overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
            }
        } else {
            super.onBackPressed();
        }
    }

    public class myGestureListener extends GestureDetector.SimpleOnGestureListener {
        public myGestureListener() {
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Closes the screen on a left-to-right swipe of at least 200 px with at most 70 px
         * vertical drift and horizontal speed above 150 px/s. Example: start (100, 300), end (350,
         * 340), velocityX 400 gives 250 >= 200, drift 40 <= 70 and 400 > 150, so it closes. It
         * returns false even then.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float y1 = e1.getY();
            float x2 = e2.getX();
            float y2 = e2.getY();
            if (x2 - x1 < 200.0f || Math.abs(y1 - y2) > 70.0f || Math.abs(velocityX) <= 150.0f) {
                return false;
            }
            AllAppsFullGrid.this.finish();
            AllAppsFullGrid.this.overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
            return false;
        }
    }
}
