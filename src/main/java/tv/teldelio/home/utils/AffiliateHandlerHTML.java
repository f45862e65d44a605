/*
 * Started service that sends the user to the store for a package or a search keyword. A "search::"
 * prefix in app_pkg runs a keyword search. Any other value is looked up in the cached
 * channel_apps.json, and an entry whose description is "affiliate" counts as an offer. An offer's
 * apkUrl goes to AffiliateHandler.launchPlaynUrlRedirect; .apk URLs are left to the HTML side;
 * everything else opens the store details page. While S2P mapping is pending and not ignored,
 * setup starts instead. When the store is not activated, an account prompt comes first.
 */
package tv.teldelio.home.utils;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mirino.api.HCC;
import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.Misc;
import com.mirino.utils.S2PHelper;
import com.google.common.base.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.TeldeLioMain_;
import tv.teldelio.home.data.WebApp;

public class AffiliateHandlerHTML extends Service {
	
	public String tracking_url = "";
	public String app_pkg = "";
	public Boolean referrer_only = false;
	
	public String keyword = "";
	
	private S2PHelper s2pHelper;
	public Context context;
	public String TAG = "AffiliateHandlerHTML";
	
	public String channelsJsonString;
	public JSONArray ChannelsJSON = null;
	public WebApp mOfferWebApp;
	
	public Boolean is_offer = false;
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		
		Bundle extras = intent.getExtras();
		
		// The service object persists across starts, so per-request state is reset here to keep an
		// earlier command's offer from leaking into this one.
		referrer_only = false;
		is_offer = false;
		mOfferWebApp = null;
		
		if(extras != null)
		{
			// When extras are null, app_pkg keeps its value from the previous start, initially "".
			app_pkg = extras.getString("app_pkg");
			
			String is_referrer_reqd = extras.getString("referrer_only");
			if(is_referrer_reqd != null && is_referrer_reqd.equalsIgnoreCase("true"))
				referrer_only = true;
		}
		
		context = getApplicationContext();
		s2pHelper = new S2PHelper(context);
		// Skip the S2P checks when feature bit 0x800 is set or the S2P package is not installed
		Boolean ignore_s2p = false;
		if((Constants.getAppsFeaturesBit(getApplicationContext())&HCC.BST_SKIP_S2P_WHILE_LAUNCHING_APP) != 0 || !Misc.isPackageInstalled(context, "com.mirino.s2p"))
			ignore_s2p = true;

