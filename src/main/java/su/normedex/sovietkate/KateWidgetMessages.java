/*
 * Builds a widget that lists message dialogs, with one of three layouts: a login prompt when there
 * is no session, a PIN screen when the block flag is set, or the full list. The list rows come
 * from MessagesWidgetService through setRemoteAdapter. A row click fills in the PendingIntent
 * template that opens MessageThreadActivity. The refresh button broadcasts "refresh", which starts
 * UpdateService and tells the list to reload. updateAll and displayNewData let other code rebuild
 * the widgets or only re-query their lists.
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import su.normedex.sovietkate.api.User;

@TargetApi(11)
public class KateWidgetMessages extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			buildUpdate(context, appWidgetId);
		}
	}

	/**
	 * The layout is chosen by state: mid is null when there is no session, which gives the login
	 * layout. Otherwise the block flag picks the PIN layout or the dialog list. Errors are
	 * reported and the widget keeps its old views.
	 */
	private static void buildUpdate(Context context, int widgetId) {
		try {
			System.out.println("WIDGET buildUpdate  appWidgetId " + widgetId);

			RemoteViews views = null;

			Long mid = null;
			if (KApplication.session != null) mid = Long.parseLong(KApplication.session.getMid());

			PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, Helper.createMainIntent(context), 0);

			if (mid == null) {
				views = new RemoteViews(context.getPackageName(), R.layout.widget_messages_login);
				views.setOnClickPendingIntent(R.id.ll_dialogs_settings, mainPendingIntent);
			} else{
				if (!BlockActivity.getBlockFlag(context)) {
					views = new RemoteViews(context.getPackageName(), R.layout.widget_messages);

					// The user's name in the header comes from the local database, not from the
					// network.
					User cu = KApplication.db.fetchUser(mid);

					views.setTextViewText(R.id.tv_u_message_user, cu.first_name + " " + cu.last_name);
					views.setOnClickPendingIntent(R.id.tv_u_message_user, mainPendingIntent);

					Intent start = new Intent(context, CheckMembersActivity.class);
					start.putExtra("su.normedex.sovietkate.new_chat", true);
					PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, start, 0);
					views.setOnClickPendingIntent(R.id.btn_write_message, startPendingIntent);

					Intent intent = new Intent(context, KateWidgetMessages.class);
					intent.setAction("refresh");
					intent.putExtra("su.normedex.sovietkate.id_widget", widgetId);
					PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, 0);
					views.setOnClickPendingIntent(R.id.btn_u_message_refresh, refreshPendingIntent);

					Intent svcIntent = new Intent(context, MessagesWidgetService.class);
					svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Extras do not count when the system compares intents, so the widget id is
					// also encoded in the data URI. This keeps each widget's adapter service
					// intent distinct.
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					// This setRemoteAdapter overload needs API 11, which matches the TargetApi
					// annotation on the class.
					views.setRemoteAdapter(widgetId, R.id.lv_users, svcIntent);
					
					Intent clickIntent = new Intent(context, MessageThreadActivity.class);
					clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
					PendingIntent clickPI = PendingIntent.getActivity(context, widgetId, clickIntent, 0); 
					// Each list row supplies a fill-in intent that is merged into this template
					// when the row is tapped.
					views.setPendingIntentTemplate(R.id.lv_users, clickPI);

				} else {
					views = new RemoteViews(context.getPackageName(), R.layout.widget_messages_pin);
					views.setOnClickPendingIntent(R.id.ll_pin_widg, mainPendingIntent);
				}
			}

			displayWidget(context, views, widgetId);
		} catch (Throwable t) {
			Helper.reportError(t);
			System.out.println("WIDGET buildUpdate Throwable " + t.getMessage());
		}
	}

	private static int[] getWidgetIds(Context context) {
		ComponentName thisWidget = new ComponentName(context, KateWidgetMessages.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		return appWidgetManager.getAppWidgetIds(thisWidget);
	}

	/**
	 * Rebuilds every widget of this provider and then asks each list to re-query its adapter, so
	 * both the header and the rows update.
	 */
	public static void updateAll(Context context) {
		int[] ids = getWidgetIds(context);
		for (int i = 0; i < ids.length; i++)
			buildUpdate(context, ids[i]);
		displayNewData(context);
	}

	public static void startUpdateService(Context context) {

		Intent i = new Intent(context, UpdateService.class);
		i.setAction("widget_refresh");
		context.startService(i);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		if ("refresh".equals(intent.getAction())) {
			startUpdateService(context);
			int idWidget = intent.getIntExtra("su.normedex.sovietkate.id_widget", -1);	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.notifyAppWidgetViewDataChanged(idWidget, R.id.lv_users);
		}	
		}catch(Throwable t1){}
		super.onReceive(context, intent);
	}

	private static void displayWidget(Context context, RemoteViews widgetView, int appWidgetId) {
		System.out.println("WIDGET displayWidget appWidgetId " + appWidgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, widgetView);
	}
	
	public static void displayNewData(Context context){
		// notifyAppWidgetViewDataChanged exists only from API 11, so older platforms skip the
		// notification.
		if(Build.VERSION.SDK_INT < 11) return;
		int[] ids = getWidgetIds(context);
		for (int id : ids) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.lv_users);
		}		
	}

}
