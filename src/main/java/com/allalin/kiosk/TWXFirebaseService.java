/*
 * Handles Firebase Cloud Messaging events. A new token is registered with the backend through
 * RegisterDeviceTask, together with the device UUID and install date. Each incoming message is
 * shown as a notification that opens KioskActivity in a fresh task.
 */
package com.allalin.kiosk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.util.Random;

public class TWXFirebaseService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String registrationId) {
        // Runs on every token refresh, so the backend receives each new token.
        new RegisterDeviceTask(registrationId, DeviceUtil.getUUID(getApplicationContext()), KioskUtil.getInstallDate(getApplicationContext()), getApplicationContext(), false).execute();


    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, KioskActivity.class);
        // Set the Activity to start in a new, empty task
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // A high-priority message pops up; any other shows in the usual way.
        int importance = message.getPriority() == RemoteMessage.PRIORITY_HIGH ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel that already exists does not change its importance, so the
            // importance set by the first message that created it stays in effect.
            NotificationChannel channel = new NotificationChannel("notification", "Notifications", importance);
            notificationManager.createNotificationChannel(channel);
        }
        // Uses the same channel id as the one created above; on versions before API 26 the id has
        // no effect.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification");
        builder.setContentIntent(contentIntent);
        // Tapping the notification opens the activity and removes the notification.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.app_icon);

        String title = context.getResources().getString(R.string.app_name);
        String alert = "";

        if (message.getData() != null) {
            // The text comes only from the data payload's alert key; when that key is missing or
            // empty, the notification shows the title alone.
            alert = message.getData().get("alert");
        }
        builder.setContentTitle(title);

        if (!TextUtils.isEmpty(alert))
            builder.setContentText(alert);
        builder.setSubText("");

        // A random id makes each message post a new notification instead of replacing the previous
        // one.
        notificationManager.notify(new Random().nextInt(), builder.build());

    }

}
