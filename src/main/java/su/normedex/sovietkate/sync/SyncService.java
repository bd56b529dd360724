package su.normedex.sovietkate.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's sync manager the contacts sync adapter of the accounts that SyncLogic
 * creates.
 */
public class SyncService extends Service {
    private static SyncAdapterImpl syncAdapter;

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            if (syncAdapter == null)
                syncAdapter = new SyncAdapterImpl(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
