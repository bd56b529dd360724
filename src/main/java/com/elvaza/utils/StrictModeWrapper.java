/*
 * Turns on StrictMode's default detection policies by delegating to the platform call.
 */
package com.elvaza.utils;

import android.os.StrictMode;

public class StrictModeWrapper {

    public static void enableDefaults() {
        StrictMode.enableDefaults();
    }
}
