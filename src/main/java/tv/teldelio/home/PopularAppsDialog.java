/*
 * Dialog that shows a grid of up to ten popular apps that are not installed yet, and sends a tap
 * to the Play Store or to an S2P setup flow. After construction, initialize must be called: it
 * inflates the layout, wires the close, grid and checkbox listeners, then starts downloadtask. In
 * the background the task fetches a ranked list, sorts it by rank from high to low, skips
 * installed packages and fetches details for each remaining app until ten have loaded.
 * onPostExecute shows the dialog only when at least one app loaded, so a failed download leaves it
 * hidden. refinedAppsList links the task, the adapter and the click handler.
 */
package tv.teldelio.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirino.utils.GoogleMarketHelper;
import com.mirino.utils.Misc;
import com.mirino.utils.S2PHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import tv.teldelio.home.data.AppDetails;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.Utils;

public class PopularAppsDialog extends Dialog {

	public static final boolean DBG = false;
	Context mContext;
	GridView mgridView;
	CheckBox dontshowCheckBox;
	myAdapter madapter;
	private final static String TAG = "bluestacksHome";
	List refinedAppsList;
	/**
	 * Both helpers are static, so each new dialog replaces the instances used by every other
	 * dialog.
	 */
	private static S2PHelper s2pHelper;
	private static GoogleMarketHelper googleMarketHelper;
	
