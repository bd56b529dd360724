/*
 * App widget for audio playback. With a player present, buildUpdate shows the track, repeat,
 * shuffle and play state, and wires each button to a PendingIntent. Repeat, shuffle and play
 * broadcast back to this provider, while previous and next go straight to PlaybackService. With no
 * player, it shows an empty layout that opens the main screen. onReceive changes the repeat or
 * shuffle state and redraws every widget through updateAll, or sends a play, pause or resume
 * command to PlaybackService.
 */
package su.normedex.sovietkate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class KateWidgetAudio extends AppWidgetProvider {
	/**
	 * Each PendingIntent uses the widget id as its request code. Any error is reported and the
	 * widget keeps its previous views.
	 */
	private static void buildUpdate(Context context, int appWidgetId) {
		try{
		RemoteViews views;
		Intent activity_intent;
		
		Intent active = new Intent(context, PlayerActivity.class);
		active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		active.putExtra("com.audioanywhere.from_notification", true);
		PendingIntent activityIntent = PendingIntent.getActivity(context, appWidgetId, active, 0);	
		
		
		if (PlaybackService.player!=null) {
			//Кнопки
	        Intent intent = new Intent(context, KateWidgetAudio.class);
	  	    intent.setAction("repeat");
	        PendingIntent repeatButton = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	        
	        intent = new Intent(context, KateWidgetAudio.class);
		    intent.setAction("shuffle");
	        PendingIntent shuffleButton = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
	        
	        intent = new Intent(context, PlaybackService.class);
		    intent.setAction("previous");
	        PendingIntent previousButton = PendingIntent.getService(context, appWidgetId, intent, 0);
	        
	        intent = new Intent(context, PlaybackService.class);
		    intent.setAction("next");
	        PendingIntent nextButton = PendingIntent.getService(context, appWidgetId, intent, 0);

	        intent = new Intent(context, KateWidgetAudio.class);
		    intent.setAction("play");
	        PendingIntent playButton = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);

	        views = new RemoteViews(context.getPackageName(), R.layout.widget_player);
	        
	        //Данные трека
	        if (PlaybackService.episode!=null)
	        views.setTextViewText(R.id.artist_and_track, PlaybackService.episode.artist + " - " + PlaybackService.episode.title);
	              	        
	        //Режим проигрывания
	        int repeat = PlayerActivity.getRepeat(context);
	        int repeat_image = R.drawable.repeat_no;
	        // Repeat 1 shows repeat_all, 2 shows repeat_one, and any other value shows repeat_no.
	        if (repeat==1) repeat_image = R.drawable.repeat_all;
	        else if (repeat==2) repeat_image = R.drawable.repeat_one;
	        views.setImageViewResource(R.id.repeat_button, repeat_image);
	        
	        //Режим перемешивания
	        int shuffle_image = R.drawable.shuffle_without;
	        if (PlaybackService.is_shuffle) shuffle_image = R.drawable.shuffle;
	        views.setImageViewResource(R.id.shuffle_button, shuffle_image);
	        
	        //Кнопка Play/Pause
	        int play_image = R.drawable.pause;
	        // State 0 shows the play icon and any other state shows pause. onReceive uses the same
	        // state == 0 test to choose its action.
	        if (PlaybackService.player!=null && PlaybackService.player.state==0) 
	        	play_image = R.drawable.play;
	        views.setImageViewResource(R.id.play_button, play_image);
	      
	        //Назаачаем кнопкам
	        views.setOnClickPendingIntent(R.id.artist_and_track, activityIntent);
	        views.setOnClickPendingIntent(R.id.repeat_button, repeatButton);
	        views.setOnClickPendingIntent(R.id.shuffle_button, shuffleButton);
	        views.setOnClickPendingIntent(R.id.previous_button, previousButton);
	        views.setOnClickPendingIntent(R.id.next_button, nextButton);
	        views.setOnClickPendingIntent(R.id.play_button, playButton);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_empty_player);
			activity_intent = Helper.createMainIntent(context);
			PendingIntent pActivityIntent = PendingIntent.getActivity(context, 0, 
					activity_intent, 0);
	        views.setOnClickPendingIntent(R.id.widget_layout, pActivityIntent);
	        views.setOnClickPendingIntent(2131297201, activityIntent);
		}
	    
	    displayWidget(context, views, appWidgetId);
		}
		catch (Throwable ex) {
			Helper.reportError(ex);
		}
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Rebuilds each widget id the system asks to update.
		for (int i=0; i<appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
	}
	
	 private static void displayWidget(Context context, RemoteViews views, int appWidgetId) {
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        manager.updateAppWidget(appWidgetId, views);
	    }
	 private static int[] getWidgetIds(Context context) {
	        ComponentName name = new ComponentName(context, KateWidgetAudio.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        return manager.getAppWidgetIds(name);
	    }
	 /**
	  * Rebuilds every placed instance of this widget. onReceive calls it after a repeat or shuffle
	  * change so all instances stay in step.
	  */
	 public static void updateAll(Context context) {
		 int[] ids = getWidgetIds(context);
	        for (int i = 0; i < ids.length; i++) {
	            buildUpdate(context, ids[i]);
	        }
	 }
	 @Override
	 public void onReceive(Context context, Intent intent) {
			try {
			String action = intent.getAction();
			// A null or empty action returns before super.onReceive, so such intents never reach
			// onUpdate.
			if (action == null || action.equals(""))
				return;
			if (action.equals("repeat") || action.equals("shuffle")) { //Изменяем режим повтора
				if (action.equals("repeat")) {
					// Cycles 0 to 1 to 2 and back to 0, for example 2 plus 1 gives 3, which wraps
					// to 0.
					int repeat = PlayerActivity.getRepeat(context) + 1;
					if (repeat > 2) repeat = 0;
					PlayerActivity.setRepeat(context, repeat);
				}
				else {
					PlaybackService.is_shuffle = !PlaybackService.is_shuffle;
					PlaybackService.changeShuffleState();
				}
	            updateAll(context);				
			}
			if (action.equals("play")) {
				Intent player_activity = new Intent(context, PlaybackService.class);
				// State 0 sends "pause". Otherwise an existing episode gets "resume", and with no
				// episode the service is told to "play".
				if (PlaybackService.player!=null && PlaybackService.player.state==0)
					player_activity.setAction("pause");
				else if (PlaybackService.episode!=null)
					player_activity.setAction("resume");
				else
					player_activity.setAction("play");	
				context.startService(player_activity);
			}
			}
			catch (Throwable ex) {
				Helper.reportError(ex);
			}
			// Runs for every non-empty action, so standard widget broadcasts still reach onUpdate.
			super.onReceive(context, intent);
		}
}
