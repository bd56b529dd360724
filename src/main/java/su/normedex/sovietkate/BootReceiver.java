package su.normedex.sovietkate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot: after BOOT_COMPLETED the regular refresh and the birthday
 * check are scheduled again, each only when turned on in the settings. Other actions (the
 * placeholder broadcast of PhotoUploadNotification) do nothing.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			return;
		try {
			UpdateService.schedule(context);
			BirthdayService.schedule(context);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
