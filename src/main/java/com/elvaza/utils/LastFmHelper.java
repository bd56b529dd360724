/*
 * Announces playback state changes of an Audio track as a system broadcast with action
 * com.adam.aslfms.notify.playstatechanged. The broadcast carries a state code, this app's name and
 * package, and the track's artist, title and duration. Each public method only picks one of the
 * four state codes and forwards it to the shared private sender.
 */
package com.elvaza.utils;

import android.content.Intent;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Audio;

public class LastFmHelper {

	private static String TAG = "Kate.LastFmHelper";
	
	private static String BROADCAST_ACTION = "com.adam.aslfms.notify.playstatechanged";
	
	public static int STATE_START = 0;
	public static int STATE_RESUME = 1;
	public static int STATE_PAUSE = 2;
	public static int STATE_COMPLETE = 3;
	
	private static void sendBroadcast(int state, Audio a)
	{
		// A null track sends nothing, so callers need not check it first.
		if(a == null) return;
		// Any failure while building or sending the intent is printed and reported, and does not
		// reach the playback code.
		try{
			Intent i = new Intent(BROADCAST_ACTION);
			
	    	i.putExtra("state", state);
		    i.putExtra("app-name", KApplication.current.getString(R.string.app_name_static));
		    i.putExtra("app-package",KApplication.current.getPackageName());
		    
		    i.putExtra("artist", a.artist);
		    i.putExtra("track", a.title);
		    i.putExtra("duration", a.duration);
		    
		    KApplication.current.sendBroadcast(i);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);    	
		}
	}
	
	public static void sendBroadcastStart(Audio a)
	{
		sendBroadcast(STATE_START, a);
	}
	
	public static void sendBroadcastResume(Audio a)
	{
		sendBroadcast(STATE_RESUME, a);
	}
	
	public static void sendBroadcastPause(Audio a)
	{
		sendBroadcast(STATE_PAUSE, a);
	}

	public static void sendBroadcastComplete(Audio a)
	{
		sendBroadcast(STATE_COMPLETE, a);
	}
	
}
