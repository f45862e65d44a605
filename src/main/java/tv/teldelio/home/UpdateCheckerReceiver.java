/*
 * Runs on each alarm broadcast scheduled by UpdatesChecker and hands the work to UpdatesChecker_
 * through WakefulIntentService.sendWakefulWork.
 */
package tv.teldelio.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.teldelio.home.utils.WakefulIntentService;

public class UpdateCheckerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		WakefulIntentService.sendWakefulWork(context, UpdatesChecker_.class);
	}
}
