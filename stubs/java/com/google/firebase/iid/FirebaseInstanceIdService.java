/*
 * Stand-in for Firebase's FirebaseInstanceIdService (Google's push service can't be had here):
 * started with com.google.firebase.INSTANCE_ID_EVENT, as the host does, it calls onTokenRefresh().
 * See README.md.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInstanceId.sContext = getApplicationContext();
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
