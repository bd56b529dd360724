/*
 * Holds a server-minus-local clock offset in seconds, rounded to whole hours, together with an
 * enabled flag that the update response can switch. Both are persisted in default preferences and
 * loaded by static initializers, so KApplication.current must be set before the class is first
 * used. fix subtracts the offset and unfix adds it back, so they undo each other. Both return
 * values unchanged when disabled.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

public class TimeFix {
	private static long fix=restoreFix();
	private static boolean enabled=getEnabled();
	
	public static long fix(long milis){
		if(!enabled) return milis;
		return milis-fix;
	}
	
	public static long get(){
		return fix;
	}
	
	private static boolean getEnabled(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		boolean enabled=prefs.getBoolean("timefix_enabled", true);
		return enabled;
	}
	
	public static void gotTimeFromServer(long server_seconds){
		try{
			long local_seconds=System.currentTimeMillis()/1000;
			Log.i("Kate.TimeFix", "server_seconds="+server_seconds);
			Log.i("Kate.TimeFix", "local_seconds="+local_seconds);
			fix=server_seconds-local_seconds;//seconds
			// Rounding to hours keeps only time-zone-sized gaps: a server 3 h 10 min ahead gives
			// 11400 s, 3.17 h, stored as 10800.
			double hours=fix/(double)60/60;
			fix=Math.round(hours)*60*60;
			if(Math.abs(fix)>10*60*60){//расхождение больше 10 часов - отключаем коррекцию
				fix=0;
			}
			Log.i("Kate.TimeFix", "fix="+fix);
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			fix=0;
		}
		// Saved even after a failure, so a 0 then replaces the stored offset.
		saveFix(fix);	
	}
	
	private static long restoreFix(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		long fix=prefs.getLong("timefix", 0);
		return fix;
	}
	
	public static void saveFix(long fix){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		prefs.edit().putLong("timefix", fix).commit();
	}
	
	public static void setEnabled(boolean value){
		enabled=value;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		prefs.edit().putBoolean("timefix_enabled", value).commit();
	}
	
	public static long unfix(long milis){
		if(!enabled) return milis;
		return milis+fix;
	}
}
