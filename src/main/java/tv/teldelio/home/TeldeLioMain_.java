/*
 * Extends TeldeLioMain to route its methods by thread. showNetworkError, initWebChannelsUi,
 * setLoadingChannelsProgressBarVisibile, finishActivity and resetBackPressCount are posted to the
 * main looper. setup and markCacheDirty run the parent's code on BackgroundExecutor threads.
 * Background work can therefore call the UI methods directly, and the main thread runs them later.
 * The notifier that each setContentView overload fires is what calls onViewChanged.
 */
package tv.teldelio.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tv.teldelio.home.data.MyPrefs_;

/**
 * Prefs and the installed apps grid are set before super.onCreate; the views are bound and onReady
 * runs as soon as setContentView returns.
 */
public final class TeldeLioMain_
    extends TeldeLioMain
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the current notifier around init_ and super.onCreate makes init_ register this
        // activity with its own notifier. The earlier notifier is restored afterward.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mPrefs = new MyPrefs_(this);
        installedAppsGridFiller = InstalledAppsGrid_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * HasViews asks for the plain View form; since API 26 Activity declares it generic.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the current layout lacks that id.
        channelsContainer = ((LinearLayout) hasViews.findViewById(R.id.channelsContainer));
        rlChannelRowsLoading = ((RelativeLayout) hasViews.findViewById(R.id.rlChannelRowsLoading));
        rlNoInternetError = ((RelativeLayout) hasViews.findViewById(R.id.rlNoInternetError));
        onReady();
    }

    @Override
    public void showNetworkError() {
        // The call is posted even when it comes from the main thread. The parent's method
        // therefore runs on a later loop turn, after whatever the caller does next.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TeldeLioMain_.super.showNetworkError();
            }

        }
        );
    }

    @Override
    public void initWebChannelsUi() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TeldeLioMain_.super.initWebChannelsUi();
            }

        }
        );
    }

    @Override
    public void setLoadingChannelsProgressBarVisibile(final boolean show) {
        // show is final so the Runnable can capture it, and the parent receives the value it had
        // at call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TeldeLioMain_.super.setLoadingChannelsProgressBarVisibile(show);
            }

        }
        );
    }

    @Override
    public void finishActivity() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TeldeLioMain_.super.finishActivity();
            }

        }
        );
    }

    @Override
    public void resetBackPressCount() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TeldeLioMain_.super.resetBackPressCount();
            }

        }
        );
    }

    @Override
    public void setup() {
        // setup returns at once, and the parent's setup runs on a worker thread. From there it can
        // reach the UI through the posted methods in this class.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TeldeLioMain_.super.setup();
                } catch (Throwable e) {
                    // A Throwable from the parent's setup goes to the default uncaught exception
                    // handler, together with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void markCacheDirty(final boolean... notFinishActivity) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TeldeLioMain_.super.markCacheDirty(notFinishActivity);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
