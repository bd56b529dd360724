/*
 * Shows a static widget whose one button opens WallPostActivity; each update rebuilds the same
 * views and keeps no per-widget state.
 */
package su.normedex.sovietkate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class KateWidgetMini extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
	}
	
	private static void buildUpdate(Context context, int widgetId){
		
		try{
			
			// Request code 0 with no flags means that all widgets of this provider share one
			// PendingIntent for this activity.
			PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WallPostActivity.class), 0);			
			
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget_post);
			widgetView.setOnClickPendingIntent(R.id.btn_settings, openPendingIntent);
			
			displayWidget(context, widgetView, widgetId);				
			
		}catch(Throwable t){
			Helper.reportError(t);
		}
		
	}
	
	private static void displayWidget(Context context, RemoteViews widgetView, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, widgetView);
	}

}
