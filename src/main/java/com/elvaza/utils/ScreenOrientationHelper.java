/*
 * Reports the screen orientation as a Configuration constant. The value comes from the resources
 * configuration, and when that is undefined or square it is worked out from the default display's
 * width and height.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenOrientationHelper {

    private int getOrientationFromResources(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        Log.i("Kate.ScreenOrientationHelper", "Orientation from resources " + orientation);
        return orientation;
    }

    private int getOrientationManually(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        // Equal sides give square, taller than wide gives portrait and wider than tall gives
        // landscape, so 720x1280 is portrait. The last test always holds when it is reached, so
        // this method never returns undefined.
        if(display.getWidth()==display.getHeight())
            orientation = Configuration.ORIENTATION_SQUARE;
        else
        if(display.getWidth() < display.getHeight())
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else if(display.getWidth() > display.getHeight())
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        Log.i("Kate.ScreenOrientationHelper", "Orientation manually " + orientation);
        return orientation;
    }

    /**
     * Display.getWidth and getHeight are deprecated, hence the suppression; the manual check runs
     * only when the configuration gives no clear answer.
     */
    @SuppressWarnings("deprecation")
    public int getOrientation(Context context) {
        int result = getOrientationFromResources(context);
        if (result == Configuration.ORIENTATION_UNDEFINED || result == Configuration.ORIENTATION_SQUARE)
            result = getOrientationManually(context) ;
        return result;
    }
}
