/*
 * Tracks device usage time as rows in a sessions table. The boot receiver inserts a new row whose
 * start and end are the current time and whose usage is zero, then starts sessionService. That
 * service takes the highest-id row as the active session and on a background thread adds 15
 * seconds of usage every 15 seconds, saving the new end time. Sessions are sent to the cloud at
 * each 5-hour multiple of usage, and also whenever NetworkToggleReceiver gets its broadcast. The
 * insert has to come before the service starts, so the service picks up the new row.
 */
package tv.teldelio.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.List;

import tv.teldelio.home.dao.Sessions;
import tv.teldelio.home.dao.SessionsDao;
import tv.teldelio.home.db.DatabaseLoader;
import tv.teldelio.home.utils.BackgroundUtils_;
import tv.teldelio.home.utils.Utils;

public class SessionManager {
	public static final boolean DBG = true;
	private final static String TAG = "bluestacksHome";
	public static class Bootreceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "--------------Boot Received..");
			if(Utils.isTeldelioHome(context)){
				
				SessionsDao daosession = DatabaseLoader.getDaoSession(context)
						.getSessionsDao();

				Sessions session = new Sessions();
				// Epoch seconds cast to int. Start and end get the same value, so the row begins
				// with zero duration.
				session.setStart_user_time((int) (System.currentTimeMillis() / 1000L));
				session.setEnd_user_time((int) (System.currentTimeMillis() / 1000L));
				session.setUsage(0);
				daosession.insert(session);
				context.startService(new Intent(context, sessionService.class));
			}
		}

	}
	public static class NetworkToggleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "----------NetworkToggleReceiver called");
			if(Utils.isTeldelioHome(context)){
				// Locks only this receiver object, so it does not serialize uploads made by the
				// service thread.
				synchronized (this) {
					Log.d(TAG, "----------NetworkToggleReceiver in synchronized..");
					BackgroundUtils_.getInstance_(context).sendTeldelioSessionsToCloud();
				}
			}
		}

	}

	public static class sessionService extends Service
	 {
		SessionsDao daosessions;
		Sessions activeSession;
		Thread myThread;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		public Sessions getActiveSession() {
			List<Sessions> list = daosessions.queryBuilder()
					.orderDesc(SessionsDao.Properties.Id).limit(1).list();
			// Needs at least one row in the table, since get(0) throws on an empty list.
			Sessions session = list.get(0);
			return session;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			daosessions = DatabaseLoader.getDaoSession(getApplicationContext()).getSessionsDao();
			activeSession = getActiveSession();
			Log.d(TAG, "..........service created.............");

		}

		@Override
		public int onStartCommand(final Intent intent, int flags, int startId) {
			if(DBG)Log.d(TAG,"---------SessionServie: onStartCommand()");
			Runnable r = new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							// onDestroy interrupts this sleep, and the catch then ends the thread.
							Thread.sleep(15000);

						} catch (Exception e) {
							return;
						}
						// End time is always rebuilt as start plus usage, so it measures counted
						// time, not wall-clock time.
						activeSession.setUsage(activeSession.getUsage() + 15);
						activeSession
								.setEnd_user_time(activeSession.getStart_user_time()
										+ activeSession.getUsage());
						daosessions.update(activeSession);

						// Upload sessions every 5 hours of usage
						if ((((float) activeSession.getUsage()) / 3600) % 5 == 0
								&& activeSession.getUsage() != 0) {
							if (Utils.isNetworkConnected(getApplicationContext())) {
								BackgroundUtils_
										.getInstance_(getApplicationContext())
										.sendTeldelioSessionsToCloud();
							}							
						}
						
						// Loads every session row on each tick, only to log it when DBG is on.
						List<Sessions> list = daosessions.queryBuilder().list();
						if(DBG)Log.d(TAG, "SessionService: ....list size:" + list.size());
						for (Sessions session : list) {
							Date date = new Date((long) session.getStart_user_time() * 1000);
		    				Date date2 = new Date((long) session.getEnd_user_time() * 1000);
		    				if(DBG)Log.d(TAG, "sessionID=" + session.getId() + "          Start:" + date.getHours()
		    						+ ":" + date.getMinutes() + " end:" + date2.getHours() + ":" + date2.getMinutes() + "   usage:" + session.getUsage());		    				
						}						
						if(DBG)Log.d(TAG, "my..........service running.............");
					}
				}
			};

			// Only the first start command creates the thread, so repeated starts never run two
			// counters on the same session.
			if (myThread == null) {
				myThread = new Thread(r);
				myThread.start();
			}

			// START_STICKY asks the system to recreate the service after it is killed. onCreate
			// then picks the newest row again.
			return Service.START_STICKY;
		}
		@Override
		public void onDestroy() {
 
			Log.d(TAG, "Service destroyed");
			if (myThread != null) myThread.interrupt();
			super.onDestroy();
			
		}
	}

}
