// Stand-in for Google's InstanceIDListenerService (push sign-in, not served): a service that the
// push service would bind to tell the app its token has changed.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
