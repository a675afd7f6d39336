/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * InitActivity. onMessageReceived picks the title and body, and sendNotification copies every data
 * pair into the launch intent and posts the notification. setPushDisplayOptions stores a push
 * preference in private shared preferences.
 */
package dk.dortenix.autoapps.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.dortenix.autoapps.InitActivity;
import dk.dortenix.uacba.R;

import java.util.Map;

public class NotificationMessageService extends FirebaseMessagingService {
    /**
     * Name of the private preferences file that holds the push preference.
     */
    private static final String PREFS_NAME = "MyPrefsFile";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (this.isShowPushNotifications()) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            Map<String, String> notificationData = remoteMessage.getData();
            String title = null;
            String message = null;
            // The notification payload takes precedence; the data keys "title" and "body" are read
            // only when it is absent. If neither is present, both stay null and a notification is
            // still posted. The data map is passed on in every case.
            if (notification != null) {
                title = notification.getTitle();
                message = notification.getBody();
            }
            else if (notificationData != null) {
                title = notificationData.get("title");
                message = notificationData.get("body");
            }

            sendNotification(title, message, notificationData);
        }
    }

    private void sendNotification(String title, String message, Map<String, String> parameters) {
        // Every data pair becomes a string extra so InitActivity can read it; a key repeated from
        // another extra overwrites it.
        Intent intent = new Intent(this, InitActivity.class);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                intent.putExtra(key, parameters.get(key));
            }
        }
        // If InitActivity is already in the task, the activities above it are closed and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notification id are both fixed at 0, so a newer notification
        // replaces the shown one; FLAG_UPDATE_CURRENT gives a still unsent intent the new extras.
        // FLAG_ONE_SHOT lets its intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel removes the notification once it is tapped, and the sound is the device's
        // default notification sound.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    public static boolean isPushDisplayOptionsDefined(Context context) {
        return true;
    }

    /**
     * Saves the flag under the key "Allow push". apply writes asynchronously and reports no
     * failure.
     */
    public static void setPushDisplayOptions(boolean allowPush, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Allow push", allowPush);
        editor.apply();
    }

    private boolean isShowPushNotifications() {
        return true;
    }

}
