package com.torrofen;

import android.content.Context;
import android.util.Log;

public class ErrorAgent {
	
	public static String TAG = "ErrorAgent";
	
	/**
	 * Init error agent
	 * 
	 * @param context
	 *            application context
	 * @param project_id
	 *            identifier of the application on error tracker site
	 */
	public static void register(Context context, long project_id) {
		Log.i(TAG, "Registering custom exceptions handler");
		// This must come first, because the handler and Sender read FILES_PATH, URL and
		// PROJECT_ID.
		StaticVariables.init(context, project_id);
		// setup handler for uncaught exception
		CustomExceptionHandler handler = new CustomExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Sends reports left over from earlier runs.
        Sender.sendInThread();
	}

	/**
	 * Manually report error without crash
	 * 
	 * @param throwable
	 *            Throwable object returned in catch blocks
	 * @param info
	 *            information about the exception
	 */
	public static void reportError(Throwable throwable, String info) {
		// Call this after register; until then FILES_PATH is null, and addError's catch discards
		// the report.
		CustomExceptionHandler.addError(throwable, false, info);
	}

}
