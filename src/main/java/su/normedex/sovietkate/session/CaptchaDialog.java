package su.normedex.sovietkate.session;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;

/**
 * Shows a captcha prompt and reports the result through a CaptchaCallback.
 */
public class CaptchaDialog {

	public interface CaptchaCallback{
		/**
		 * Called when user has entered CAPTCHA
		 * @param text the entered captcha code
		 */
		public void complete(String text);

		/**
		 * Called if CAPTCHA could not be displayed or entering was canceled
		 */
		public void failedToDisplay();
	}

	/** Displays the standard android alert dialog with Captcha image and OK/Cancel/Info buttons **/
	public static void display(final Activity activity, String captcha_img, final CaptchaCallback callback) {
		// The image is fetched before switching to the UI thread, so the calling thread waits for
		// it.
		final Bitmap bitmap = Helper.loadImageFromWeb(captcha_img);
		// If the activity is finishing, the caller gets failedToDisplay.
		if (activity.isFinishing()) {
			callback.failedToDisplay();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					View layout = LayoutInflater.from(activity).inflate(R.layout.captcha_dialog, null);
					ImageView iv = (ImageView) layout.findViewById(R.id.iv);
					iv.setImageBitmap(bitmap);
					final EditText et_captcha = (EditText)layout.findViewById(R.id.et_captcha);
					AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.captcha).setView(layout)
					.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String text = et_captcha.getText().toString();
							// The dialog is dismissed before the result is handed on.
							dialog.dismiss();
							callback.complete(text);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							// Cancel is reported the same way as a failure to display.
							callback.failedToDisplay();
						}
					}).setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Info shows the instructions and gives up on this captcha, so the
							// caller gets failedToDisplay.
							showInstructionsDialog(activity);
							callback.failedToDisplay();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							callback.failedToDisplay();
						}
					}).create();
					dialog.setCanceledOnTouchOutside(false); //Don't cancel a input on accident by clicking out of the dialog box
					dialog.show();
				} catch (WindowManager.BadTokenException e){
					//This exception may occur during exit
					callback.failedToDisplay();
					Helper.reportError(e);
				}
			}
		});
	}

	private static void showInstructionsDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.captcha_info_message)
				.setPositiveButton(R.string.ok, null)
				.create().show();
	}
}
