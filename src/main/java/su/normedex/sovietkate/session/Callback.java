/*
 * Delivers the outcome of an asynchronous operation: subclasses receive results through ready,
 * while error turns a failure into a Toast on the UI thread of a weakly held Activity.
 * IOException, KException codes and other throwables each get their own message, and nothing is
 * shown once the Activity is gone.
 */
package su.normedex.sovietkate.session;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.KException;

public abstract class Callback {
    /**
     * Weak so a pending callback does not keep a closed Activity alive; it stays null when the
     * constructor got a null Activity, and then error shows nothing.
     */
    WeakReference<Activity> activity;

    public Callback(Activity activity){
        setActivity(activity);
    }

    public abstract void ready(Object data);

    public void setActivity(Activity activity){
        // A null argument is ignored, so the previously set Activity stays in use.
        if (activity != null)
            this.activity = new WeakReference<Activity>(activity);
    }

    public void error(final Throwable ex) {
        if (activity == null || activity.get() == null)
            return;

        activity.get().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Checked again because the Activity can be collected between posting the
                    // Runnable and running it.
                    if (activity.get() == null)
                        return; //activity is closed
                    if (ex instanceof IOException)
                        Toast.makeText(activity.get().getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
                    else if (ex instanceof KException){
                        KException kate_ex = (KException) ex;
                        String text = "";
                        // Several codes share the lack_of_permissions text, code 25 gets a fixed
                        // message, and any other code falls back to the exception message.
                        switch (kate_ex.error_code) {
                            case 7:
                            case 15:
                            case 200:
                            case 201:
                            case 212:
                            case 213:
                            case 801:
                            case 1401:
                                text = KApplication.current.getString(R.string.lack_of_permissions);
                                break;
                            case 25:
                                text = "Не удалось проверить лицензию на музыку. Убедитесь что у вас установлены Google Play Services.";
                                break;
                            default:
                                text = ex.getMessage();
                        }
                        Toast.makeText(KApplication.current, text, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(activity.get().getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                } catch (OutOfMemoryError e) {
                    // Showing the Toast ran out of memory, so the error is reported and the image
                    // loader's memory cache is cleared.
                    Helper.reportError(e);
                    e.printStackTrace();
                    KApplication.getImageLoader().clearMemoryCache();
                }
            }
        });
    }

}
