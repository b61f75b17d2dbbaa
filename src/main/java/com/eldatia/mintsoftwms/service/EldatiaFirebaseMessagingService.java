package com.eldatia.mintsoftwms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.eldatia.mintsoftwms.R;

/**
 * Receives FCM messages and shows notification payloads as local notifications.
 */
public class EldatiaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Data-only messages are only logged; just a notification payload produces a visible
            // notification.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // The channel must exist before notify: from API 26 a notification posted to a missing
            // channel is not shown.
            createDefaultNotificationChannel();
            // This channel id must match the one created in createDefaultNotificationChannel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "fcm_fallback_notification_channel")
                    .setSmallIcon(R.drawable.ic_stacked_cart)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLights(Color.RED,3000,3000)
                    .setVibrate(new long[]{1000, 1000})
                    .setDefaults(Notification.DEFAULT_SOUND)
                    ;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // A fixed id of 1 makes each new message replace the previous notification rather than
            // stack.
            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Creates the fallback channel once; below API 26 it does nothing.
     */
    private void createDefaultNotificationChannel() {
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // An existing channel is left as it is, so repeated messages do not recreate it.
            if (manager.getNotificationChannel("fcm_fallback_notification_channel") != null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                    "fcm_fallback_notification_channel",
                    "",
                    NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Called if the FCM registration token is updated. This is also called when the FCM registration
     * token is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token is passed on but sendRegistrationToServer currently ignores it.
        sendRegistrationToServer(token);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Currently does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

}