		// With limit -1 the split keeps an empty tail, so "search::chess games" gives "chess
		// games" and "search::" gives "".
		if(app_pkg.contains("search::")) {
            // While mapping is pending, the whole app_pkg goes to setup with an empty tag, and no
            // search runs on this start.
            if (!ignore_s2p && !s2pHelper.isS2PMappingDone()) {
                s2pHelper.startS2PGPSetup(app_pkg,"");
            } else {
                keyword = app_pkg.split("::", -1)[1];
                Log.d(TAG, "Searching Play for: " + keyword);
                if (ignore_s2p && !new GoogleMarketHelper(context).isMarketActivated()) {
                    AccountManager acm = AccountManager.get(context);
                    // The callback gets the keyword and a null package, the reverse of the details
                    // path below.
                    acm.addAccount("com.google",
                            "ah", null, new Bundle(),
                            TeldeLioMain_.mTeldelioMainInstance,
                            new OnAccountAddComplete(context, null, keyword),
                            null);
                } else {
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW);
                    // NEW_TASK is needed because the activity is started from a Service context.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    browserIntent
                            .setPackage("com.android.vending");
                    browserIntent
                            .setData(Uri
                                    .parse("market://search?q=" + Uri.encode(keyword)));
                    startActivity(browserIntent);
                }
            }
			return START_NOT_STICKY;
		}
		
		// A missing or empty cache skips the lookup, leaving mOfferWebApp null and is_offer false.
		channelsJsonString = Utils.readCachedFile(context, "channel_apps.json");
		
		if(!Strings.isNullOrEmpty(channelsJsonString))
		{
		JSONObject channelJson = null;
		try
		{
			ChannelsJSON = new JSONArray(channelsJsonString);
			 // Scanning from the end means the last entry with a given pkgName wins.
			 for (int i = ChannelsJSON.length() - 1; i >= 0; i--)
			 {
				channelJson = ChannelsJSON.getJSONObject(i);
				if(channelJson.getString("pkgName").equals(app_pkg))
				 {
					// build can return null when the entry lacks channel ids, while is_offer is
					// still set below; later branches check mOfferWebApp for null.
					mOfferWebApp = WebApp.build(channelJson);
					// A missing description throws after mOfferWebApp is set, leaving is_offer
					// false; an entry without pkgName aborts the whole scan.
					is_offer = channelJson.getString("description").equals("affiliate")? true : false;
					break;
				}					
			 }

		}
		catch(JSONException e)
		{
			// The error is only printed, and handling goes on with whatever the scan had set.
			e.printStackTrace();
		}
		}
		if(referrer_only)
		{
            // In referrer-only mode, a package with no offer leads to no store launch at all.
            if(is_offer && mOfferWebApp!=null) {
                Log.d("affiliate", "referral_only, Offer found for pkg :" + mOfferWebApp.pkg + " getting referral...");

                // The referrer-only call passes true here, and the click path below passes false.
                AffiliateHandler.launchPlaynUrlRedirect(mOfferWebApp.apkUrl, mOfferWebApp.pkg, this, true, ignore_s2p);

            }
            else
                Log.d("affiliate", "referral_only : no offer for this pkg, returning...");
		}
		else
		{
			// The affiliate-tagged check must come first, because the untagged check below would
			// also match offers.
			if(!ignore_s2p && !s2pHelper.isS2PMappingDone() && is_offer)
            {
                s2pHelper.startS2PGPSetup(app_pkg, "affiliate");
                return START_NOT_STICKY;
            }

            if(!ignore_s2p && !s2pHelper.isS2PMappingDone()){
                s2pHelper.startS2PGPSetup(app_pkg,"");
                 return START_NOT_STICKY;
            }

			if(mOfferWebApp!=null && mOfferWebApp.apkUrl!=null && is_offer) {
				Log.d("affiliate", "handling sponsored ad click");

                AffiliateHandler.launchPlaynUrlRedirect(mOfferWebApp.apkUrl, mOfferWebApp.pkg, this, false, ignore_s2p);

			}
			else if (mOfferWebApp != null && mOfferWebApp.apkUrl != null && mOfferWebApp.apkUrl.endsWith(".apk")) {
				Log.i("affliate", mOfferWebApp.pkg + " seems like a CDN app. Returning from service so that HTML could handle downloading/installing");
				return START_NOT_STICKY;
				 
			} else {
                if(ignore_s2p && !new GoogleMarketHelper(context).isMarketActivated())
                {
                    // The main activity is launched first when no instance is recorded, because
                    // addAccount takes that instance as its activity.
                    if(TeldeLioMain_.mTeldelioMainInstance == null){
                        Intent mainActivityIntent = new Intent(context, TeldeLioMain_.class);
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainActivityIntent);
                    }

                    AccountManager acm = AccountManager.get(getApplicationContext());
                    acm.addAccount("com.google",
                            "ah", null, new Bundle(),
                            TeldeLioMain_.mTeldelioMainInstance,
                            new OnAccountAddComplete(context, app_pkg, null),
                            null);
                }
                else
                {
                    Log.d("affiliate","No offer found. Opening Play Store without referrer");

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + app_pkg));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(browserIntent);
                }
			}
		}
		
		// Every path returns START_NOT_STICKY, so the system will not restart the service with a
		// null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service can only be started.
		return null;
	}
	}
