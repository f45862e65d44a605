package tv.teldelio.home;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tv.teldelio.home.data.InstalledApp;

/**
 * Asks whether to take one app off the recently played row; yes deletes its RECENTLY_LAUNCHED
 * rows. Either button closes the dialog, and the caller's dismiss listener rebuilds the row.
 */
public class RemoveFromRecentlyPlayedDialog extends Dialog {

    private InstalledApp mApp;

    public RemoveFromRecentlyPlayedDialog(Activity activity, InstalledApp app) {
        super(activity);
        this.mApp = app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recent_app_dialog_box);
        ((TextView) findViewById(R.id.txt_dialog_msg)).setText(
                getContext().getString(R.string.recently_played_remove_message, mApp.title));
        ((Button) findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DbHelper(getContext()).removeFromRecenltyPlayed(mApp);
                dismiss();
            }
        });
        ((Button) findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
