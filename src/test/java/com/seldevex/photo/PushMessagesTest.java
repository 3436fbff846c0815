/*
 * Checks the messaging service's two paths. A new device token is sent to the backend and stored
 * on the signed-in account, and an incoming message is posted as a notification only when it
 * carries a notification part.
 */
package com.seldevex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.seldevex.photo.fcm.FirebaseCloudMessagingService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Rule
    public TestHost host = new TestHost();

    /** Job 18: a new token reaches the backend; a notification message is shown, a data one is not. */
    @Test
    public void tokenIsRegisteredAndNotificationsAreShown() throws Exception {
        MainActivityTest.signedInInBerlin();
        // the messaging host's part: the service gets a token and two messages
        FirebaseCloudMessagingService service = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        // Registration is asynchronous, so the test waits until the first account lists one
        // device, then checks that the device is this token.
        service.onNewToken("device-token-1");
        TestHost.waitFor(() -> host.backend.data().getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonArray("devices").size() == 1);
        JsonArray devices = host.backend.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("devices");
        assertEquals("device-token-1", devices.get(0).getAsString());

        // A message with only data, here a task id, must post nothing.
        Bundle data = new Bundle();
        data.putString("taskId", "t-photo-shop");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The gcm.n keys build a message with a notification part. The service must post it once,
        // with its title and body, on the seldevex channel.
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "New tasks near you");
        notification.putString("gcm.n.body", "Three shops wait for your photos");
        service.onMessageReceived(new RemoteMessage(notification));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New tasks near you", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three shops wait for your photos", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("seldevex", shown.getChannelId());
    }
}
