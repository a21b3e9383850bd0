/*
 * Robolectric tests of the two Firebase services. A token refresh must report the encrypted token
 * and the device ID to the server. A message with only data extras posts nothing, while one with a
 * title and body becomes a red-tinted notification that opens MainActivity. A sent-message event
 * is logged.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.net.URLEncoder;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenRefreshSendsTheTokenAndTheId() throws Exception {
        // Plain HTTP on port 80, where the registration request is expected to arrive.
        MockWebServer server = Phone.server(80, false);
        try {
            Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                    .create().startCommand(0, 1);
            // Skips other requests until one reaches RegToken.ashx; it fails if a 20-second wait
            // passes with nothing.
            String path = Phone.request(server, "RegToken.ashx").getPath();
            String token = FirebaseInstanceId.getInstance().getToken();
            // Token and ID are both sent encrypted and URL-encoded, between a fixed key first and
            // the platform name last.
            assertEquals("/RegToken.ashx?a=YOUR_APP_KEY&b=" + URLEncoder.encode(FileUtil.getMyToken_en(token), "utf-8")
                    + "&c=" + URLEncoder.encode(FileUtil.getUniqueID_en(app), "utf-8") + "&d=android", path);
        } finally {
            server.shutdown();
        }
    }

    private void push(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messagesWithANotificationPartAreShown() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only data extras and no title or body, so no notification is posted.
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "raids").putExtra("lat", "25.0"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "raids")
                .putExtra("title", "5星頭目").putExtra("body", "台北車站").putExtra("lat", "25.0"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("5星頭目", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("台北車站", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification is tinted colorRed and has a large icon, and its content intent opens
        // MainActivity marked as coming from a notification.
        assertEquals(app.getResources().getColor(R.color.colorRed), shown.color);
        assertNotNull(shown.getLargeIcon());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Notification", opens.getStringExtra("comefrom"));

        // A sent-message event is logged under the appinfo tag, with the message ID appended to
        // the method name.
        push(new Intent(FirebaseMessagingService.MESSAGE_SENT).putExtra("message_id", "m-42"));
        assertTrue(ShadowLog.getLogsForTag("appinfo").stream().anyMatch(log -> log.msg.equals("onMessageSentm-42")));
    }
}
