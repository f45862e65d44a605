/*
 * Extends SearchActivity so that mPrefs exists before the parent's onCreate runs, and so that the
 * search views are looked up and onReady is called right after any setContentView call.
 * fillAllWebApps and fetchAppStoreJson run the parent's code on a BackgroundExecutor thread rather
 * than on the caller's thread. onCreate makes this activity's OnViewChangedNotifier the current
 * one while the parent's onCreate runs, and each setContentView overload fires it, which calls
 * onViewChanged. The static intent() helper returns a builder whose Intent targets this class.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tv.teldelio.home.data.MyPrefs_;

public final class SearchActivity_
    extends SearchActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current first means the registration in init_ lands on
        // it. The previous notifier is put back once the parent's onCreate returns, so later
        // registrations elsewhere are not sent here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // mPrefs is created before super.onCreate, so the parent's onCreate can already read
        // preferences.
        mPrefs = new MyPrefs_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // This fires only after the layout is in place, so onViewChanged can find the views.
        // Because onViewChanged then calls onReady, the parent's view setup runs inside this
        // setContentView call.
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

    public static SearchActivity_.IntentBuilder_ intent(Context context) {
        return new SearchActivity_.IntentBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the id is absent from the current layout. A view of another
        // type under the id fails the cast with ClassCastException.
        searchGridView = ((GridView) hasViews.findViewById(R.id.searchResultGrid));
        searchTextView = ((EditText) hasViews.findViewById(R.id.searchBox));
        playSearchSection = ((LinearLayout) hasViews.findViewById(R.id.playSearchSection));
        searchButton = ((ImageButton) hasViews.findViewById(R.id.searchButton));
        shadowLine = hasViews.findViewById(R.id.shadow_line);
        onReady();
    }

    @Override
    public void fillAllWebApps() {
        // This returns at once, and the parent's fillAllWebApps runs later on a BackgroundExecutor
        // thread. Any view work it does has to be posted back to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SearchActivity_.super.fillAllWebApps();
                } catch (Throwable e) {
                    // A Throwable from the parent's method goes to the default uncaught exception
                    // handler, together with the worker thread, instead of propagating out of the
                    // task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void fetchAppStoreJson() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SearchActivity_.super.fetchAppStoreJson();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SearchActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, SearchActivity_.class);
        }

        @Override
        public void startForResult(int requestCode) {
            // Only an Activity context can get a result back under requestCode. Any other context
            // starts the activity plainly, and requestCode is dropped.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }

    }

}
