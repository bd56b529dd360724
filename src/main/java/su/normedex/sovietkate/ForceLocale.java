/*
 * Overrides the app's resource locale with the language picked in settings, and leaves the current
 * locale alone when no language is chosen. changeLocale reads the stored choice, maps it to a
 * language code and writes that code into the context's resource configuration. Any error along
 * the way is reported and swallowed, so the caller carries on. KApplication.current must already
 * be set, because the preferences are read through it.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class ForceLocale {

    /**
     * Applies the language chosen in preferences, if any
     */
    public static void changeLocale(Context context) {
        try {
            // change locale if needed
            String language = getForcedLanguage();
            if (!TextUtils.isEmpty(language)) {
                forceLoacle(language, context);
            }
        } catch (Throwable e) {
            Helper.reportError(e, null);
            e.printStackTrace();
        }
    }


    private static void forceLoacle(String language, Context context) {
        // The configuration returned by getConfiguration is modified in place and then pushed back
        // with updateConfiguration.
        Locale myLocale = new Locale(language);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Check preferences and return current language
     */
    private static String getForcedLanguage() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        // get current language
        String language = defaultPreferences.getString("key_language", "");
        // The preference stores a digit string; for example, "3" yields "en". "0", any unlisted
        // value and a missing key all yield an empty string, which changeLocale treats as no
        // override.
        if ("0".equals(language))
            language = "";
        else if ("1".equals(language))
            language = "ru";
        else if ("2".equals(language))
            language = "uk";
        else if ("3".equals(language))
            language = "en";
        else if ("4".equals(language))
            language = "be";
        else if ("5".equals(language))
            language = "tt";
        else if ("6".equals(language))
            language = "tr";
        else if ("7".equals(language))
            language = "ba";
        else if ("8".equals(language))
            language = "it";
        else if ("9".equals(language))
            language = "kk";
        else
            language = "";

        return language;
    }
}
