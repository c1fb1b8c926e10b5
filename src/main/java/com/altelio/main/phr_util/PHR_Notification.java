/*
 * Sets a one-shot wake-up alarm that broadcasts to this receiver, which then posts a notification
 * that opens MainActivity when tapped. scheduleNotification and cancelNotification both get their
 * PendingIntent from alarmIntent, so the cancel matches the alarm set earlier, and a new schedule
 * replaces the pending one. Each notification is posted under the same id, so a newer one replaces
 * the one still showing.
 */
package com.altelio.main.phr_util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altelio.main.MainActivity;
import com.altelio.mydiary.R;

import java.util.Calendar;

/**
 * Posts the app's notification when its alarm fires; the alarm is set and cancelled by the static
 * methods below.
 */
public class PHR_Notification extends BroadcastReceiver {
    private static final String CHANNEL_ID = "phr_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = context.getString(R.string.app_my_name);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Channels are required on Android 8 and later; creating one that already exists with this
        // id leaves it in place, so doing this on every broadcast is harmless.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(name).build());

        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Fixed id 1, so each alarm replaces any notification from this receiver still in the
        // shade.
        manager.notify(1, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(name)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    private static PendingIntent alarmIntent(Context context) {
        // Request code 0 and an identical explicit intent give the same PendingIntent each time,
        // which is what lets cancel find the alarm that was set.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PHR_Notification.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleNotification(Context context, Calendar calendar) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.set is inexact on current Android, so the system may deliver the broadcast
        // somewhat after the requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent(context));
    }

    public static void cancelNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }
}
