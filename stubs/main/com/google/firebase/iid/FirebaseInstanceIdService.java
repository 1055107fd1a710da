/*
 * Stand-in for Firebase's deprecated FirebaseInstanceIdService, the service its subclasses
 * register for com.google.firebase.INSTANCE_ID_EVENT; tokens reach the app through
 * FirebaseMessagingService.onNewToken, so this one does nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This class has no onTokenRefresh, which the library's service declares.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
