/*
 * Adds a static intent(context) entry point that returns a ServiceIntentBuilder aimed at this
 * subclass, so starts made through it reach DownloadStatusNotifier_ rather than the base service.
 */
package tv.teldelio.home;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Nothing to inject: the subclass only gives the service its intent builder.
 */
public final class DownloadStatusNotifier_
    extends DownloadStatusNotifier
{


    public static DownloadStatusNotifier_.IntentBuilder_ intent(Context context) {
        return new DownloadStatusNotifier_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<DownloadStatusNotifier_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, DownloadStatusNotifier_.class);
        }

    }

}
