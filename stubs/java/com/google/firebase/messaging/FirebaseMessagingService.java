// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (works only with Google's servers): an
// android.app.Service with the hooks NotificationsMessaging overrides. No push arrives by itself: a host (the
// start or a test) hands one in by creating the service and calling onMessageReceived(new RemoteMessage(data)),
// e.g. Robolectric.buildService(NotificationsMessaging.class).create().get().onMessageReceived(...).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
