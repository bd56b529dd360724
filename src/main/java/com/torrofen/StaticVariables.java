/*
 * Process-wide settings for the reporter: text encoding, report directory, app identity, upload
 * endpoint and project id. init must run first, because FILES_PATH stays null until it does.
 */
package com.torrofen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

class StaticVariables {
	
	static String FILE_ENCODING = "UTF-8";	
	static File FILES_PATH;
	static String APP_VERSION = "unknown";
	static String APP_PACKAGE = "unknown";
	static String URL = "https://reports.example/errors/report.ashx";
	static long PROJECT_ID;

	static void init(Context context, long projectID) {
		// get app version and app package
        try {
			// If the lookup fails, version and package stay "unknown".
			PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			APP_VERSION = i.versionName;
			APP_PACKAGE = i.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}        
		// Reports live in a crash_reports folder inside the app's private files directory.
		FILES_PATH = new File(context.getFilesDir(), "crash_reports");
		PROJECT_ID = projectID;
	}

}
