/*
 * Shows the release notes dialog at most once per stored version value, which is the constant 200
 * kept under the preference key release_notes_version.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class ReleaseNotes {

    /**
     * Only a call with manual true can show the dialog. Otherwise, or when no value was stored yet
     * (-1), 200 is simply recorded. A stored 150, for example, shows the dialog once and stores
     * 200, so the next call returns at once.
     */
    public static void display(Activity context, boolean manual) {

        if (!manual) {

            savePreviousVersion(context);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int versionPrevious = prefs.getInt("release_notes_version", -1);

        if (versionPrevious == -1) {
            savePreviousVersion(context);
            return;
        }

        if (200 == versionPrevious)
            return;

        showDialog(context);
        savePreviousVersion(context);
    }

    private static void savePreviousVersion(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("release_notes_version", 200);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    private static void showDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.release_notes).setMessage(R.string.release_notes_text);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
}
