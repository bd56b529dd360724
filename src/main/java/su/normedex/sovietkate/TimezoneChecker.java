/*
 * Requests the server time on a background thread and passes the returned value to TimeFix; the
 * callback has no activity attached.
 */
package su.normedex.sovietkate;

import com.elvaza.utils.TimeFix;

import su.normedex.sovietkate.session.Callback;

public class TimezoneChecker {
	
	
	public void checkServerTime(){
		new Thread(){
			public void run(){
				KApplication.session.getServerTime(serverTimeCallback, null);
			}
		}.start();
	}
	
	private Callback serverTimeCallback = new Callback(null) {
		@Override
		public void ready(Object result) {
			long serverTime = (Long)result;
			TimeFix.gotTimeFromServer(serverTime);
		}
	};
}
