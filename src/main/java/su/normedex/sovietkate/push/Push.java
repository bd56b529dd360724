/*
 * Holds the push token and the retry backoff, both kept in default shared preferences, and
 * performs token registration and removal. requestToken and unregister use InstanceID when Google
 * Play services are available. Otherwise they fall back to C2DM REGISTER/UNREGISTER service
 * intents, whose results arrive as broadcasts at C2DMReceiver. init must run before token is read,
 * because the field starts null and is loaded only there or set by gotNewToken. The retry interval
 * starts at 30 seconds and grows each time a retry is scheduled.
 */
package su.normedex.sovietkate.push;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.List;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

public class Push {
	/**
	 * In-memory copy of the stored token; when it is null, PushService requests a new one.
	 */
	public static String token;
	private static long DEFAULT_RETRY_INTERVAL = 30000;

	public static boolean isEnabled(){
		// A missing setting counts as enabled, so push stays on until the user turns it off.
		final String key = KApplication.current.getString(R.string.push_settings_key);
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(key, true);
	}

	public static void init(){
		token = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("push_token", null);
	}

	/**
	 * Multiplies the stored interval by 1.4 and caps it at three hours (10800000 ms): 30000
	 * becomes 42000, then 58800, and so on. The new value is stored and returned.
	 */
	public static long increaseRetryInterval() {
		double next_interval = getRetryInterval() * 1.4;
		long long_interval;
		if (next_interval <= 3 * 60 * 60 * 1000)
			long_interval = (long) next_interval;
		else
			long_interval = 3 * 60 * 60 * 1000;

		setRetryInterval(long_interval);

		return long_interval;
	}

	public static long getRetryInterval() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
				.getLong("push_retry_interval", DEFAULT_RETRY_INTERVAL);
	}

	public static void resetRetryInterval() {
		setRetryInterval(DEFAULT_RETRY_INTERVAL);
	}

	private static void setRetryInterval(long interval){
		// commit writes synchronously, so the value is saved before the caller continues.
		PreferenceManager.getDefaultSharedPreferences(KApplication.current)
			.edit().putLong("push_retry_interval", interval).commit();
	}

	/**
	 * Returns a copy of the intent aimed at the first service that resolves it, or null if none
	 * does; the matches are logged first.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

		String str="";
		for(ResolveInfo ri : resolveInfo){
			str += ri.serviceInfo.packageName + ":" + ri.serviceInfo.name + ", ";
		}
		Log.i("Kate.Push(C2DM)", str);

		// Make sure at least one match was found
		if (resolveInfo == null || resolveInfo.size() == 0) {
			return null;
		}
		// Get component info of the first match and create ComponentName
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		// Create a new intent from the old one to keep its extras
		Intent explicitIntent = new Intent(implicitIntent);
		// Set the component to be explicit
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	public static void requestToken(Context context) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int resultCode = availability.isGooglePlayServicesAvailable(context);
		Log.i("Kate.Push(C2DM)", "resultCode=" + resultCode);

		if (resultCode == ConnectionResult.SUCCESS) {
			Log.i("Kate.Push(C2DM)", "Get InstanceID");
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				// getToken blocks on network I/O, and its result is passed straight to
				// handleRegistrationSuccess as if it had arrived by broadcast.
				String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
				C2DMReceiver.handleRegistrationSuccess(context, token);
			} catch (IOException e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
		} else {
			Log.i("Kate.Push(C2DM)", "Sending com.google.android.c2dm.intent.REGISTER");

			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			// The app extra is a PendingIntent that identifies this app to the registration
			// service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
			// From API 21, startService rejects implicit intents, so the intent is turned into an
			// explicit one.
			if (Build.VERSION.SDK_INT >= 21)
				registrationIntent = createExplicitFromImplicitIntent(context, registrationIntent);
			// Null only when no service resolved the intent on API 21 and above.
			if (registrationIntent == null) {
				Log.i("Kate.Push(C2DM)", "createExplicitFromImplicitIntent returned null");
				return;
			}

			context.startService(registrationIntent);
		}
	}

	/**
	 * Deletes the token passed in; the stored Push.token is left unchanged.
	 */
	public static void unregister(Context context, String token) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		final int resultCode = availability.isGooglePlayServicesAvailable(context);
		Log.i("Kate.Push(C2DM)", "resultCode=" + resultCode);

		if (resultCode == ConnectionResult.SUCCESS) {
			InstanceID instanceID = InstanceID.getInstance(context);
			try {
				instanceID.deleteToken(token, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
				Log.i("Kate.Push(C2DM)", "unregister success");
			} catch (IOException e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
		} else {
			Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			if (Build.VERSION.SDK_INT >= 21)
				unregIntent = createExplicitFromImplicitIntent(context, unregIntent);
			if (unregIntent == null)
				return;

			context.startService(unregIntent);
		}
	}

	/**
	 * Updates memory and storage together; passing null clears the stored token so the next
	 * PushService run requests a new one.
	 */
	public static void gotNewToken(String new_token){
		Push.token = new_token;
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
			.putString("push_token", token).commit();
	}
}
