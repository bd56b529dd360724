/*
 * Forwards upload progress to a ProgressDialog, posting each update through a Handler bound to the
 * thread that built this object.
 */
package su.normedex.sovietkate;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import com.elvaza.utils.UploadProgressListener;

public class UploadProgressDisplayer implements UploadProgressListener {
	ProgressDialog pd;
	/**
	 * Bound to the constructing thread's looper, so this object must be created on a thread that
	 * has one, normally the UI thread.
	 */
	Handler handler=new Handler();
	public UploadProgressDisplayer(ProgressDialog pd){
		this.pd=pd;
	}
	
	@Override
	public void publishProgress(final long currentValue) {
		Log.i("Kate.UploadProgressDisplayer", "currentValue="+currentValue);
		handler.post(new Runnable(){
			public void run(){
				// The current value and the total are both divided by 1000 so that large counts
				// fit the dialog's int range; 2500000 shows as 2500, and remainders are dropped.
				pd.setProgress((int)(currentValue/1000));
			}
		});
	}

	@Override
	public void setTotalAmount(final long totalAmount){
		handler.post(new Runnable(){
			public void run(){
				pd.setMax((int)(totalAmount/1000));
			}
		});
	}
}
