package com.elvaza.utils;

import android.os.Build;

import java.net.URLConnection;
import java.util.Locale;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

/**
 * The User-Agent the app sends with its own requests: the app's name and version, then the
 * system version, processor type, device and language, e.g.
 * "SovietKate/1.0-1 (Android 14; SDK 34; arm64-v8a; Google Pixel 7; ru)".
 */
public class UserAgent {
	public static String user_agent;

	public static void init() {
		String name = KApplication.current.getString(R.string.app_name_static).replaceAll("\\s", "");
		String version = Helper.getVersion(KApplication.current).split(" ")[0] + "-" + Helper.getVersionCode(KApplication.current);
		String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
		user_agent = String.format(Locale.US, "%s/%s (Android %s; SDK %d; %s; %s %s; %s)", name, version,
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT, abi, Build.MANUFACTURER, Build.MODEL, Locale.getDefault().getLanguage());
	}

	/**
	 * Nothing is set before init has run, so the connection keeps its default agent.
	 */
	public static void set(URLConnection connection) {
		if (user_agent != null)
			connection.setRequestProperty("User-Agent", user_agent);
	}
}
