package com.elvaza.utils;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.session.Session;

/**
 * Sends statistics events (a JSON array as text) to the API on a thread of its own, so the caller
 * never waits; failures are only logged. Nothing is sent without a signed-in session.
 */
public class VkStatsReporter {
	public static void report(final String events) {
		final Session session = KApplication.session;
		if (session == null)
			return;
		new Thread() {
			public void run() {
				try {
					session.api.trackEvents(events);
				} catch (Throwable e) {
					e.printStackTrace();
					if (!Helper.isNoiseException(e)) Helper.reportError(e);
				}
			}
		}.start();
	}
}
