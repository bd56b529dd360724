/*
 * Runs background refreshes started either by a repeating alarm or by a widget request. Each start
 * takes a partial wake lock and runs updateData on a new thread. updateData lets one run proceed
 * at a time, checks the session and preferences, then asks the session for news, counters and
 * subscribed walls. The callbacks store the results, send broadcasts and post notifications. The
 * finally block clears the running flag, stops the service and releases the lock. The static
 * schedule methods set or cancel the repeating alarm, deriving its period from preferences and the
 * number of wall subscriptions.
 */
package su.normedex.sovietkate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvaza.utils.WallSubscriptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import su.normedex.sovietkate.api.Counters;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.api.WallResponse;
import su.normedex.sovietkate.notifications.GroupsInvitesNotification;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.notifications.NewsNotification;
import su.normedex.sovietkate.notifications.PhotosNotification;
import su.normedex.sovietkate.notifications.RepliesNotification;
import su.normedex.sovietkate.notifications.WallNotification;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;

public class UpdateService extends Service {
	
	/**
	 * Created once and reference-counted; handleStart acquires it only when it is not already
	 * held.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Static, so it is shared by all instances and guarded by the class lock; it is true while an
	 * update is in progress.
	 */
	static boolean update_running;
	/**
	 * Wall owners whose fetch failed with error code 18; updateWalls skips them for the rest of
	 * the process.
	 */
	static HashSet<Long> exclude = new HashSet<Long>();
	
