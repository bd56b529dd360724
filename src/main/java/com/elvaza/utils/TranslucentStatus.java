/*
 * Makes an activity's status bar translucent and paints a colored bar behind it, unless the
 * translucent_status preference (default true) is off. Normal activities take the color from the
 * theme's colorPrimaryDark attribute, dialogs from the current ColorTheme header background. Any
 * failure is printed and reported rather than thrown.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.theme.ColorTheme;

@TargetApi(14)
public class TranslucentStatus {	
	//Устанавливаем так, чтобы контент не заходил под статус-бар
	public static void makeTranslucentStatus(Activity activity,boolean is_dialog){
		try{
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
			boolean translucent_status=prefs.getBoolean("translucent_status", true);
				if(!translucent_status) return;

			Window window = activity.getWindow();
			//FLAG_TRANSLUCENT_STATUS
			final int bits = 0x04000000;
			window.setFlags(bits, bits);
			//добавляем отступы, чтобы заголовок не заезжал под status bar
			ViewGroup mContentView = (ViewGroup)window.getDecorView().findViewById(android.R.id.content);
			// The content view must already be set: with no child this throws after the
			// translucent flag is already on, and the error is reported.
			mContentView.getChildAt(0).setFitsSystemWindows(true);

			int status_color;
			if(!is_dialog) {
				TypedValue tv=new TypedValue();
				// resolveAttribute follows references here, so tv.data holds the resolved color
				// value.
				activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv,true);
				status_color=tv.data;
			} else {
				ColorTheme color_theme=ColorTheme.getColorTheme();
				status_color=color_theme.getHeaderBgColor();
			}

			//создаем цветной бар под status bar
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(status_color);
		} catch(Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
