/*
 * Handles the result of an account-add request: if it finishes without cancellation or error, it
 * closes the login tab, waits about two seconds, then opens a store details page for appPkg, or a
 * store search for keyward when appPkg is null.
 */
package tv.teldelio.home.utils;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.IOException;

public class OnAccountAddComplete implements AccountManagerCallback<Bundle> {

    private Context context;
    private String appPkg;
    private String keyward;
    
    public OnAccountAddComplete(Context context, String appPkg, String keyward) {
        this.context = context;
        this.appPkg = appPkg;
        this.keyward = keyward;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
        Bundle bundle = null;
        try
        {
            // getResult blocks until the request completes; each of the three failures returns
            // here, so nothing is closed or launched.
            bundle = result.getResult();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            return;
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        BackgroundUtils_.getInstance_(context).closeTab("com.google.android.gsf.login");
        // 2000 ms with 1000 ms ticks; onTick is empty, so this only delays the launch in onFinish.
        new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // For this one package name, the app is also launched through launchAppViaHCC, and
                // the details intent below is still sent.
                if(appPkg != null && appPkg.equals("com.android.vending"))
                {
                    BackgroundUtils_.getInstance_(context).launchAppViaHCC(appPkg , null);
                }
                // appPkg takes priority over keyward, and only the search intent is pinned to a
                // package; with both null, this empty intent is never started.
                Intent in = new Intent();
                if (appPkg != null) {
                    in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + appPkg));
                } else if (keyward != null) {
                    in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="
                            + Uri.encode(keyward)));
                    in.setPackage("com.android.vending");
                }
                if (appPkg != null || keyward != null) 
                {
                    // NEW_TASK is required when the context is not an activity.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(in);
                    Log.i("bluestacksHome", "Started market with pkg " + appPkg);
                }
            }
        }.start();
    }
}
