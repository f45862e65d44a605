package com.solvero.launcher3;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * The launcher's home activity, started by EnterActivity. Its start loads the hidden-packages
 * file, builds the ad row (shown in R.id.launcher on resume) and runs the update check.
 */
public class Launcher extends Activity {

    /** The device's advertising id; null while no ad-id service has answered. */
    public static AdInfo adInfo;

    public interface AdInfo {
        String getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        LauncherAppState.setApplicationContext(getApplicationContext());
        HidePackagesReceiver.loadBstData(this);
        AdHandler.InitializeAdHnandler(this, this, (ViewGroup) findViewById(R.id.launcher), null);
        new UpdateCheck(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHandler.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdHandler.onDestroy();
    }
}
