/*
 * Shows a full-screen overlay window that walks through a list of tutorial sections, one visible
 * at a time. onCreate inflates the tutorial layout and adds it to the window manager as a system
 * alert window, and onStartCommand makes it visible and starts an arrow animation. Each
 * showNextTip call hides the current section and shows the next, animating its arrow if it has
 * one. After the last section it hides the overlay, stores "true" under spTutorialSohwn, starts
 * TeldeLioMain_ and stops the service, whose onDestroy then removes the window.
 */
package tv.teldelio.home;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.teldelio.home.utils.Utils;

public class Tutorial extends Service {

	private WindowManager				mWindowManager;
	private ViewGroup					mViewGroup;
	private WindowManager.LayoutParams	mLayoutParams;
	private Context						mContext;
	private Context						mActivityContext;
	private ImageView					mIvRecentHelpArrow;
	private ImageView					mIvSearchHelpArrow;

	// Each entry: { section layout id, arrow image id or 0 when the section has no arrow }
	private int							mHelpSectionsIds[][]	= new int[][] { { R.id.rlTutorialIntro, 0 }, { R.id.rlSearchHelp, R.id.imageViewSearchArrow }, { R.id.rlRecentAppsHelp, R.id.imageViewRecentAppsArrow }, { R.id.rlMoreAppsHelp, R.id.imageViewMoreAppsArrow }, { R.id.rlNotificationHelp, R.id.imageViewNotificationArrow }, { R.id.rlChannelsHelp, R.id.imageViewChannelsArrow }, { R.id.rlSupportInfo, 0 } };

	/**
	 * Index into mHelpSectionsIds of the section now showing; it starts at the intro section and
	 * goes up by one per showNextTip call.
	 */
	private int							mHelpSectionIndex		= 0;

	private int							mHelpSectionsCount		= mHelpSectionsIds.length;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		mActivityContext = this;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mViewGroup = (ViewGroup) layoutInflater.inflate(R.layout.tutorial, null, false);

		mViewGroup.setVisibility(View.VISIBLE);

		// The window fills the screen and is drawn above other apps. FLAG_NOT_FOCUSABLE keeps key
		// input going to the window behind it, and FLAG_NOT_TOUCH_MODAL lets touches outside its
		// bounds pass through.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.addView(mViewGroup, mLayoutParams);
	}

	@Override
	public void onDestroy() {
		// The overlay is added in onCreate, so it must be removed here; otherwise it would stay on
		// screen after the service ends.
		mWindowManager.removeView(mViewGroup);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mViewGroup.setVisibility(View.VISIBLE);
		mIvSearchHelpArrow = (ImageView) mViewGroup.findViewById(R.id.imageViewSearchArrow);
		mIvRecentHelpArrow = (ImageView) mViewGroup.findViewById(R.id.imageViewRecentAppsArrow);
		animateArrowUpDown(mIvRecentHelpArrow);
		// If the process is killed, the service is not recreated, and the tutorial does not come
		// back on its own.
		return START_NOT_STICKY;
	}

	public void animateArrowUpDown(ImageView iv) {
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.arrow_animation_vertical);
		iv.startAnimation(anim);
	}

	public void animateArrowLeftRight(ImageView iv) {
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.arrow_animation_horizontal);
		iv.startAnimation(anim);
	}

	public void showNextTip(View v) {

		RelativeLayout currentView = (RelativeLayout) mViewGroup.findViewById(mHelpSectionsIds[mHelpSectionIndex][0]);
		currentView.setVisibility(View.GONE);

		// With seven sections, calls made at indexes 0 through 5 reveal sections 1 through 6. The
		// call made at index 6 takes the else branch and finishes the tutorial.
		if (mHelpSectionIndex < mHelpSectionsCount - 1) {

			RelativeLayout nextView = (RelativeLayout) mViewGroup.findViewById(mHelpSectionsIds[mHelpSectionIndex + 1][0]);

			nextView.setVisibility(View.VISIBLE);

			int id = mHelpSectionsIds[mHelpSectionIndex + 1][1];

			// A zero arrow id marks a section without an arrow, such as the intro and support
			// sections.
			if (id != 0) {
				ImageView arrow = (ImageView) mViewGroup.findViewById(id);
				animateArrowUpDown(arrow);
			}

		}

		else {

			// The view is only hidden here; stopSelf leads to onDestroy, which detaches it from
			// the window manager.
			mViewGroup.setVisibility(View.INVISIBLE);
			Utils.setSharedPrefValue(mContext, "spTutorialSohwn", "true");

			Intent i = new Intent(mContext, TeldeLioMain_.class);
			// A service has no activity task of its own, so the activity must be started in a new
			// task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			stopSelf();
		}

		mHelpSectionIndex++;

		// When the index reaches the last section (6 of 0..6), the button label changes so that
		// the next press reads as finishing the tutorial.
		if (mHelpSectionIndex == mHelpSectionsCount - 1) {
			Button btnNext = (Button) mViewGroup.findViewById(R.id.btnNext);
			btnNext.setText("Done");
		}
	}
}
