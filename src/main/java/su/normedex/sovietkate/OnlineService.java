/*
 * Keeps the user marked online in the background: a repeating alarm starts this service, which
 * calls setOnline while holding a partial wake lock. schedule and cancel build the same
 * PendingIntent, so cancel removes the alarm that schedule set.
 */
package su.normedex.sovietkate;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

public class OnlineService extends IntentService {
	private PowerManager.WakeLock wakeLock;
	
	public OnlineService() {
		super( "Kate.OnlineService" );
	}

	public OnlineService( String name ) {
		super( name );
	}	
	
	static void cancel( Context context ) {
		PendingIntent pintent = createIntent( context );
		AlarmManager scheduler = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE ); 
		scheduler.cancel( pintent );		
	}

	private static PendingIntent createIntent( Context context ) {
		Intent intent = new Intent( context, OnlineService.class );
		PendingIntent pintent = PendingIntent.getService( context, 0, intent, 0 );
		return pintent;
	}
	
	private synchronized void createWakeLock() {
		if ( wakeLock != null )
			return;
	    PowerManager pm = (PowerManager) getSystemService( Context.POWER_SERVICE );
	    wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "Kate.OnlineService" );
	    // Reference counted, so each acquire needs its own release; onHandleIntent acquires only
	    // when the lock is not already held.
	    wakeLock.setReferenceCounted( true );		
	}

	private void safeReleaseWakeLock() {
		if ( wakeLock == null || !wakeLock.isHeld() )
			return;
		try {
			wakeLock.release();
		}catch( Throwable e ) {
			e.printStackTrace();
			Helper.reportError( e );
		}
		wakeLock = null;

	}

	static void schedule( Context context ) {
		PendingIntent pintent = createIntent( context );
		
		AlarmManager scheduler = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		scheduler.cancel( pintent );
		// First run 4 minutes from now (1000 * 60 * 4 = 240000 ms), then every 240000 ms; the
		// wakeup type fires even while the device sleeps.
		scheduler.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 4, 1000 * 60 * 4, pintent );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			// Once online mode has stopped, the alarm is cancelled, so the service is no longer
			// started.
			if ( !KApplication.online.started ) {
				OnlineService.cancel( KApplication.current );
				return;
			}
			
			createWakeLock();
			if ( !wakeLock.isHeld() )
				wakeLock.acquire();
			if ( KApplication.online.started ) {
				KApplication.online.setOnline();
			}
		}catch (Throwable e ) {
			e.printStackTrace();
			Helper.reportError( e );
		}finally {
			// The lock is released after every intent and set to null, so the next intent creates
			// a new one.
			safeReleaseWakeLock();
		}

	}

}
