/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), not the real
 * library. A plain android.app.Service, superclass of FcmMessageHandler (registered in the manifest
 * for com.google.firebase.MESSAGING_EVENT). Nothing delivers pushes here: a test or the host creates
 * the service and calls onMessageReceived with a RemoteMessage. Not bindable.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
