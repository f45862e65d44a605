/*
 * Extends UninstallAppsActivity so that fetchAppList and uninstallApp run on BackgroundExecutor
 * threads. startRendering, changeProgressDialogMessage, populateAppList and renderPieChart are
 * posted to the main looper, so a worker can hand its results straight to these UI methods. init_
 * only registers for view changes. The list, both buttons, the pie chart layout and the two space
 * labels are looked up, and onReady is called, whenever setContentView runs.
 */
package tv.teldelio.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tv.teldelio.home.data.RecentlyLaunchedInstalledApps;

public final class UninstallAppsActivity_
    extends UninstallAppsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current during init_ and super.onCreate lets the
        // registration land on it. The earlier notifier is restored afterward.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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
        mAppListView = ((ListView) hasViews.findViewById(R.id.appsList));
        mUninstallButton = ((Button) hasViews.findViewById(R.id.uninstallButton));
        mCancelButton = ((Button) hasViews.findViewById(R.id.cancelButton));
        // The pieChart id is read as a RelativeLayout, so a view of another type under that id
        // fails the cast at bind time.
        mPieChartView = ((RelativeLayout) hasViews.findViewById(R.id.pieChart));
        mFreeSpace = ((TextView) hasViews.findViewById(R.id.freeSpace));
        mUsedSpace = ((TextView) hasViews.findViewById(R.id.usedSpace));
        onReady();
    }

    @Override
    public void startRendering() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UninstallAppsActivity_.super.startRendering();
            }

        }
        );
    }

    @Override
    public void changeProgressDialogMessage(final String pkg) {
        // pkg is captured as final, and the text change runs later on the main thread, so a worker
        // thread can call this to update the progress message.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UninstallAppsActivity_.super.changeProgressDialogMessage(pkg);
            }

        }
        );
    }

    @Override
    public void populateAppList(final List<RecentlyLaunchedInstalledApps> apps, final Map<String, RecentlyLaunchedInstalledApps> appsMap) {
        // The list and map are captured by reference, not copied. Any changes the caller makes
        // before the posted call runs are seen by the parent's method.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UninstallAppsActivity_.super.populateAppList(apps, appsMap);
            }

        }
        );
    }

    @Override
    public void renderPieChart() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UninstallAppsActivity_.super.renderPieChart();
            }

        }
        );
    }

    @Override
    public void uninstallApp(final List<String> pkgs) {
        // The pkgs list is captured by reference and handed to the parent's uninstallApp on a
        // worker thread. This call returns without waiting for that work.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UninstallAppsActivity_.super.uninstallApp(pkgs);
                } catch (Throwable e) {
                    // A Throwable from the parent's method goes to the default uncaught exception
                    // handler, together with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void fetchAppList() {
        // Returns without waiting. The parent's version runs on a worker thread and can pass its
        // results to populateAppList, which posts them back to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UninstallAppsActivity_.super.fetchAppList();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
