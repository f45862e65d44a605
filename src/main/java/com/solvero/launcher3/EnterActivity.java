/*
 * Entry activity with two roles, chosen by the AD_NUMBER extra. With AD_NUMBER, it records the
 * number in static fields and opens Launcher. Without it, it returns RESULT_OK with the widget id,
 * as a widget configuration result, and finishes.
 */
package com.solvero.launcher3;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

public class EnterActivity extends Activity {

    /**
     * Process-wide static state set when the activity is opened with an ad number.
     */
    public static boolean isAd = false;
    /**
     * Integer.MIN_VALUE marks that no ad number has been set, the same value that means the extra
     * is absent.
     */
    public static int listItem = Integer.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView( R.layout.ad_layout);
        
        int adNumber = getIntent().getIntExtra("AD_NUMBER", Integer.MIN_VALUE); 
        int mAppWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // A missing AD_NUMBER extra reads as Integer.MIN_VALUE, which selects the widget branch.
        if(adNumber != Integer.MIN_VALUE) {
        	EnterActivity.isAd = true;
        	EnterActivity.listItem = adNumber;        	   	
        	Intent intent = new Intent( getApplicationContext(), Launcher.class);
            // This branch does not call finish, so the activity stays on the back stack.
            startActivity(intent);

        } else {
            Intent resultValue = new Intent();
            // The widget id is returned unchanged, or INVALID_APPWIDGET_ID when absent.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
}
