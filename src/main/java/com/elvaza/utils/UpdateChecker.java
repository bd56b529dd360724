/*
 * Fetches a JSON update descriptor and compares its code with the installed version code. It posts
 * an update notification, or for manual checks opens the update activity or shows a latest-version
 * toast. Each successful parse also applies remote settings to GroupInvite, TimeFix,
 * AudioAdCounter, ProxyManager and BackgroundMusicCounter, and automatic checks may show a news
 * alert. check blocks on the network, so callers go through checkOnThread; checkSometimes limits
 * automatic runs with a stored timestamp, and UI work is posted with runOnUiThread.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.notifications.UpdateNotification;

public class UpdateChecker {

	public static void check(Activity context,boolean have_session,boolean manual){
		HttpURLConnection urlConnection=null;
		try{
			URL url = new URL("https://updates.example/info.json");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");

			int code=urlConnection.getResponseCode();
			if(code==-1) return;  //это значит, что у нас не получилось соединиться
			// getInputStream throws for error statuses; that IOException is only printed, and no
			// settings are applied.
			InputStream in_st = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			
			String content_encoding =urlConnection.getHeaderField("Content-Encoding");
			// Because the request sets Accept-Encoding itself, a gzip body has to be unwrapped
			// here.
			if (content_encoding != null && content_encoding.equalsIgnoreCase("gzip"))
		          in_st=new GZIPInputStream(in_st);
			String str=Utils.convertStreamToString(in_st);
			Log.i("Kate.UpdateChecker", "checkUpdate response="+str);

			JSONObject top =new JSONObject(str);
			// A missing code throws, is reported, and skips everything below, including the remote
			// settings.
			int update_code=top.getInt("code");
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			int displayed_code=prefs.getInt("displayed_code", 0);
			// With installed code 100 and update 105 already recorded as displayed, an automatic
			// check stays silent while a manual one shows it again. The code is stored before
			// showing, so automatic checks announce each version once.
			if(update_code>Helper.getVersionCode(context) && (update_code>displayed_code || manual)){//обновление доступно
				SharedPreferences.Editor editor=prefs.edit();
				editor.putInt("displayed_code", update_code);
				editor.commit();
				String msg=top.optString("name");
				String uri=top.optString("message");
				String market_url=top.optString("market");
				if(!manual)
					UpdateNotification.display(msg, uri, context, market_url);
				else {
					Intent intent=UpdateNotification.makeUpdateActivityIntent(msg, uri, context,market_url);	
					context.startActivity(intent);
				}
			}
			if(update_code<=Helper.getVersionCode(context) && manual) {
				context.runOnUiThread(new Runnable() {		
					@Override
					public void run() {
						Toast toast=Toast.makeText(KApplication.current, R.string.latest_version, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
				
			// Absent keys fall back to defaults: r gives 0, timefix true, proxy 100; aal is
			// applied only when present, so otherwise the limit stays as it was.
			GroupInvite.setRatio(top.optInt("r"));
			if(!manual) {
				newsAlert(context,have_session,top);
			}
			TimeFix.setEnabled(top.optBoolean("timefix", true));
			if(top.has("aal"))
				AudioAdCounter.setLimit(top.optInt("aal", 3));
			ProxyManager.setPercent( top.optInt("proxy", 100) );
			BackgroundMusicCounter.setLimit(top.optInt("bgml", BackgroundMusicCounter.DEFAULT_LIMIT));
		} catch(IOException ex){
			ex.printStackTrace();
		} catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		} finally {
			if(urlConnection!=null){
				urlConnection.disconnect();
			}
		}    
	}

	public static void checkOnThread(final Activity context,final boolean have_session,final boolean manual) {
		new Thread(){

			@Override
			public void run() {
				check(context,have_session,manual);
			}	
		}.start();
	}
	
	//Проверка обновлений не чаще одного раза в 3 дня
	public static void checkSometimes(Activity activity,boolean have_session){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);
		long last_check=prefs.getLong("last_update_check", 0);
		long now=System.currentTimeMillis();
		// 3 days is 259,200,000 ms, still within int range before widening to long.
		long timeout=3*24*60*60*1000;//3 дня
		if(now-last_check>timeout){
			checkOnThread(activity,have_session,false);
			// The timestamp is written right after the thread starts, not when the check succeeds,
			// so a failed check still waits the full interval. With no stored timestamp,
			// last_check is 0 and the first call checks.
			prefs.edit().putLong("last_update_check", now).commit();
		}
	}
	
	private static void displayAlert(String message,final Activity context){
		SpannableString text=new SpannableString(message);
		Linkify.addLinks(text, Linkify.WEB_URLS);
		AlertDialog.Builder adb=new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.later, null);
		AlertDialog alert = adb.show();
		TextView textView = (TextView)alert.findViewById(android.R.id.message);
		// Links respond to taps only with LinkMovementMethod, and the message view exists only
		// after show.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private static void displayAlertOnUiThread(final Activity context, final String msg) {
		context.runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				displayAlert(msg, context);
			}
		});
	}
	
	private static void newsAlert(final Activity context,boolean have_session, JSONObject top) {
		try {
			if(!have_session) return;//показываем только тем, кто залогинен
			int news_id=top.optInt("msg_id");
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
			int displayed_message_id=prefs.getInt("displayed_message_id", 0);
			if(news_id>displayed_message_id){
				// Returning here skips recording the id, so the news is shown on a later check.
				if(context.isFinishing()) return;
				String msg=top.optString("msg");
				displayAlertOnUiThread(context,msg);
				
				prefs.edit().putInt("displayed_message_id", news_id).commit();
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

}
