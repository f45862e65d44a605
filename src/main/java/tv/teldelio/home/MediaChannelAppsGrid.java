/*
 * Fills either a grid or a single horizontal row with the media apps that belong to one channel,
 * reading the app list from a cached JSON file or downloading it. Callers set the channel with
 * setChannel and the target view with setGridView or setChannelRow, which also fixes the fill
 * mode, then call refresh. refresh runs fetchChannelDataAndNotify in the background, parseJson
 * filters and sorts the apps into mMediaApps, and initUi then binds the adapter or builds the row
 * tiles on the UI thread. Clicking a tile opens that app's launch scheme as a VIEW intent.
 */
package tv.teldelio.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.teldelio.home.data.ChannelBean;
import tv.teldelio.home.data.MediaApp;
import tv.teldelio.home.data.MyPrefs_;
import tv.teldelio.home.events.Event;
import tv.teldelio.home.utils.Constants;
import tv.teldelio.home.utils.Utils;

@EBean
public class MediaChannelAppsGrid implements AppGridFiller{
	private final static String TAG = "bluestacksHome";

	private Context mContext;
	/**
	 * Filled by parseJson and read by the adapter and fillChannelRow; it holds only apps whose
	 * channel ids include the current channel, sorted by ascending rank.
	 */
	private List <MediaApp> mMediaApps = new ArrayList<>();
    private MediaChannelGridAdapter mMediaChannelGridAdapter;
    /**
     * Set by whichever of setGridView or setChannelRow ran last; while it is still null, initUi
     * takes the row branch.
     */
    private AppGridFiller.FILL_TYPE mFillType;
    private ChannelBean mChannelBean;
    /**
     * -1 marks the screen size as not yet measured; getMaxIconsToFit reads the display once and
     * caches both dimensions.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight;

    private GridView mGridView;
    private View mChannelRow;
    
    @Pref
    MyPrefs_ mPrefs;
	
    public MediaChannelAppsGrid(Context context) {
        mContext = context;
    }

    public class MediaChannelGridAdapter extends BaseAdapter {
		LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return mMediaApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mMediaApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids shift whenever parseJson rebuilds or reorders
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppListHolder holder;
			MediaApp mediaApp = mMediaApps.get(position);
			// Views are recycled: a tile is inflated and its child views cached in an
			// AppListHolder only when convertView is null, otherwise the holder stored in the tag
			// is reused.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.web_app_tile, parent, false);
				holder = new AppListHolder();
				holder.appIconView = (ImageView) convertView.findViewById(R.id.appIcon);
				holder.appNameView = (TextView) convertView.findViewById(R.id.appTitle);
				convertView.setTag(holder);
			}
			else {
				holder = (AppListHolder)convertView.getTag();
			}

			String iconUrl = mediaApp.iconUrl;
			// The hover listener is attached to the title's parent on every bind, recycled views
			// included.
			Utils.setHoverListener((View) holder.appNameView.getParent(), mContext);
	        // Loading is asynchronous; a failure shows the default icon and a success sets the
	        // loaded bitmap on the view passed back.
	        Utils.getImageLoader(mContext).displayImage(iconUrl, holder.appIconView, 
	        		new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					if (view != null)
					{
						((ImageView)view).setImageResource(R.drawable.bluestacks_icon);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (view != null)
					{
		            	ImageView iv = (ImageView)view;
						iv.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
	    	});
	        holder.appNameView.setText(mediaApp.title);
	        // Keeping the app in the holder lets mGridItemClickListener find the clicked app
	        // without indexing mMediaApps.
	        holder.app = mediaApp;
			return convertView;
		}
    }

	/**
	 * The generated subclass posts this to the main thread; the fill type chooses between binding
	 * a fresh adapter to the grid and rebuilding the row.
	 */
	@UiThread
	void initUi() {
        if (mFillType == AppGridFiller.FILL_TYPE.GRID) {
            // A new adapter is created and set on each call, which makes the grid reload from
            // mMediaApps.
            mMediaChannelGridAdapter = new MediaChannelGridAdapter();
            mGridView.setAdapter(mMediaChannelGridAdapter);
            mGridView.setOnItemClickListener(mGridItemClickListener);
        }
        else
        {
    		fillChannelRow();
    		setupMoreApps();
        }
	}

	
	@Background
	 void fetchChannelDataAndNotify() {
		// Nothing is loaded unless Utils.isTeldelioHome is true, so in that case neither the list
		// nor the UI changes.
		if (!Utils.isTeldelioHome(mContext))
			return;
		
		// The cache is tried first and the network is used only when the cached file is missing or
		// empty; if the download also yields nothing, the null string makes parsing fail inside
		// parseJson, whose catch blocks keep the previous list and still call initUi.
		String mediaJsonString = Utils.readCachedFile(mContext, "media_apps.json");
		if (Strings.isNullOrEmpty(mediaJsonString)) {
			if (Utils.isNetworkConnected(mContext)) {
				mediaJsonString = fetchAndSaveJson();
			} else {
				Log.e(TAG, "Could not fetch media apps from disk or network");
				return;
			}
		}
		parseJson(mediaJsonString);

	}

