/*
 * Keeps a per-account cache of a Notifications object in app-private storage using Java
 * serialization. readCache returns the stored object, or null if nothing is saved or anything
 * fails; saveCache overwrites the file.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import su.normedex.sovietkate.api.Notifications;

public class RepliesLogic {
	private static String getFileName(){
		// The session's mid is part of the name, so each account has its own file;
		// KApplication.session must be set before either method runs.
		return "notifications-" + KApplication.session.getMid() + ".bin";
	}
	
	public static Notifications readCache(){
		long start = System.currentTimeMillis();
		ObjectInputStream in = null;
		BufferedInputStream buffered = null;
		try {
			buffered = new BufferedInputStream(KApplication.current.openFileInput(getFileName()));
			in = new ObjectInputStream(buffered);			
			return (Notifications) in.readObject();			
		} 
		catch (Throwable ex) {
			// A missing file only means nothing was saved yet for this account, so it is not
			// reported. Any other failure, including a bad cast, is reported and the method falls
			// through to return null.
			if (!(ex instanceof FileNotFoundException)) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}		
		}
		finally{
			// If building the ObjectInputStream failed, in is still null, so the buffered stream
			// is closed on its own as well.
			Helper.closeStream(in);
			Helper.closeStream(buffered);
			Log.i("Kate.RepliesLogic", "readCache took " + (System.currentTimeMillis() - start) + " ms");
		}
		return null;
	}

	public static void saveCache(Notifications notifications){
		ObjectOutputStream out = null;
		try {
			// Failures are reported and swallowed, so the caller cannot tell whether the save
			// succeeded.
			out = new ObjectOutputStream( new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(), Context.MODE_PRIVATE)));
			out.writeObject(notifications);			
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		finally{
			// Closing the outer stream flushes the buffered bytes into the file.
			Helper.closeStream(out);
		}
	}
}
