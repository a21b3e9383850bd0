/*
 * Handles incoming Firebase messages. The data map is kept as a payload, and a message with a
 * notification part is shown as a local notification. Tapping it opens MainActivity with the extra
 * comefrom=Notification. The payload's lat and lng values are read and logged but are not passed
 * into the intent. A message that carries only data produces log output and nothing visible.
 */
package com.pelnotix.screencapture;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.w("appinfo","onMessageSent"+s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 若應用程式在前台執行，於此處理消息

        Log.w("appinfo","onMessageReceived: " + remoteMessage.getFrom());

        Map<String, String> payload = null;

        // payload stays null when the data map is empty, so sendNotification skips JSON parsing.
        if (remoteMessage.getData().size() > 0) {
            Log.i("appinfo", remoteMessage.getData()+"");
            payload = remoteMessage.getData();
        }

        // Title and body come only from the notification part, so data-only messages end here.
        if (remoteMessage.getNotification() != null) {
            Log.i("appinfo", remoteMessage.getNotification().getBody()+"");
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle(),payload);
        }

    }


    private void sendNotification(String messageBody,String MessageTitle,Map<String, String> payload) {
        //設置點擊通知後開啟的Activity
        Intent intent = new Intent(this, MainActivity.class);
        //清除目標Activity之上的其他Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle params = new Bundle();
        //傳入參數
        params.putString("comefrom", "Notification");

        intent.putExtras(params);


        String lat = "";
        String lng = "";

        if (payload != null) {
            JSONObject jsonObject = new JSONObject(payload);
            // optString returns an empty string when a key is missing, so an absent lat or lng
            // logs as blank.
            lat = jsonObject.optString("lat");
            lng = jsonObject.optString("lng");

            Log.w("appinfo",jsonObject.toString());
        }

        Log.w("appinfo","傳送 sendNotification 定位點:" + lat + "," + lng);

        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setColor(getResources().getColor(R.color.colorRed));//設置圖標背景色
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);//設置圖標
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.twpkinfo);
        notificationBuilder.setLargeIcon(bm);//設置圖標
        notificationBuilder.setContentTitle(MessageTitle);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID 0 makes each new notification replace the one already shown, rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
