/*
 * Stand-in for Firebase's FirebaseMessagingService (Google's push service can't be had here):
 * started with com.google.firebase.MESSAGING_EVENT it hands the intent's extras to
 * onMessageReceived as a RemoteMessage; started with MESSAGE_SENT, an action of this stand-in's
 * own, it hands the extra "message_id" to onMessageSent. See README.md.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String MESSAGE_SENT = "com.google.firebase.messaging.MESSAGE_SENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onMessageSent(String msgId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (MESSAGE_SENT.equals(action)) {
            onMessageSent(intent.getStringExtra("message_id"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
