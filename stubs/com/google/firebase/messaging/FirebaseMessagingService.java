// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain started service.
// No message arrives from outside; whoever holds the service can hand it a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
