// Stand-in for Google Play services' InstanceIDListenerService (play-services-iid; needs Google Play services
// on a device): an android.app.Service with the onTokenRefresh hook GCMInstanceIdListener overrides. Nothing
// refreshes the token here; a host may call onTokenRefresh() itself.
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
