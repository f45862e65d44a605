/*
 * Extends SimpleAppDownloadActivity. Before the parent's onCreate runs, it creates mPrefs and
 * copies the apkUrl and app extras of the launch intent into fields. Right after any
 * setContentView call, it looks up the four views of the download screen and calls onReady.
 * finishActivity is posted to the main looper, and markCacheDirty runs the parent's code on a
 * BackgroundExecutor thread. IntentBuilder_ starts this activity and can attach the app extra
 * under the same key that injectExtras_ reads.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.data.WebApp;

/**
 * Extras are read from the intent before super.onCreate, and again whenever setIntent is called.
 */
public final class SimpleAppDownloadActivity_
    extends SimpleAppDownloadActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * These are the extra keys that injectExtras_ reads. APP_EXTRA is also the key that
     * IntentBuilder_.app writes, so sender and receiver stay in step only while both use these
     * constants.
     */
    public final static String APK_URL_EXTRA = "apkUrl";
    public final static String APP_EXTRA = "app";
    /**
     * The handler is bound to the main looper, so posted runnables run on the UI thread no matter
     * which thread posts them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, so the parent's onCreate already sees mPrefs, apkUrl
        // and app.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mPrefs = new MyPrefs_(this);
        injectExtras_();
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

    public static SimpleAppDownloadActivity_.IntentBuilder_ intent(Context context) {
        return new SimpleAppDownloadActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        cancelButton = ((Button) hasViews.findViewById(R.id.cancelButton));
        downloadAppTitle = ((TextView) hasViews.findViewById(R.id.downloadAppTitle));
        downloadAppIcon = ((ImageView) hasViews.findViewById(R.id.downloadAppIcon));
        downloadProgressBar = ((ProgressBar) hasViews.findViewById(R.id.downloadProgressBar));
        onReady();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, both fields keep their previous values. An absent key leaves its own
        // field unchanged, so a later intent without apkUrl does not clear an earlier one.
        if (extras_!= null) {
            if (extras_.containsKey(APK_URL_EXTRA)) {
                apkUrl = extras_.getString(APK_URL_EXTRA);
            }
            if (extras_.containsKey(APP_EXTRA)) {
                // The cast throws ClassCastException if the extra holds some other Serializable. A
                // null value stored under the key sets app to null.
                app = ((WebApp) extras_.getSerializable(APP_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so that apkUrl and app follow the new intent, under the same
        // keep-if-absent rule.
        injectExtras_();
    }

    @Override
    public void finishActivity() {
        // The call is posted rather than made directly, so finishing happens on the main thread on
        // a later loop turn, even when it is requested from a background task. The caller returns
        // before the activity finishes.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SimpleAppDownloadActivity_.super.finishActivity();
            }

        }
        );
    }

    @Override
    public void markCacheDirty() {
        // Runs the parent's markCacheDirty off the calling thread and returns without waiting for
        // it to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SimpleAppDownloadActivity_.super.markCacheDirty();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SimpleAppDownloadActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, SimpleAppDownloadActivity_.class);
        }

        @Override
        public void startForResult(int requestCode) {
            // An Activity context receives the result under requestCode. Any other context starts
            // the activity plainly, and requestCode is dropped.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }

        public SimpleAppDownloadActivity_.IntentBuilder_ app(WebApp app) {
            // Stores app as a Serializable extra under APP_EXTRA and returns this builder for
            // chaining. injectExtras_ reads it back with getSerializable.
            return super.extra(APP_EXTRA, ((Serializable) app));
        }

    }

}
