/*
 * Keeps the signed-in account marked online when a preference allows it. start checks that
 * preference, then startUnchecked cancels any earlier schedule, schedules OnlineService and sends
 * one setOnline request on a new thread. stop cancels the schedule and may send setOffline. The
 * preference holds "0" for enabled.
 */
package su.normedex.sovietkate;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import su.normedex.sovietkate.session.Callback;

public class Online {

	boolean started = false;
	Handler handler = new Handler();
	
	/**
	 * Built with a null activity; failures are only logged.
	 */
	Callback callback = new Callback(null) {
		@Override
		public void error(Throwable t) {
			Log.i("Kate.Online", "Failed to set online " + t.toString());
		}
		@Override
		public void ready(Object result) {
		}
	};

	public void setOnline() {
		KApplication.session.setOnline(callback, null);
	}

    public boolean isEnabled()
    {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
		// A missing value defaults to "0", so online stays enabled unless some other value is
		// stored.
		String val = preferences.getString((String)KApplication.current.getApplicationContext().getText(R.string.key_unofficial_offline), "0");
		return val.equals("0");
    }
    
    /**
     * 
     * Чисто флаг, включен или нет.
     * 
     * @param enabled
     */
    
    public void setOnlineFlag(boolean enabled)
    {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
        // The stored value is inverted: enabled writes "0", disabled writes "1".
        editor.putString((String)KApplication.current.getApplicationContext().getText(R.string.key_unofficial_offline), enabled ? "0" : "1");
        editor.commit();
    }

	public void start() {
		if(!isEnabled())
			return;
		startUnchecked();
	}

	/**
	 * 
	 * Запуск без проверки настройки.
	 * 
	 */
	public void startUnchecked() {
		if(KApplication.session==null) return;
		// Cancels any earlier schedule without going offline before scheduling again.
		stop(false);
		started = true;
		OnlineService.schedule(KApplication.current);
		new Thread() {
			@Override
			public void run() {
				setOnline();
			}
		}.start();
	}

	private void setOffline() {
		if(KApplication.session==null) return;
		new Thread() {
			@Override
			public void run() {
				// Checked again inside the thread because the session may be cleared before it
				// runs.
				if(KApplication.session==null) return;
				KApplication.session.setOffline(null, null);
			}
		}.start();
	}
	
	public void stop(boolean set_offline) {
		started = false;
		OnlineService.cancel(KApplication.current);
		if(set_offline)
			setOffline();
	}

	
}
