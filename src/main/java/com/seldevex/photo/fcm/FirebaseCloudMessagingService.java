/*
 * Handles Firebase Cloud Messaging callbacks. On a token refresh it stores the token locally and,
 * only when Token.hasToken() reports a signed-in session, registers it with the backend, where
 * failures are only logged. Every incoming message is logged. A message that carries a
 * notification payload becomes a local system notification that opens MainActivity. All
 * notifications share id 0, so each new one replaces the one before.
 */
package com.seldevex.photo.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldevex.photo.MainActivity;
import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.R;
import com.seldevex.photo.network.Api;
import com.seldevex.photo.network.Token;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Saved before the sign-in check, so the token is kept even when no user is signed in and
        // can be read back later through FirebaseUtils.getToken.
        FirebaseUtils.saveToken(s);
        // send new token to api, if a user is signed in
        if (!Token.hasToken()) {
            return;
        }

        // The response is ignored: a success and an HTTP error status both end in the empty
        // onResponse.
        retrofit2.Call<ResponseBody> call = Api.service().registerDevice(s);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The guard keeps a null message from being passed to Log.d.
                if (t.getLocalizedMessage() != null) {
                    Log.d("", t.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("Seldevex", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Seldevex", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // sendNotification calls getNotification() again itself, so it depends on this null
            // check having passed.
            sendNotification(remoteMessage);
            Log.d("Seldevex", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }


    private void sendNotification(RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Intent intent = new Intent(SeldevexApplication.sharedInstance(), MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed, so they
        // don't pile up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(SeldevexApplication.sharedInstance(), 0 /* Request code */,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        // Android O and later need a channel id on the builder; this uses "seldevex".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder =
                    new NotificationCompat.Builder(SeldevexApplication.sharedInstance(), "seldevex");
        else
            notificationBuilder = new NotificationCompat.Builder(SeldevexApplication.sharedInstance());

        // Title and body come straight from the notification payload. Auto-cancel removes the
        // notification when it is tapped.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each notification replace the previous one rather than adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }
}
