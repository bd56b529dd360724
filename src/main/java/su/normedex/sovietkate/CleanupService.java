package su.normedex.sovietkate;

import android.app.IntentService;
import android.content.Intent;

/**
 * Background service that occasionally trims the cache.
 */
public class CleanupService extends IntentService {

    public CleanupService() {
        super("Kate.CleanupService");
    }

    /**
     * @param name Used to name the worker thread.
     */
    public CleanupService(String name) {
        super(name);
    }

    /**
     * Runs on the IntentService worker thread with the intent that started the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Catches every Throwable, so a failed cleanup is logged and reported instead of ending
        // the process.
        try{
            Helper.checkCacheSizeSometimes(this);
        }catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
