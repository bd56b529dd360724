package su.normedex.sovietkate.push;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        //The current token is no longer valid
        Push.gotNewToken(null);

        //Start register a new token.
        Push.resetRetryInterval();
        PushService.startWithWakeLock(this);
    }
}
