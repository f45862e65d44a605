/*
 * Subclass of ConfigListener that sets mPrefs before the base onCreate runs, and moves each
 * handleMsg call onto a background executor so the caller returns at once.
 */
package tv.teldelio.home;

import android.os.Bundle;

import org.androidannotations.api.BackgroundExecutor;

import tv.teldelio.home.data.MyPrefs_;

/**
 * Prefs are set in onCreate; each message is handled on the background executor.
 */
public final class ConfigListener_
    extends ConfigListener
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        mPrefs = new MyPrefs_(this);
    }

    @Override
    public void handleMsg(final int msgId, final Bundle bundle) {
        // msgId and bundle are captured by the task and handled later on a worker thread. Nothing
        // here fixes the order relative to other messages.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ConfigListener_.super.handleMsg(msgId, bundle);
                } catch (Throwable e) {
                    // Anything thrown while handling is passed to the default uncaught-exception
                    // handler rather than lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
