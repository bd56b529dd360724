/*
 * Gets one location fix from the GPS and network providers that were enabled when the object was
 * built. getLocation registers listeners on both and starts a 20-second timer, and whichever comes
 * first wins. A live update cancels the timer and reports that fix; the timer instead reports the
 * newer of the providers' last known locations. Reporting removes the listeners and drops the
 * callback and the LocationManager, so each object serves one request.
 */
package com.elvaza.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import su.normedex.sovietkate.Helper;

public class MyLocation {
    Timer timer1;
    LocationManager lm;
    /**
     * Held weakly, so if the caller keeps no other reference the callback can be collected and the
     * result dropped.
     */
    public WeakReference<LocationResult> locationResult;
    boolean gps_enabled=false;
    boolean network_enabled=false;

    public MyLocation(Context ctx)
    {
    	init(ctx);
    }
    
    //LocationResult callback class passes the location value from MyLocation to user code.
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            gotLocationUpdate(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
        	gotLocationUpdate(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public boolean getLocation(LocationResult result)
    {
    	try {
	         // A null result keeps any callback set before.
	         if(result != null)
	        	 locationResult=new WeakReference<MyLocation.LocationResult>(result);
	
	        // With neither provider enabled, nothing is registered and false is returned.
	        if(!gps_enabled && !network_enabled)
	            return false;
	
	        if(gps_enabled)
	            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
	        if(network_enabled)
	            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
	        // After 20000 ms the fallback reports the last known location even if no live update
	        // came; it runs on the Timer's own thread.
	        timer1=new Timer();
	        timer1.schedule(new GetLastLocation(), 20000);
	        return true;
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		Helper.reportError(ex);
    	}
    	return false;
    }

    private void init(Context ctx)
    {
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	    //exceptions will be thrown if provider is not permitted.
	    try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	    try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
	    Log.i("Kate.MyLocation", "gps_enabled=" + gps_enabled + " network_enabled=" + network_enabled);
    }
    
    private void gotLocationUpdate(Location location) {
    	timer1.cancel();
    	removeLocationListeners();
        reportResult(location);
    }
    
    private void removeLocationListeners()
    {
    	if(lm == null) return;
		lm.removeUpdates(locationListenerGps);
        lm.removeUpdates(locationListenerNetwork);
    }
    
    private void reportResult(Location location)
    {
    	if(locationResult == null) return;
    	LocationResult r = locationResult.get();
    	if(r != null)
    		r.gotLocation(location);
    	// Clearing both makes later report and listener-removal calls return early without doing
    	// anything.
    	locationResult = null;
    	lm = null;
    }
    
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
        	removeLocationListeners();
            reportResult(getLastKnownLocation());
        }
    }
    
    public Location getLastKnownLocation()
    {
    	Location net_loc=null, gps_loc=null;
    	if(network_enabled)
            net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(gps_enabled)
            gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(gps_loc != null && net_loc != null){
            // When both providers have a fix, the one with the later time wins: fix times 1000 and
            // 2000 pick the one at 2000.
            return gps_loc.getTime() > net_loc.getTime() ? gps_loc : net_loc;
        }

        if(gps_loc != null){
            return gps_loc;
        }
        if(net_loc != null){
            return net_loc;
        }
        return null;  
    }
}
