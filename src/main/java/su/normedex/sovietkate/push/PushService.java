/*
 * Runs push registration on a worker thread. With no token it asks Push for one; otherwise it
 * registers the token with the API for each session lacking push and marks those accounts. A
 * failed registration schedules another run through AlarmManager, using the growing interval from
 * Push, and any direct start first cancels that pending alarm. A static partial wake lock, taken
 * by startWithWakeLock, keeps the device awake until onHandleIntent finishes.
 */
package su.normedex.sovietkate.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.session.Session;

public class PushService extends IntentService {

	/**
	 * Shared by all starts; it is created lazily and released when a handled intent finishes or
	 * when the start fails.
	 */
	private static PowerManager.WakeLock wakeLock;

	public PushService() {
		super("Kate.PushService");
	}

	public PushService(String name) {
		super(name);
	}

	static void scheduleRetry(Context context) {
		// The same PendingIntent is built for scheduling and cancelling, so cancelRetry matches
		// the alarm set here.
		PendingIntent pintent = createIntent(context);
		AlarmManager alarmmanager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long push_retry_interval = Push.getRetryInterval();
		// Fires after the current interval, which is then grown, so successive failures wait 30 s,
		// 42 s, 58.8 s and so on.
		alarmmanager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + push_retry_interval,
				pintent);

		Push.increaseRetryInterval();
	}

	public static void cancelRetry(Context context) {
		PendingIntent pintent = createIntent(context);
		AlarmManager alarmmanager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmmanager.cancel(pintent);
	}

	public static void startService(Context context) {
		tryStartService(context);
	}

	private static boolean tryStartService(Context context) {
		try {
			// Cancels any pending retry so an explicit start does not also run again from the
			// alarm.
			cancelRetry(context);
			Intent intent = new Intent(context, PushService.class);
			context.startService(intent);
			return true;
		} catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			return false;
		}
	}

	public static void startWithWakeLock(Context context) {
		ensureWakeLockCreated(context);
		wakeLock.acquire();
		// If the start fails, onHandleIntent never runs to release the lock, so it is released
		// here.
		if (!tryStartService(context))
			wakeLock.release();
	}

	private static void ensureWakeLockCreated(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(
				Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Kate.PushService");
		}
	}

	private static PendingIntent createIntent(Context context) {
		Intent intent = new Intent(context, PushService.class);
		return PendingIntent.getService(context, 0, intent, 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (Push.token == null) {
				Push.requestToken(this);
			} else {
				try {
					// An account's flag is set only after registerDevice returns for its session,
					// so a throw leaves the remaining accounts unmarked.
					for (Session session : KApplication.getSessionsWithoutPush()) {
						String installation_id = Helper.installation_id();
						session.api.registerDevice(Push.token, Build.MODEL,
								Build.VERSION.RELEASE, null,
								"{\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"reply\":\"on\",\"comment\":\"on\",\"mention\":\"on\",\"like\":\"off\"}",
								installation_id);
						session.getAccount().push_registered = true;
					}
					Push.resetRetryInterval();
				} catch (Throwable e) {
					e.printStackTrace();
					if(!Helper.isNoiseException(e))
						Helper.reportError(e);
					scheduleRetry(this);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if(!Helper.isNoiseException(e))
				Helper.reportError(e);
		} finally {
			// Checks isHeld because runs started by startService or by the alarm never acquire the
			// lock.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}
}
