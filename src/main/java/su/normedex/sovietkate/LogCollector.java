/*
 * Gathers the device log with logcat on a background task, then builds a send intent holding the
 * user's message, device, proxy and cache details, with the log attached as a file. execute sets
 * the message text that sendLogs uses and starts the task. The task shows a cancelable progress
 * dialog before running. When it completes, it sends the log, dismisses the dialog and finishes
 * the hosting activity, so context has to be an Activity.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.TimeFix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogCollector{
	Context context;

	/**
	 * Appended after each log line read from logcat.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator") ;
	
	private ProgressDialog mProgressDialog;
	private String message_text = null;
	private CollectLogTask mCollectLogTask;

	public LogCollector(Context context) {
		this.context = context;
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}	
	}

	/**
	 * Only a running task is cancelled; a cancelled AsyncTask does not call onPostExecute, so no
	 * intent is sent.
	 */
	void cancellCollectTask(){
		if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}

	void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		// Backing out of the dialog cancels the log task.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancellCollectTask();
			}
		});	

		mProgressDialog.show();
	}

	public void execute(String message){
		// Kept for sendLogs, which puts it at the start of the message body.
		message_text = "User message: " + message + "\n";
		mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
	}

	private class CollectLogTask extends AsyncTask<Void, Void, StringBuilder> {

		@Override
		protected StringBuilder doInBackground(Void... params) {
			StringBuilder log = new StringBuilder() ;

			try{
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat"); 
				commandLine.add("-d"); 
				// logcat -d dumps the current buffer and exits, so the read loop below ends when
				// the stream reaches its end.
				Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()), 8192);

				try {
					String line; 
					while (( line = bufferedReader.readLine()) != null) {
						log.append(line) ; 
						log.append(LINE_SEPARATOR);
					}
				} finally {
					process.destroy();
					bufferedReader.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder result) {
			sendLogs(result.toString());
			dismissProgressDialog();
			((Activity)context).finish();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context.getString(R.string.collecting_log));
		}
	}

	/**
	 * Writes the log to log.txt in the app's external cache dir, replacing any earlier file.
	 * Returns null when external storage isn't mounted or the write fails.
	 */
	public File saveLogToFile(String log){
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return null;
		}		
		File externalCacheDir = null;
		externalCacheDir = KApplication.current.getExternalCacheDir();
		if(!externalCacheDir.exists())
			externalCacheDir.mkdirs();
		File logDescriptor = new File(externalCacheDir, "log.txt");
		if(logDescriptor.exists())
			logDescriptor.delete();
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(logDescriptor));
			try {
				out.write(log);
				out.flush() ;
			} finally {
				out.close() ;
			}
		} catch (Throwable e) {
			e.printStackTrace() ;
			Helper.reportError(e);
			logDescriptor = null;
		}		
		return logDescriptor;
	}

	public void sendLogs(String log) {
		try{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[]{"support@mail.example", "developer@mail.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kate log");
			StringBuilder text = new StringBuilder().append(message_text);
			text.append("Device: ").append(android.os.Build.MODEL).append("\n");
			text.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append("\n");
			text.append("Application Version: ").append(Helper.getVersion(context)).append("\n");
			text.append("Package: ").append(context.getPackageName()).append("\n");
			text.append("Proxy enabled: ").append(ProxyManager.getEnabled()).append("\n");
			text.append("Proxy type: ").append(ProxyManager.getProxyType()).append("\n");
			text.append("Log size: ").append(log.length()).append("\n");
			// Each optional detail has its own try, so one failing lookup doesn't stop the rest of
			// the report.
			try {
				text.append("Image cache dir: ").append(KApplication.getImageLoader().getCacheDir().getAbsolutePath()).append("\n");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			try {
				text.append("Free space on external storage: ").append(ImageLoader.getFreeSpace()).append(" MB\n");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			try {
				text.append("Num files in cache: ").append(KApplication.getImageLoader().getCacheDir().listFiles().length).append("\n");
			} catch (Throwable ex) {
				ex.printStackTrace();
				text.append("Num files in cache: ").append(ex).append("\n");
			}
			// The computed file count is added only on API 17 and up.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				text.append("Calc files in cache: ").append(CacheFileCounter.getCount()).append("\n");
			}
			try {
				long last_clean = PreferenceManager.getDefaultSharedPreferences(context).getLong(Helper.preference_name, 0);
				// Hours since the stored clean time, truncated; e.g. a difference of 9,000,000 ms
				// gives 2 hours. With no stored value, the default 0 gives the hours since the
				// epoch.
				text.append("last clean: ").append((System.currentTimeMillis()-last_clean)/1000/60/60).append(" hours ago\n");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			try {
				text.append("Download images: ").append(KApplication.getImageLoader().download_images).append("\n");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			text.append("Time fix: ").append(TimeFix.get()).append("\n");
			text.append("sh: ").append(Helper.getSigHash()).append("\n");
			try{
				// Lists each external files directory on API 19 and up; a null list adds only the
				// heading.
				if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.KITKAT) {
					text.append("getExternalFilesDirs:"+"\n");
					File[] list = FileManager.getExternalFilesDirsWithReflect(context, null);
					if (list!=null)
						for(File f: list){
							text.append(f.getAbsolutePath()).append("\n");
						}					
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);	
			}
			// Adds a note that the file can't be attached when storage isn't mounted, matching
			// saveLogToFile returning null.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				text.append("\n").append("Не могу прикрепить файл потому что SD карта не подключена");
			}
			File log_desc = saveLogToFile(log.toString());
			if (log_desc != null) {
				Uri logUri = Uri.fromFile(log_desc);
				// From Android N a file uri can't be shared with another app, so a content uri
				// from the FileProvider is used instead.
				if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.N)
					logUri = FileProvider.getUriForFile(context, "su.normedex.sovietkate.provider", log_desc);	
				emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
			}
			// The closing note tells the reader whether the log file was attached.
			if (log_desc != null)
				text.append("\n").append("Лог прикреплён");
			else
				text.append("\n").append("Не удалось прикрепить лог");	
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());	
			context.startActivity(emailIntent);
		}
		catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context.getApplicationContext(), R.string.no_mail_clients, Toast.LENGTH_SHORT).show();
		}catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		} 

	}

}
