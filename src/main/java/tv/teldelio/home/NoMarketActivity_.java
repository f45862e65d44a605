/*
 * Adds a static intent(context) entry point returning a builder aimed at this subclass, so starts
 * made through it open NoMarketActivity_. The builder's startForResult picks the start call based
 * on the kind of context.
 */
package tv.teldelio.home;

import android.app.Activity;
import android.content.Context;

import org.androidannotations.api.builder.ActivityIntentBuilder;

/**
 * Nothing to inject: the subclass only gives the activity its intent builder.
 */
public final class NoMarketActivity_
    extends NoMarketActivity
{


    public static NoMarketActivity_.IntentBuilder_ intent(Context context) {
        return new NoMarketActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<NoMarketActivity_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, NoMarketActivity_.class);
        }

        @Override
        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. From any other Context the intent is started
            // plainly and requestCode is ignored.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                activity.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }

    }

}
