/*
 * Pauses playback after a chosen number of minutes by posting a delayed task that sends the pause
 * action to PlaybackService. stop_time holds the deadline and is reset to 0 when the task fires.
 */
package com.elvaza.utils;

import android.content.Intent;
import android.os.Handler;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.PlaybackService;

//таймер автоматической паузы
public class MusicTimer {

	private static Handler handler;
	private static long stop_time;
	private static int MILLIS_IN_MINUTE = 60 * 1000; 
	
	//запуск таймера
	public static void startTimer(int n)
	{
		stop_time = System.currentTimeMillis() + (n * MILLIS_IN_MINUTE);
		if(handler == null)
			handler = new Handler();
		// Restarting replaces any pending pause, so only the latest timer fires.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, n * MILLIS_IN_MINUTE);
	}
	
	//сколько осталось минут
	public static int getStopMinutes()
	{
		// Rounds to the nearest minute: with 90 seconds left this gives 1.5, reported as 2.
		return Math.round((float)(stop_time - System.currentTimeMillis()) / (float)MILLIS_IN_MINUTE);
	}
	
	public static boolean isTimerActive()
	{
		return stop_time != 0 && stop_time > System.currentTimeMillis();
	}
	
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(KApplication.current, PlaybackService.class);
			intent.setAction("pause");
			KApplication.current.startService(intent);
			stop_time = 0;
		}
	};
}
