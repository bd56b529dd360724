/*
 * Shows one news-feed post at a time in a home-screen widget, with back and forward buttons that
 * step through the feed. The buttons broadcast "previous" or "next" back to this provider, which
 * moves a per-widget position kept in WidgetPreferences and calls buildUpdate again. buildUpdate
 * reads the feed from KApplication.db, clamps the stored position to the feed size and fills the
 * texts and the avatar. If the avatar is not in the image loader's memory cache, WgUpdateService
 * loads it on a background thread, caches it and calls buildUpdate a second time, so the second
 * pass finds it cached. refresh() resets every widget of this provider to position 0, and deleting
 * a widget removes its stored preferences.
 */
package su.normedex.sovietkate;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import su.normedex.sovietkate.api.Group;

public class KateWidgetMed extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++) {
			WidgetPreferences.Delete(context, String.valueOf(appWidgetIds[i]));
		}

	}

	/**
	 * Returns without calling updateAppWidget when there is no session or the feed is empty, so
	 * the widget keeps whatever it showed before. The stored position can be out of range after a
	 * previous or next click, so it is clamped here and saved back. For example, with 5 posts and
	 * a stored 5 after "next" on the last post, pos becomes 4 and 4 is written back.
	 */
	private static void buildUpdate(Context context, int widgetId) {
		Cursor nc = null;
		try {
			if (KApplication.session == null) {
				return;
			}
			
			BaseActivity.GetTheme(context);

			// A non-numeric stored value makes parseInt throw, and the catch below reports it
			// without touching the widget.
			int pos = Integer.parseInt(WidgetPreferences.GetPostPosition(context, String.valueOf(widgetId)));

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, Helper.createMainIntent(context), 0);
			
			Intent openIntent = Helper.createMainIntent(context);
			
			// Taken before clamping, so the open intent carries the stored position even when it
			// is out of range.
			int open_position = pos;
			openIntent.putExtra("su.normedex.sovietkate.post_cursor_position", open_position);
			
			// Using the widget id as request code gives each widget its own PendingIntent.
			// FLAG_UPDATE_CURRENT replaces the extra each time, so a tap opens the position from
			// this build.
			PendingIntent openAllPendingIntent = PendingIntent.getActivity(context, widgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WallPostActivity.class), 0);
			
			
			Intent previousIntent = new Intent(context, KateWidgetMed.class);
			previousIntent.setAction("previous");
			previousIntent.putExtra("su.normedex.sovietkate.id_widget", widgetId);
			// Previous and next share a request code but have different actions, so the system
			// keeps them as two separate PendingIntents.
			PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, widgetId, previousIntent, 0);
			
			Intent nextIntent = new Intent(context, KateWidgetMed.class);
			nextIntent.setAction("next");
			nextIntent.putExtra("su.normedex.sovietkate.id_widget", widgetId);
			PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextIntent, 0);

			RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget_news);
			widgetView.setOnClickPendingIntent(R.id.btn_settings, pendingIntent);
			widgetView.setOnClickPendingIntent(R.id.ll_widg_news, openAllPendingIntent);
			widgetView.setOnClickPendingIntent(R.id.ll_widg_title, openAllPendingIntent);
			widgetView.setOnClickPendingIntent(R.id.btn_write_post, openPendingIntent);
			widgetView.setOnClickPendingIntent(R.id.btn_back, previousPendingIntent);
			widgetView.setOnClickPendingIntent(R.id.btn_forward, nextPendingIntent);

			long mid = Long.parseLong(KApplication.session.getMid());

			// The cursor is closed in the finally block on every path, including the early
			// returns.
			nc = KApplication.db.fetchPostNews(true, true, true, true, true, mid, 0);

			int count = nc.getCount();

			if (count == 0) {
				return;
			}			

			if (pos < 0) {
				pos = 0;
				WidgetPreferences.SetPostPosition(context, String.valueOf(widgetId), String.valueOf(pos));
			}
			if (pos >= count) {
				pos = count - 1;
				WidgetPreferences.SetPostPosition(context, String.valueOf(widgetId), String.valueOf(pos));
			}

			nc.moveToPosition(pos);

			// At the ends the arrow is drawn gray. With pos 0 the back arrow is gray; with pos
			// equal to count-1 the forward arrow is gray; with a single post both are gray.
			widgetView.setImageViewResource(R.id.btn_back, getResourceForButtonByTheme(false, !(pos == 0)));
			widgetView.setImageViewResource(R.id.btn_forward, getResourceForButtonByTheme(true, !(pos == count - 1)));

			String type = nc.getString(nc.getColumnIndex("type"));
			String user_name = nc.getString(nc.getColumnIndex("first_name")) + " " + nc.getString(nc.getColumnIndex("last_name"));
			String date = Helper.getAgo(context, nc.getLong(nc.getColumnIndex("date")));

			long source_id = nc.getLong(nc.getColumnIndex("source_id"));

			String photoUrl = null;
			Bitmap bmp = null;

			// A positive source_id is a user whose name and photo come from the cursor. Any other
			// value is looked up as a group by its negated id, so -123 becomes group 123. If that
			// group is not found, the name is empty and photoUrl stays null, which leads to the
			// blank image.
			if (source_id > 0) {
				widgetView.setTextViewText(R.id.tv_news_name, user_name);
				photoUrl = nc.getString(nc.getColumnIndex("photo"));
			} else {
				Group g = KApplication.db.fetchGroup(-source_id);
				if (g != null) {
					user_name = g.name;
					widgetView.setTextViewText(R.id.tv_news_name, user_name);
					photoUrl = g.photo_medium;
				} else {
					widgetView.setTextViewText(R.id.tv_news_name, "");
				}
			}

			widgetView.setTextViewText(R.id.tv_news_date, date);

			// Photo, photo-tag, friend and note posts show a label, with friend names or note
			// titles appended. Every other type shows the raw text column.
			if (type.equals("photo")) {
				widgetView.setTextViewText(R.id.tv_news_text, context.getText(R.string.wall_label_photo));
			} else if (type.equals("photo_tag")) {
				widgetView.setTextViewText(R.id.tv_news_text, context.getText(R.string.wall_label_photo_photo));
			} else if (type.equals("friend")) {

				String friends = getFriendsString(nc);

				widgetView.setTextViewText(R.id.tv_news_text, context.getText(R.string.wall_label_friend) + ": " + friends);
			} else if (type.equals("note")) {

				String note_titles = nc.getString(nc.getColumnIndex("note_titles"));
				widgetView.setTextViewText(R.id.tv_news_text, context.getText(R.string.wall_label_note) + ": " + note_titles);
			} else {

				widgetView.setTextViewText(R.id.tv_news_text, nc.getString(nc.getColumnIndex("text")));

			}

			if (photoUrl == null) {
				widgetView.setImageViewResource(R.id.iv_widg_news, R.drawable.kate_blank);
			} else {
				// Only the memory cache is checked here. On a miss, a placeholder is shown now and
				// the service is asked to fetch the image and rebuild.
				if (KApplication.getImageLoader().isCachedInMemory(photoUrl)) {
					bmp = KApplication.getImageLoader().getFromMemoryCache(photoUrl);
					if (bmp != null) widgetView.setImageViewBitmap(R.id.iv_widg_news, bmp);
					else widgetView.setImageViewResource(R.id.iv_widg_news, R.drawable.kate_blank);
				} else {
					widgetView.setImageViewResource(R.id.iv_widg_news, R.drawable.kate_blank);
					requestImage(context, widgetId, photoUrl);
				}
			}
			
			displayWidget(context, widgetView, widgetId);

		} catch (Throwable t) {
			Helper.reportError(t);
			t.printStackTrace();
		}finally {
			if (nc != null) nc.close();
		}
	}
	
	/**
	 * Maps direction and enabled state to one of four drawables: green when enabled, gray when
	 * not.
	 */
	private static int getResourceForButtonByTheme(boolean next, boolean enable) {
		if (next) {
			if (enable) return R.drawable.kate_button_next_green;
			else return R.drawable.kate_button_next_gray;
		} else {
			if (enable) return R.drawable.kate_button_back_green;
			else return R.drawable.kate_button_back_gray;
		}
	}

	/**
	 * Pairs the comma-separated first and last names by index, and drops first names that have no
	 * matching last name. For "Ann,Bob" and "Lee", the result is "Ann Lee". If either column is
	 * null, the result is an empty string.
	 */
	private static String getFriendsString(Cursor nc) {
		String friendsString = "";
		String first_names = nc.getString(nc.getColumnIndex("friend_first_names"));
		String last_names = nc.getString(nc.getColumnIndex("friend_last_names"));

		if (first_names == null || last_names == null) {
			return friendsString;
		}

		String[] first_names_arr = first_names.split(",");
		String[] last_names_arr = last_names.split(",");

		for (int i = 0; i < first_names_arr.length; i++) {
			if (i < last_names_arr.length) {
				if (!friendsString.equals("")) friendsString += ", ";
				friendsString += first_names_arr[i] + " ";
				friendsString += last_names_arr[i];
			}
		}

		return friendsString;

	}

	private static int[] getWidgetIds(Context context) {
		ComponentName thisWidget = new ComponentName(context, KateWidgetMed.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		return appWidgetManager.getAppWidgetIds(thisWidget);
	}
	
	/**
	 * Sends an explicit broadcast to this provider, which onReceive handles by resetting every
	 * widget to the first post.
	 */
	public static void refresh(Context context) {
		Intent intent = new Intent(context, KateWidgetMed.class);
		intent.setAction("refresh_widgets");
		context.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			if (action == null || action.equals("")) return;

			if (action.equals("previous") || action.equals("next")) {
				// If the extra is missing, the id is -1.
				int idWidget = intent.getIntExtra("su.normedex.sovietkate.id_widget", -1);
				int pos = Integer.parseInt(WidgetPreferences.GetPostPosition(context, String.valueOf(idWidget)));
				if (action.equals("previous")) {
					pos--;
				} else {
					pos++;
				}
				WidgetPreferences.SetPostPosition(context, String.valueOf(idWidget), String.valueOf(pos));
				buildUpdate(context, idWidget);
			}

			if (action.equals("refresh_widgets")) {
				Log.i("Kate.KateWidgetMed", "refresh_widgets received");
				int[] appWidgetIds = getWidgetIds(context);
				for (int i = 0; i < appWidgetIds.length; i++) {
					// Resets to 0 before building, so after a refresh every widget starts at the
					// newest post.
					WidgetPreferences.SetPostPosition(context, String.valueOf(appWidgetIds[i]), "0");
					buildUpdate(context, appWidgetIds[i]);
				}
			}

		} catch (Throwable t) {
			Helper.reportError(t);
		}
		super.onReceive(context, intent);
	}

	private static void displayWidget(Context context, RemoteViews widgetView, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, widgetView);
	}

	/**
	 * Passes the widget id and the URL so that the service knows which widget to rebuild once the
	 * image is cached.
	 */
	private static void requestImage(Context context, int widgetId, String url) {
		Intent intent = new Intent(context, KateWidgetMed.WgUpdateService.class);
		intent.setAction("get_image");
		intent.putExtra("su.normedex.sovietkate.id_widget", widgetId);
		intent.putExtra("su.normedex.sovietkate.url_photo", url);
		context.startService(intent);
	}
	
	// Loads a widget photo in the background, then rebuilds the widget
	public static class WgUpdateService extends Service {
		
		@Override
		public void onStart(final Intent intent, int startId) {
			handleStart(intent);
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			handleStart(intent);
			// Not restarted by the system if it is killed; a lost image request simply leaves the
			// placeholder.
			return START_NOT_STICKY;
		}
		
		/**
		 * Service callbacks run on the main thread, so each "get_image" request downloads on its
		 * own new thread. Requests with any other action stop the service at once.
		 */
		private void handleStart(final Intent intent) {
			try {
				String action = intent.getAction();

				if (action == null || action.equals("")) return;

				final int widgetId = intent.getIntExtra("su.normedex.sovietkate.id_widget", -1);

				if (action.equals("get_image")) {
					
					final String url1 = intent.getStringExtra("su.normedex.sovietkate.url_photo");
					Thread t = new Thread() {
						public void run() {
							try {
								String url = url1;
								ImageLoader ui = KApplication.getImageLoader();

								// The bitmap is requested at 90 by 90 and stored in the memory
								// cache under the same URL that buildUpdate checks.
								Bitmap bmp = ui.getBitmap(url, 90, 90, false, null, false);
								
								ui.putToMemoryCache(url, bmp);
								
								// The second build now finds the image in the memory cache and
								// shows it instead of the placeholder.
								buildUpdate(WgUpdateService.this, widgetId);
							} catch (Throwable t) {
								t.printStackTrace();
							}finally {
								stopSelf();
							}
						}
					};
					t.start();
				}else{
					stopSelf();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				Helper.reportError(t);
			}
		}

		@Override
		public IBinder onBind(Intent arg0) {
			return null;
		}
	}
}
