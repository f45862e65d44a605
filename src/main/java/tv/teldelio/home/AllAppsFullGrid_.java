/*
 * Subclass of AllAppsFullGrid that wires it up through AndroidAnnotations. Before the base
 * onCreate it sets mPrefs and the channel fields from the intent extras. setContentView then
 * triggers onViewChanged, which binds the label and grid views and calls onReady. finishActivity
 * is moved onto the main thread and markCacheDirty onto a background executor. intent(context)
 * returns a builder that writes extras under the same keys injectExtras_ reads.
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
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MyPrefs_;

/**
 * Extras are read from the intent before super.onCreate, and again whenever setIntent is called.
 * An extra missing from the intent leaves its field as it was.
 */
public final class AllAppsFullGrid_
    extends AllAppsFullGrid
    implements HasViews, OnViewChangedListener
{

    /**
     * This instance's notifier. onCreate makes it current, so the registration in init_ attaches
     * this activity to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String CHANNEL_BEAN_EXTRA = "channelBean";
    public final static String CHANNEL_NAME_EXTRA = "channelName";
    public final static String CHANNEL_TYPE_EXTRA = "channelType";
    /**
     * Main-looper handler, used so finishActivity runs on the UI thread whichever thread calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only during init_ and the base onCreate, so registrations made
        // then reach this activity. Restoring the previous notifier afterwards keeps other
        // components' registrations separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs first so that mPrefs and the extras are already set when the base onCreate,
        // and any setContentView inside it, uses them.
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
        // Notifying after the layout is set binds the view fields, so they stay null until
        // setContentView has been called.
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

    public static AllAppsFullGrid_.IntentBuilder_ intent(Context context) {
        return new AllAppsFullGrid_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id gives null here. A view of another type under that id makes the cast throw
        // ClassCastException.
        mChannelTextView = ((TextView) hasViews.findViewById(R.id.channelLabel));
        mGridView = ((GridView) hasViews.findViewById(R.id.allAppsGrid));
        // onReady runs only after the views are bound, and again after each setContentView call.
        onReady();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // containsKey is used instead of a null check: a key present with a null value sets
            // the field to null, while a missing key keeps the earlier value.
            if (extras_.containsKey(CHANNEL_BEAN_EXTRA)) {
                channelBean = ((ChannelBean) extras_.getSerializable(CHANNEL_BEAN_EXTRA));
            }
            if (extras_.containsKey(CHANNEL_NAME_EXTRA)) {
                channelName = extras_.getString(CHANNEL_NAME_EXTRA);
            }
            if (extras_.containsKey(CHANNEL_TYPE_EXTRA)) {
                channelType = ((ChannelBean.ChannelType) extras_.getSerializable(CHANNEL_TYPE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so the fields follow the newest intent; keys absent from it keep
        // their values.
        injectExtras_();
    }

    @Override
    public void finishActivity() {
        // Because the call is posted, the base finishActivity runs later on the main thread, not
        // before this method returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                AllAppsFullGrid_.super.finishActivity();
            }

        }
        );
    }

    @Override
    public void markCacheDirty() {
        // The base markCacheDirty is queued with zero delay and runs on a worker thread; this
        // method returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AllAppsFullGrid_.super.markCacheDirty();
                } catch (Throwable e) {
                    // Anything thrown by the base method goes to the default uncaught-exception
                    // handler rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AllAppsFullGrid_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, AllAppsFullGrid_.class);
        }

        @Override
        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. From any other Context a plain start is made
            // and requestCode goes unused.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }

        public AllAppsFullGrid_.IntentBuilder_ channelBean(ChannelBean channelBean) {
            // The cast picks the Serializable overload of extra, matching the getSerializable read
            // in injectExtras_ under the same key.
            return super.extra(CHANNEL_BEAN_EXTRA, ((Serializable) channelBean));
        }

        public AllAppsFullGrid_.IntentBuilder_ channelName(String channelName) {
            return super.extra(CHANNEL_NAME_EXTRA, channelName);
        }

        public AllAppsFullGrid_.IntentBuilder_ channelType(ChannelBean.ChannelType channelType) {
            return super.extra(CHANNEL_TYPE_EXTRA, ((Serializable) channelType));
        }

    }

}
