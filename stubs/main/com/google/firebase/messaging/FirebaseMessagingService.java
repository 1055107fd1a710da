/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. A push reaches the service as
 * the intent the messaging library would hand it: action com.google.android.c2dm.intent.RECEIVE
 * with the message's data as string extras (and "from", the sender or "/topics/<topic>"), which
 * becomes onMessageReceived; a topic message arrives only while the topic is subscribed. A new
 * registration token arrives as com.google.firebase.messaging.NEW_TOKEN with the extra "token",
 * which FirebaseInstanceId then reports, and becomes onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public abstract class FirebaseMessagingService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String TOPIC_PREFIX = "/topics/";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("from");
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            FirebaseInstanceId.getInstance().setToken(intent.getStringExtra("token"));
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && (from == null || !from.startsWith(TOPIC_PREFIX)
                || FirebaseMessaging.getInstance().topics.contains(from.substring(TOPIC_PREFIX.length())))) {
            // Every RECEIVE intent that passes the check reaches onMessageReceived here,
            // notification payloads included, whereas the library itself shows those while the app
            // is in the background.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