	public PopularAppsDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		this.mContext = context;
		setCancelable(true);
		s2pHelper = new S2PHelper(mContext);
		googleMarketHelper = new GoogleMarketHelper(mContext);
	}

	public void initialize(){
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popular_apps_dialog, null);

		setContentView(view);
		ImageView crossView = (ImageView) view.findViewById(R.id.crossView);

		crossView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopularAppsDialog.this.dismiss();
			}
		});

		// Both flags are read once, when initialize runs, and the click listener keeps those
		// values. Later changes to the market or S2P state are not seen until the dialog is
		// rebuilt.
		final boolean isMarketActivated = googleMarketHelper.isMarketActivated();
		final boolean isS2PMappingDone = s2pHelper.isS2PMappingDone();
		mgridView = (GridView) view.findViewById(R.id.popular_apps_gridView);

		mgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				
				// Grid positions index refinedAppsList directly, because the adapter is built from
				// that same list.
				AppDetails app = (AppDetails) refinedAppsList.get(position);
				// Without the latest market app, a tap only logs and does nothing.
				if(!Utils.isLatestMarketInstalled(mContext)){
					Log.d(TAG,"PopularApps: Play not installed,exiting...");
					
				}
				else{
					// DO_NOTHING is chosen when the market is activated and S2P mapping is done,
					// or when the "com.mirino.s2p" package is absent. For example, activated true,
					// mapping false and the package installed gives S2P_SETUP.
					Constants.InstallAction action =
                            (isMarketActivated && isS2PMappingDone) ||
                            !Misc.isPackageInstalled(mContext, "com.mirino.s2p")
                            ? Constants.InstallAction.DO_NOTHING
                            : Constants.InstallAction.S2P_SETUP;
					
					switch (action) {
					case NO_MARKET:
		                NoMarketActivity_.intent(mContext).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
		                break;
		            case S2P_SETUP:
		            	s2pHelper.startS2PGPSetup(app.pkg, app.title);
		            	break;
		            // DO_NOTHING lands here: it records a click stat for the package, then opens
		            // that app's details page, pinned to the Play Store package through
		            // setPackage.
		            default:
				         String url = "https://play.google.com/store/apps/details?id=" + app.pkg ;
						
						BackgroundUtils_.getInstance_(mContext)
						.sendPopularAppClickStatToCloud(app.pkg);
						
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setPackage("com.android.vending");
						i.setData(Uri.parse(url));
						mContext.startActivity(i);
						break;
					}
				}
				
			}
		});
		
		dontshowCheckBox = (CheckBox) view.findViewById(R.id.dontshow_checkBox);
		dontshowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is written on every toggle, so unchecking undoes a previous
				// check.
				Utils.setDontShowPopularDialog(mContext, isChecked);				
			}
		});
	
		// This runs last, after mgridView is assigned, because onPostExecute sets the adapter on
		// it.
		new downloadtask().execute();
	}

	public class downloadtask extends AsyncTask<Object, Object, List> {
		/**
		 * Written in doInBackground and read in onPostExecute, so either an empty response or an
		 * exception suppresses the dialog.
		 */
		boolean success = true;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected List doInBackground(Object... args) {
			List modifiedapps = null;

			LinkedList<String> urls = new LinkedList<String>();
			urls.add("https://service.example/getpopularapps?oem="+Constants.getOEM(mContext));
			String Json = Utils.downloadJson(urls);
			try {

				// A null or empty response marks failure, and null is returned without parsing.
				if (Json == null || Json.equals("")) {
					success = false;
					Log.d(TAG,"Popular apps not downloaded properly");
				} else
					modifiedapps = getRefinedApps(Json);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			return modifiedapps;
		}

		@Override
		protected void onPostExecute(List refinedApps) {
			super.onPostExecute(refinedApps);
			// Failure, null or an empty result all return without show, so the dialog never
			// appears.
			if (!success || refinedApps == null || refinedApps.size() == 0)
				return;

			show();
			refinedAppsList = refinedApps;
			madapter = new myAdapter();
			mgridView.setAdapter(madapter);

		}

		public List getRefinedApps(String Json) throws JSONException {

			List<BasicApp> basicapps = BasicApp.build(Json);
			// Subtracting a from b orders ranks from high to low. With ranks 3 and 7, the app
			// ranked 7 comes first.
			Collections.sort(basicapps, new Comparator<BasicApp>() {
				@Override
				public int compare(BasicApp a, BasicApp b) {
					return b.rank - a.rank;
				}
			});

			List<AppDetails> modifiedapps = new ArrayList<AppDetails>();

			int i = 0;
			int limit = 10;
			
			// Details are downloaded one app at a time on this background thread. Installed
			// packages, empty responses and null builds are skipped without counting toward the
			// limit, so more than ten downloads can happen before ten apps load.
			for (BasicApp app : basicapps) {
				if (Utils.isInstalled(mContext, app.pkgName))
					continue;

				LinkedList<String> urls = new LinkedList<String>();
				urls.add("https://details.example/op/appinfo?id=" + app.pkgName);
				String appJson = Utils.downloadJson(urls);

				if (appJson == null || appJson.equals(""))
					continue;

				AppDetails appdetails = AppDetails.build(appJson);
				if (appdetails != null) {
					modifiedapps.add(appdetails);
					i++;
				}

				// i counts only apps that were added, so the loop stops right after the tenth one
				// is added, or when the sorted list runs out.
				if (i >= limit) {
					break;
				}

			}

			return modifiedapps;
		}
	}

	private class myAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// refinedAppsList is assigned before this adapter is created, so it is not null here.
			return refinedAppsList.size();
		}

		@Override
		public Object getItem(int position) {
			return refinedAppsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			AppDetails app = (AppDetails) refinedAppsList.get(position);
			popularAppsHolder holder;
			// The tile is inflated once and its views are kept in a holder stored as the tag.
			// Recycled tiles then skip findViewById.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.app_tile, null);

				holder = new popularAppsHolder();
				holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
				holder.appName = (TextView) convertView.findViewById(R.id.appTitle);
				convertView.setTag(holder);
			} else {
				holder = (popularAppsHolder) convertView.getTag();
			}

			holder.appName.setText(app.title);
			// The icon loads asynchronously. On failure the fallback drawable is set, and on
			// success the bitmap is put on the view the loader hands back.
			Utils.getImageLoader(mContext).displayImage(app.iconUrl, holder.appIcon,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

							 if (view != null)
			                    ((ImageView) view).setImageResource(R.drawable.bluestacks_icon);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							if (view != null) {
								ImageView imageView = (ImageView) view;
								imageView.setImageBitmap(loadedImage);

							}
						}
					});
			return convertView;
		}

		public class popularAppsHolder {
			public ImageView appIcon;
			public TextView appName;
		}
	}
	  
}