	Session session;
	long account_id;
	/**
	 * Set from the intent on every start; the update thread receives the value as a parameter.
	 */
	boolean widget_refresh = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int start_id) {
		handleStart(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		// The system does not restart the service after killing it; the next run comes from the
		// alarm.
		return START_NOT_STICKY;
	}
	
	private synchronized void createWakeLock() {
		// Later starts reuse the lock created by the first start.
		if (wakeLock != null) return;
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate.UpdateService");
		wakeLock.setReferenceCounted(true);
	}
	
	private void handleStart(Intent intent) {
		createWakeLock();
		// With reference counting, each acquire needs its own release. Checking isHeld keeps the
		// count at one, which matches the single release in safeReleaseWakeLock.
		if (!wakeLock.isHeld()) wakeLock.acquire();
		widget_refresh = isWidgetRefresh(intent);
		Thread thread = new Thread() {
			public void run() {
				updateData(widget_refresh);
			}
		};
		thread.start();
	}
	
	private boolean isWidgetRefresh(Intent intent) {
		if (intent == null) return false;
		String action = intent.getAction();
		// Only the exact "widget_refresh" action counts; a null intent or any other action is an
		// alarm run.
		if ("widget_refresh".equals(action)) return true;
		else 
			return false;
	}
	
	private void updateData(boolean widget) {
		Log.i("Kate.UpdateService", "Update starting");
		// A second start exits here and leaves the stop and the lock to the running update,
		// whose finally below releases them.
		synchronized (UpdateService.class) {
			if (update_running) {
				Log.i("Kate.UpdateService", "Update is already running");
				return;
			}
			update_running = true;
		}
		// Every return inside this try still goes through the finally below.
		try {
			if (KApplication.session == null) {
				Log.i("Kate.UpdateService", "No session, service can't update");
				return;				
			}
			session = KApplication.session;
			// The session's member id must parse as a long; if it does not, the exception is
			// caught and reported below.
			account_id = Long.parseLong(session.getMid());
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Alarm runs stop here when regular refresh is off. Widget refreshes skip both this
			// check and the Wi-Fi check.
			if (!widget && !pref.getBoolean(getString(R.string.pk_regular_refresh), false)) 
				return;
			Log.i("Kate.UpdateService", "Update running");
			if (!widget && pref.getBoolean(getString(R.string.pk_only_wifi), false) && !Helper.isWifi()) {
				Log.i("Kate.UpdateService", "not wifi, update canceled");
				return;
			}
			boolean background_news = pref.getBoolean(getString(R.string.pk_background_news), true);
			boolean background_messages = pref.getBoolean(getString(R.string.pk_background_messages), true);
			boolean background_notifications = pref.getBoolean(getString(R.string.pk_background_notifications), true);
			// News and counters each follow their own preference, which defaults to on. Walls are
			// checked on every alarm run that gets this far.
			if (!widget && background_news)
				updateNews();
			if (!widget && background_notifications)
				updateReplies();
			if (!widget)
				updateWalls();
		}
		catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
		finally {
			synchronized (UpdateService.class) {
				update_running = false;
			}
			this.stopSelf();
			safeReleaseWakeLock();				
		}
	}

	Callback callback_replies = new Callback(null) {
		@Override
		public void ready(Object result) {
			// Each nonzero counter raises its own notification. The groups and photos
			// notifications receive their counts; the replies notification is called without the
			// count.
			Counters cnt = (Counters)result;
			if (cnt.notifications > 0)
				RepliesNotification.display(UpdateService.this, 0, true, false, null, null, null, null, null);
			if (cnt.groups > 0)
				GroupsInvitesNotification.display(UpdateService.this, cnt.groups, true);
			if (cnt.photos > 0)
				PhotosNotification.display(UpdateService.this, cnt.photos, true);
		}
	};
	
	Callback callback = new Callback(null) {
		@Override
		public void ready(Object result) {
			Newsfeed nf = (Newsfeed)result;
			if (nf.items.size() > 0)
				Log.i("Kate.UpdateService", "News received count=" + nf.items.size());
			// When more than half a page arrives, the stored news is wiped before the new items
			// are saved. With a page size of 100, 51 items clear it and 50 do not; the halving is
			// integer division, so a page of 101 also gives 50.
			int count = NewsFragment.count;
			if (nf.items.size() > count/2)
				KApplication.db.deleteAllNews(account_id, 0);
			KApplication.db.createNews((Newsfeed)nf, account_id, 0);
			// The broadcast, notification and widget refresh happen only when something new
			// arrived.
			if (nf.items.size() > 0) {
				sendNewsBroadcast();
				NewsNotification.display(UpdateService.this);
				KateWidgetMed.refresh(UpdateService.this);
			}
		}
	};

	private void sendNewsBroadcast() {
		Intent intent = new Intent();
		intent.setAction("su.normedex.sovietkate.intent.action.new_news");
		sendBroadcast(intent);
	}
	
	private void updateNews() {
		Log.i("Kate.UpdateService", "Update News running");
		long date = KApplication.db.getLastNewsDate(account_id);
		// Asks only for items dated after the newest stored one, at most one page.
		session.getNews(date+1, NewsFragment.count, null, null, null, "post,photo,photo_tag,note", null, callback, null);
	}
	
	private void updateReplies() {
		session.getCounters(callback_replies, null);
	}

	Callback callback_messages = new Callback(null) {
		@Override
		public void ready(Object result) {
			ArrayList<Message> messages = (ArrayList<Message>)result;
			if (messages.size() > 0)
				Log.i("Kate.UpdateService", "Messages received count=" + messages.size());

			boolean res = KApplication.db.createOrUpdateMessages(messages, account_id, true, 0);
			Message unread = firstUnread(messages);
			if (res) {
				MessagesFragment.getUsers(messages);
				sendMessagesBroadcast();
				if (!widget_refresh && unread != null) {
					MessagesNotification.display(UpdateService.this, unread.body, unread.uid, unread.chat_id);
                }
			}
		}
	};

	protected Message firstUnread(ArrayList<Message> messages) {
		for (Message msg: messages) {
			if (!msg.read_state) return msg;
		}
		return null;
	}

	private void sendMessagesBroadcast() {
		Intent intent = new Intent();
		intent.setAction("su.normedex.sovietkate.intent.action.new_messages");
		sendBroadcast(intent);
	}

	private void updateWalls() {
		WallSubscriptions wallSubscriptions = WallSubscriptions.getInstance();
		List<WallSubscriptions.WallSubscription> subscriptions = wallSubscriptions.getList();
		for (final WallSubscriptions.WallSubscription subscription: subscriptions) {
			// Owners that failed with code 18 earlier are not requested again.
			if (exclude.contains(subscription.owner_id)) continue;
			Callback callback_wall = new Callback(null) {
				@Override
				public void error(Throwable e) {
					super.error(e);
					// Only a KException with code 18 excludes an owner; other errors go to the
					// base handler alone.
					if (((e instanceof KException) && (((KException)e).error_code == 18)))
						exclude.add(subscription.owner_id);
				}
				@Override
				public void ready(Object result) {
					WallResponse wr = (WallResponse)result;
					// The first post in response order that is newer than the saved date is
					// notified, and its date is saved so the same post is not notified twice.
					WallMessage new_post = getNewPost(wr.items, subscription.last_post);
					if (new_post != null) {
						WallNotification.display(UpdateService.this, new_post, subscription.owner_id, subscription.type);
						subscription.last_post = new_post.date;
						WallSubscriptions.getInstance().save();
					}
				}
			};
			// Type 1 subscriptions read suggested posts, and other types read the wall unfiltered;
			// two posts are requested from offset 0.
			String filter = (subscription.type == 1) ? "suggests" : null;
			session.getWallMessages(subscription.owner_id, 2, 0, filter, callback_wall, null);
		}
	}

	//returns null if nothing is new
	WallMessage getNewPost(ArrayList<WallMessage> items, long last_post) {
		// Returns the first post in list order that is newer than last_post; an empty list or no
		// newer post gives null.
		for (WallMessage post: items) {
			if (post.date > last_post) return post;
		}
		return null;
	}
	
	private void safeReleaseWakeLock() {
		if (wakeLock == null) return;
		// Skips the release when the lock is not held. Any exception from release is reported
		// instead of being thrown out of the caller's finally block.
		if (wakeLock.isHeld()) {
			try {
				wakeLock.release();
			}catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}
	
	public static void cancel(Context context) {
		// Built the same way as in schedule, so it matches the alarm set there and cancels it.
		PendingIntent pintent = createIntent(context);
		AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm_manager.cancel(pintent);
	}

	static void schedule(Context context, long interval) {
		PendingIntent pintent = createIntent(context);
		AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Clears any earlier alarm so that only one repeating schedule exists.
		alarm_manager.cancel(pintent);
		Log.i("Kate.UpdateService", "interval=" + interval);
		// Wakes the device; the first run comes one interval from now, then one every interval
		// after.
		alarm_manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pintent);
	}

	static void scheduleForced(Context context){
		// Ignores the regular-refresh preference, unlike schedule(Context).
		schedule(context, getTimerInterval(context));
	}
	
	public static void schedule(Context context) {
		if (!regularRefreshEnabled()) return;
		scheduleForced(context);
	}

	static int limitPeriod(int period) {
		WallSubscriptions wallSubscriptions = WallSubscriptions.getInstance();
		int minPeriod = 0;
		int count = wallSubscriptions.getList().size();
		if (count == 0) return period;
		else {
			// The floor grows with the subscription count: 86400 per subscription divided by 4545,
			// the integer part of 5000/1.1. Example: 100 subscriptions give 8640000/4545 = 1900.
			minPeriod = count * 86400 / (int)(5000/1.1);
		}
		if (period < minPeriod) period = minPeriod;
		// The result is never below 60, whatever the subscription count.
		if (period < 60) period = 60;
		return period;
	}

	public static boolean regularRefreshEnabled(){
		// Reads preferences through the application context stored in KApplication rather than a
		// passed one.
		Context context = KApplication.current;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(context.getString(R.string.pk_regular_refresh), false);
	}

	public static long getTimerInterval(Context context){
		String key = (String)context.getText(R.string.pk_regular_refresh_period);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is an index into the interval array, defaulting to "6". A non-numeric
		// value makes parseInt throw, and an out-of-range index also throws.
		String st = preferences.getString(key, "6");
		int interval =  Integer.parseInt(st);

		int[] minutes = context.getResources().getIntArray(R.array.pv_schedule_interval);
		int i = minutes[interval];
		i = limitPeriod(i);
		// The limited array value is multiplied by 1000 for the alarm, which takes milliseconds;
		// for example, 300 becomes 300000.
		i *= 1000;
		return i;
	}
		
	private static PendingIntent createIntent(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		// Request code 0 with the same explicit intent gives a matching PendingIntent on every
		// call, which cancel relies on.
		PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
		return pintent;
	}
}
