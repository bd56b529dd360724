// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), an outside analytics
// service that can't be had here: it sends nothing and records the events in this process.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** Event names in the order they were reported, with their parameters where given. */
    public static final List<String> events = new ArrayList<String>();

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onEvent(String eventName) {
        onEvent(eventName, null);
    }

    public static synchronized void onEvent(String eventName, Map<String, String> parameters) {
        events.add(parameters == null ? eventName : eventName + parameters);
    }
}
