/*
 * Builds a row holding a ListView, inserts it into the launcher's frame, and reports the row's
 * children to LauncherAdWidgetProvider.updateAd as install-shortcut intents. When a child is
 * added, the listener sends either a status update for a name already recorded or a new shortcut
 * built from the child's icon, label and position. When a child is removed, it sends the stored
 * number with an empty name. All state is static, so InitializeAdHnandler must run before onResume
 * or any adapter getView, because they read mContext, mLauncher, mRow and mAds.
 */
package com.solvero.launcher3;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdHandler {
	
	private static String AdId = "YOUR_AD_ID";

	public static Launcher mLauncher;
	public static Context mContext;
	public static Workspace mWorkspace;
	static int views = 4;
	
        public static BubbleTextAdapter mAdIconAdapter;
        public static View[] mAds;

        public static View mRow;

	/**
	 * Fields are assigned before inflating because the adapter and onResume read them. The row is
	 * inflated against pager without attaching; onResume adds it to the frame later.
	 */
	public static void InitializeAdHnandler(Context context, Launcher launcher, ViewGroup pager, Workspace workspace) {
		mContext = context;
		mLauncher = launcher;
		mWorkspace = workspace;
                mAds = new View[4];
		

	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        RelativeLayout ll1 = (RelativeLayout)inflater.inflate(R.layout.ad_layout_parent, pager, false);
		ll1.setFocusable(false);
		ll1.setFocusableInTouchMode(false);
		mRow = ll1;

		final ListView listView = (ListView)mRow.findViewById(R.id.listview_ad);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() 
{
@Override
   public void onChildViewAdded(View parent, View child) {
		// The new child is the last one, so its index is the child count minus one; the first
		// child added gets 0.
		int index = listView.getChildCount()-1;
		child.setVisibility(View.INVISIBLE);
		if (listView.getChildCount() > 0) {
		RelativeLayout rl1 = (RelativeLayout)child.findViewById(R.id.ad_icon);
		ImageView ci = (ImageView)rl1.findViewById(R.id.iv_ad_icon);
                                Drawable d = ci.getDrawable();
		TextView txt_tv = (TextView)rl1.findViewById(R.id.tv_ad_icon);
 		String appname = txt_tv.getText().toString();
                                try {

					// If a recorded view already carries this app name, only a status update with
					// an empty name and the child's number is sent, and no new shortcut is made. A
					// child whose tag is not an Integer makes the cast throw; the exception is
					// printed and the new-shortcut path below runs.
					for (View v : mAds) {
						if (v != null && v.getTag(R.id.tv_ad_icon) != null && v.getTag(R.id.tv_ad_icon).equals(appname)) {
				                        int adId = (Integer)child.getTag();
					                // Create an intent and add extra parameters to it
							Intent shortcutintent = new Intent("com.solvero.launcher3.action.INSTALL_SHORTCUT");
			                        	shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "");
			                        	shortcutintent.putExtra("AD_NUMBER", adId);
					                // Update ad provider with new status
         	                        		LauncherAdWidgetProvider.updateAd(context, shortcutintent);
							return;
						}
					}
				} catch (Exception e)  { e.printStackTrace(); }


			    // This intent is nested as EXTRA_SHORTCUT_INTENT, so the shortcut opens
			    // EnterActivity with the same number.
			    Intent intent = new Intent(context, EnterActivity.class);
			    intent.putExtra("AD_NUMBER", listView.getChildCount()-1);

		   	Intent shortcutintent = new Intent("com.solvero.launcher3.action.INSTALL_SHORTCUT");
		    	shortcutintent.putExtra("duplicate", true);
		    	// Set the name of the application and intent;
		    	shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);

			// A null drawable skips the whole block, so the child is neither reported nor
			// recorded. A drawable that is not a BitmapDrawable throws here, outside the try.
			BitmapDrawable bd = (BitmapDrawable) d;
			if (bd  != null) {

		                shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());

		    		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,  intent);
		    		shortcutintent.putExtra("AD_NUMBER", listView.getChildCount()-1);
				// Update ad provider with new status
		    		LauncherAdWidgetProvider.updateAd(context, shortcutintent);
				// The stored view keeps the app name as its tag under R.id.tv_ad_icon so later
				// additions can be matched against it. The child's plain tag becomes its number,
				// which is what onChildViewRemoved reads.
				mAds[index] = child;
				mAds[index].setTag(R.id.tv_ad_icon, appname);
				child.setTag(listView.getChildCount()-1);
				}


		}

			}
   @Override
   public void onChildViewRemoved(View parent, View child) {
			// Reads the Integer tag set when the child was added. A missing or non-Integer tag
			// makes this throw, and nothing is sent.
			try {
				int adId = (Integer)child.getTag();

				Intent shortcutintent = new Intent("com.solvero.launcher3.action.INSTALL_SHORTCUT");
	                        	shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "");
	                        	shortcutintent.putExtra("AD_NUMBER", adId);
				LauncherAdWidgetProvider.updateAd(context, shortcutintent);
			} catch (Exception e) { }
   }
});

		// A single empty string gives the adapter a count of one.
		mAdIconAdapter =  new BubbleTextAdapter(launcher, new String[] {""});

	}

	/**
	 * Supplies the item views, each with an icon and a label, and records the rows it hands out in
	 * the shared mAds array.
	 */
	private static class BubbleTextAdapter extends BaseAdapter {

		String[] arr;
		Launcher launcher;
		
		BubbleTextAdapter(Launcher launcher, String[] arr) {
			this.launcher = launcher;
			this.arr = arr;
		}
 			

		@Override
		public int getCount() {
			return arr.length;
		}

		@Override
		public Object getItem(int pos) {
			return arr[pos];
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder = null;

			// Inflates only when no recycled view is given and stores a Holder as the row's tag,
			// so a reused row reads its Holder back.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        View ll1 = inflater.inflate(R.layout.ad_layout, parent, false);
				
				holder = new Holder();
				holder.iv = (ImageView) ll1.findViewById(R.id.iv_ad_icon);
                		holder.tv = (TextView) ll1.findViewById(R.id.tv_ad_icon);
        	        	holder.tv.setText(""); 
				row = ll1;
				row.setTag(holder);
			} else {
				holder = (Holder) row.getTag();
			}

			// Only positions 0 to 2 are recorded in mAds, which the add listener checks for
			// matching app names.
			if (pos < 3) {
				mAds[pos] = row;
			}

			return row;
		}
		
		class Holder {
			ImageView iv;
			TextView tv;
		}
		
	}
	

	/**
	 * Scans the launcher frame for mRow and adds it only if it is absent, so repeated resumes do
	 * not insert it twice. Nothing happens if the frame is not found.
	 */
	public static void onResume() {
	
		ViewGroup decorView = (ViewGroup)mLauncher.getWindow().getDecorView();
		FrameLayout mFullscreenField = (FrameLayout) mLauncher.findViewById(R.id.launcher);
  		if (mFullscreenField != null) {
			boolean view_added = false;
    		  for (int j = 0; j < mFullscreenField.getChildCount(); j++) {

				if (mFullscreenField.getChildAt(j).equals(mRow)) {
					view_added = true;
					break;
				}

			}

				if (!view_added) {
					mFullscreenField.addView(mRow);
					mFullscreenField.invalidate();
				}

		}
	}
	
	public static void onDestroy() {
		
	}
}
