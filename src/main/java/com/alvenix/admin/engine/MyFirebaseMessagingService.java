/*
 * Turns incoming push messages into a single status-bar notification that opens the dashboard, and
 * for OTP messages also calls AlarmReceiver to fetch pending OTP work. The title and body come
 * from the message's notification payload when present, otherwise from the data payload's purpose
 * and phone fields, otherwise from fixed text.
 */
package com.alvenix.admin.engine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvenix.admin.DashboardActivity;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.sync.AlarmReceiver;
import com.alvenix.admin.engine.util.LogUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.d(TAG," FCM From: inside onMessageReceived ");
        LogUtils.d(TAG, " FCM From: " + remoteMessage.getFrom());

        // Both are assigned on every branch below, so they are set before the notification step.
        String title, body;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogUtils.d(TAG, "FCM Message data payload: " + remoteMessage.getData());
             title = remoteMessage.getData().get("purpose");
             // For data {purpose: OTP, phone: P} this yields title "OTP" and body "OTP for P"; a
             // missing key is concatenated as the text null.
             body = remoteMessage.getData().get("purpose") + " for " + remoteMessage.getData().get("phone");
            // Comparing from the constant side keeps a missing purpose from throwing; the OTP
            // fetch runs even when a notification payload later overrides the displayed text.
            if("OTP".equals(title))
            AlarmReceiver.getPendingOTPListForPhoneSMSServer();
        }else{
            title = "CloudMD";
            body = "Message from CloudMD";
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogUtils.d(TAG, "FCM Message Notification Title: " + remoteMessage.getNotification().getTitle());
            LogUtils.d(TAG, "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
            LogUtils.d(TAG, "FCM Message Notification DATA: " + remoteMessage.getData());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        }else{
            sendNotification(title,body,remoteMessage.getData());
        }




    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, Map<String,String> data) {
        Intent intent = new Intent(this, DashboardActivity.class);
        // Request code 0 with FLAG_ONE_SHOT lets the tap intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new message replaces the previous notification rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