	/**
	 * Downloads from the URLs given by Constants.getMediaAppsUrl, caches the text, and records the
	 * save time in mediaAppsLastUpdated only when the write succeeds; an empty or null download
	 * returns null and leaves the cache untouched.
	 */
	String fetchAndSaveJson() {
		List<String>  urls = Constants.getMediaAppsUrl(mPrefs, mContext);
		String jsonString = Utils.downloadJson(urls );
	
		if (Strings.isNullOrEmpty(jsonString)) {
			jsonString = null;
		} else {
			boolean done = Utils.writeFileToCache(mContext, "media_apps.json", jsonString);
			if (done) {
				mPrefs.edit().mediaAppsLastUpdated().put(System.currentTimeMillis()).apply();
			}
		}
		return jsonString;
	}

	void parseJson(String channelsJsonString) {
		
		try {
			JSONArray appsArray = new JSONArray(channelsJsonString);
			// Cleared only after the text parses as an array, so a malformed document keeps the
			// previous list.
			mMediaApps.clear();
			for (int i = 0; i < appsArray.length(); i++) {
				try {
					JSONObject appJsonObj = appsArray.getJSONObject(i);
					// Apps that build as null or do not list this channel's id are skipped; an
					// element that fails to parse is logged and the loop goes on to the next one.
					MediaApp app = MediaApp.build(appJsonObj);
					// mChannelBean must be set before refresh; a null channel throws
					// NullPointerException here, which the outer catch logs.
					if (app != null && app.channelIds.contains(mChannelBean.id)) {
						mMediaApps.add(app);
					}
				}
				catch (JSONException e) {
					Log.e(TAG, "Error parsing JSON " + appsArray.getString(i), e);
				}
			}
			// Sorts by ascending rank, so ranks 3, 1, 2 become 1, 2, 3; ranks must stay far enough
			// from the int limits that their difference cannot overflow.
			Collections.sort(mMediaApps, new Comparator<MediaApp>() {
                @Override
                public int compare(MediaApp p1, MediaApp p2) {
                    return p1.rank - p2.rank;
                }
            });
		}
		catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON" , e);
		}
		catch (NullPointerException e) {
			Log.e(TAG, "NPE in parsing json" );
		}
		
