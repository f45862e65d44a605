/*
 * Subclass that supplies the threading and preference wiring for MediaChannelAppsGrid. The factory
 * builds an instance and creates its MyPrefs_, initUi is posted to the main looper, and
 * fetchChannelDataAndNotify is handed to BackgroundExecutor. refresh therefore loads data off the
 * UI thread, and the initUi call that ends parseJson touches views on the main thread.
 */
package tv.teldelio.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;

import tv.teldelio.home.data.MyPrefs_;

public final class MediaChannelAppsGrid_
    extends MediaChannelAppsGrid
{

    private Handler handler_;

    private Context context_;

    private MediaChannelAppsGrid_(Context context) {
        super(context);
        handler_ = new Handler(Looper.getMainLooper());
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance; nothing is shared between calls.
     */
    public static MediaChannelAppsGrid_ getInstance_(Context context) {
        return new MediaChannelAppsGrid_(context);
    }

    private void init_() {
        mPrefs = new MyPrefs_(context_);
    }

    /**
     * Only the context used for preferences changes; the mContext held by the base class keeps the
     * original one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void initUi() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MediaChannelAppsGrid_.super.initUi();
            }

        });
    }

    @Override
    public void fetchChannelDataAndNotify() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MediaChannelAppsGrid_.super.fetchChannelDataAndNotify();
                } catch (Throwable e) {
                    // Errors from the task are passed to the default uncaught exception handler
                    // instead of staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
