/*
 * Sets the activity's recents entry to the app label, the launcher icon and the theme header
 * color. The description is built once and cached in a static field until resetTaskDescription
 * clears it, so a theme change needs a reset to take effect.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.theme.ColorTheme;

public class TaskDescriptionWrapper {
	private static ActivityManager.TaskDescription task_descr;
	
	public static void resetTaskDescription() {
		task_descr=null;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setTaskDescription(Activity activity) {
		try {
			int header_color = ColorTheme.getColorTheme().getHeaderBgColor();
			// Keeps only the alpha byte; a partly transparent header such as 0x80123456 makes the
			// method return without setting anything.
			int header_color_255 = header_color & 0xFF000000;
			if(header_color_255 != 0 && header_color_255 != 0xFF000000)
				return;

			if(task_descr == null) {
				Bitmap icon = BitmapFactory.decodeResource(
						activity.getResources(),
						R.drawable.ic_launcher);
				task_descr = new ActivityManager.TaskDescription( activity.getString(R.string.app_name), icon, header_color );
			}
			activity.setTaskDescription(task_descr);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
