package su.normedex.sovietkate.session;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * One request of a Session: run() does the call and stores its result in res, and Session.execute
 * hands the outcome to the callback through reportSuccess or reportError. The fields keep their
 * values between retries of the same command.
 */
public abstract class Command {
    public Object res = null;
    public String captcha_key;
    public String captcha_sid;
    /** Error 14 opens the captcha dialog when set; otherwise it goes to the callback. */
    public boolean show_captcha = true;
    public int recursion_count = 0;
    /** Null when the request was made without an activity. */
    public WeakReference<Activity> activity;
    Callback callback;

    public Command(Callback callback, Activity activity) {
        this.callback = callback;
        if (activity != null)
            this.activity = new WeakReference<Activity>(activity);
    }

    public abstract void run() throws Exception;

    /** Requests made without a callback drop their result. */
    public void reportSuccess(Object result) {
        if (callback != null)
            callback.ready(result);
    }

    public void reportError(Throwable ex) {
        if (callback != null)
            callback.error(ex);
    }
}
