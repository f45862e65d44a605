/*
 * Subclass that gives the grid a preferences object tied to its context and moves two inherited
 * methods off the caller's thread: initUi is posted to the main looper, and
 * fetchChannelDataAndNotify runs through a background executor, so either call returns before the
 * work is done.
 */
package tv.teldelio.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;

import tv.teldelio.home.data.MyPrefs_;

public final class WebChannelAppsGrid_
    extends WebChannelAppsGrid
{

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private WebChannelAppsGrid_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static WebChannelAppsGrid_ getInstance_(Context context) {
        return new WebChannelAppsGrid_(context);
    }

    private void init_() {
        // Runs from both the constructor and rebind, so the preferences always follow the latest
        // context.
        mPrefs = new MyPrefs_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void initUi() {
        handler_.post(new Runnable() {


            public void run() {
                WebChannelAppsGrid_.super.initUi();
            }

        }
        );
    }

    public void fetchChannelDataAndNotify() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    WebChannelAppsGrid_.super.fetchChannelDataAndNotify();
                } catch (Throwable e) {
                    // A failure on the worker thread is passed to the default uncaught-exception
                    // handler instead of being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