		// Runs even after a parse error, so the view is rebuilt from whatever list remains.
		initUi();
	}

	
	 AdapterView.OnItemClickListener mGridItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Relies on grid tiles carrying an AppListHolder tag, which getView sets on every tile
    		// it inflates.
    		AppListHolder holder = (AppListHolder) view.getTag();
    		onClickItem(holder.app);
    	}
    };

	/**
	 * Rebuilds the row from scratch, giving each app a tile of weight 1 and raising the weight sum
	 * with each tile so that the tiles split the row width evenly.
	 */
	private void fillChannelRow() {
		LinearLayout parentLayout = (LinearLayout) mChannelRow.findViewById(R.id.channelRowLayout);
		parentLayout.removeAllViews();
		int i = 1;
		for (final MediaApp app: mMediaApps)
		{
			// i counts the tile being added, so once this tile is added the weight sum equals the
			// number of tiles.
			parentLayout.setWeightSum(i);
			LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bst_web_app_tile, null);
			layout.setFocusable(true);
	        layout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));	        
	        ImageView imageView = (ImageView) layout.findViewById(R.id.appIcon);
	        TextView textView = (TextView) layout.findViewById(R.id.appTitle);
	        Utils.setHoverListener(layout, mContext);
	        Utils.getImageLoader(mContext).displayImage(app.iconUrl, imageView, 
	        		new SimpleImageLoadingListener(){
    			@Override
    			public void onLoadingFailed(
    					String imageUri,
    					View view,
    					FailReason failReason) {
    				if (view != null)
    				{
    					((ImageView)view).setImageResource(R.drawable.bluestacks_icon);
    				}
    			}
		
    			@Override
    			public void onLoadingComplete(
    					String imageUri,
    					View view,
    					Bitmap loadedImage) {
    				if (view != null)
    				{
		            	ImageView iv = (ImageView)view;
    					iv.setImageBitmap(loadedImage);
    				}
    			}
    		});
	        textView.setText(app.title);
	        layout.setTag(app);
	        layout.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	MediaApp app = (MediaApp)v.getTag();
	            	onClickItem(app);
	            }
	        });
	        parentLayout.addView(layout);

    		// Stops once getMaxIconsToFit tiles exist: with a limit of 4, i reaches 5 after the
    		// fourth tile and the loop breaks, and an empty list leaves the row empty.
    		i++;
	        if (i > getMaxIconsToFit(mContext)) {
	            break;
	        }
		}
	}
	
	/**
	 * Landscape widths of 1600 or more give 5 tiles, 1280 or more give 4, 1024 or more give 3, and
	 * narrower screens give 2; any screen taller than it is wide gives 2, so a 1280 by 720 display
	 * gets 4.
	 */
	public int getMaxIconsToFit(Context context) {
		if (mScreenWidth == -1) {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    Point size = new Point();
	    	display.getSize(size);
	    	mScreenWidth = size.x;
	    	mScreenHeight = size.y;
		}
	    if(mScreenHeight>mScreenWidth)
	    	return 2;

 
	    int iconsCount = 2;
	    if (mScreenWidth >= 1600){
            iconsCount = 5;
	    }	    
	    else if (mScreenWidth >= 1280){
            iconsCount = 4;
	    }
	    else if (mScreenWidth >= 1024){
            iconsCount = 3;	    	
	    } 
	    return iconsCount;
	}


	/**
	 * Download progress has no effect on this filler.
	 */
	@Override
	public void updateProgress(Event.DownloadProgressEvent event) {
		return;
	}
	
	
	/**
	 * Wires the fixed more-apps tile in the row layout to open the full grid for this channel in a
	 * new task, passing the channel's name, the MEDIA type and the bean.
	 */
	private void setupMoreApps() {
		LinearLayout layout = (LinearLayout)mChannelRow.findViewById(R.id.moreApps);
		Utils.setHoverListener((LinearLayout)mChannelRow.findViewById(R.id.innerContainer), mContext);

                    layout.setFocusable(true);
	    	    TextView textView = (TextView)layout.findViewById(R.id.appTitle);
	    	    textView.setText(R.string.moreApps);
	    	    layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AllAppsFullGrid_
						.intent(mContext)
						.channelName(mChannelBean.name)
						.channelType(ChannelBean.ChannelType.MEDIA)
						.channelBean(mChannelBean)
						.flags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.start();

					}
				});
	    	    
	}

	public class AppListHolder {
		public MediaApp app;
		public ImageView appIconView;
		public TextView appNameView;
	}

	@Override
	public BaseAdapter getGridAdapter() {
		// Null until initUi has run in grid mode.
		return mMediaChannelGridAdapter;
	}
	
	@Override
	public void refresh() {
		fetchChannelDataAndNotify();
	}
	
    /**
     * Parses launchScheme as a URI and opens it with an activity that handles it, adding a
     * force_fullscreen extra set to true; when no activity matches, the error is logged instead of
     * crashing.
     */
    private void onClickItem(MediaApp app) {
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(app.launchScheme));
        intent.putExtra("force_fullscreen", true);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens " + app.launchScheme, e);
        }
    }

	@Override
	public void setTitleView(TextView titleView) {
		titleView.setText(mChannelBean.name);
	}
	
	@Override
	public void setEmptyView(View emptyView) {
        // In row mode there is no grid, so the empty view is ignored.
        if (mFillType == AppGridFiller.FILL_TYPE.GRID) {
        	mGridView.setEmptyView(emptyView);
        }
	}
	
	@Override
	public void setChannel(ChannelBean channelBean) {
		mChannelBean = channelBean;
	}
	
	@Override
	public void setChannelRow(View channelRow) {
		mChannelRow= channelRow;
        // Setting the row switches to row mode; whichever of this and setGridView is called last
        // decides the mode.
        mFillType = AppGridFiller.FILL_TYPE.ROW;
	}

	@Override
	public void setGridView(GridView gridView) {
        mGridView = gridView;
        mFillType = AppGridFiller.FILL_TYPE.GRID;
	}
	
	@Override
	public void setHidddenApps(List<String> hiddenApps) {
	    return;
    }
	
    @Override
    public int getRowViewId() {
        return R.layout.channel_row2;
    }
}
