/*
 * Uploads stored report files to StaticVariables.URL, one form POST per file, deleting each file
 * once its POST returns without throwing. Each trigger runs on a new thread, and the shared lock
 * lets only one pass over the directory run at a time.
 */
package com.torrofen;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class Sender {
	
	static Object lock = new Object();
	
	static FilenameFilter filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
        	// Matches the names written by CustomExceptionHandler.addError.
        	return name.endsWith(".report");
        }
    };

	public static void send() {
		synchronized (lock) {
			sendInternal();
		}
	}

	public static void sendInThread() {
		new Thread() {
			public void run() {
				send();
			}
		}.start();
	}

	private static void sendInternal() {
		try {
			StaticVariables.FILES_PATH.mkdirs();
			File[] reports = StaticVariables.FILES_PATH.listFiles(filter);
			// listFiles returns null if the directory cannot be read, so both null and empty end
			// the pass.
			if (reports == null || reports.length == 0) {
				return;
			}
			for (File report : reports) {
				String data =  Utils.readFileToString(report);
				Log.d("Sender", "Sending report " + report.getName());
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost post = new HttpPost(StaticVariables.URL);
				List<NameValuePair> mPostValues = new ArrayList<NameValuePair>();

				mPostValues.add(new BasicNameValuePair("data", data));
				mPostValues.add(new BasicNameValuePair("project_id", Long.toString(StaticVariables.PROJECT_ID)));
				// The body is URL-encoded UTF-8 with two fields, the report text and the project
				// id.
				post.setEntity(new UrlEncodedFormEntity(mPostValues, "UTF-8"));

				try {
					httpClient.execute(post);
				} finally {
					// Shutting down in finally releases the connection even when execute throws.
					httpClient.getConnectionManager().shutdown();
				}
				// Reached only if execute returned, so a report whose POST threw stays on disk for
				// a later pass.
				report.delete();
				Log.d("Sender", "Report sent " + report.getName());
			}
		} catch (Throwable e) {
			// Any failure ends the whole pass, leaving this and later reports unsent.
			e.printStackTrace();
		}
	}

}
