/*
 * Checks that starting MainActivity schedules exactly one alarm, set for the start of the next
 * minute. Firing that alarm must post one notification on one channel, titled with the app name,
 * whose immutable content intent reopens MainActivity. Launching twice must still leave only one
 * alarm scheduled, and the first launch must request the notification permission.
 */
package com.altelio.main;

import static com.altelio.Flow.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.altelio.Flow;
import com.altelio.mydiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startSchedulesOneNotificationThatOpensTheApp() throws Exception {
        // These are minutes since the epoch, taken before and after both launches. The clock may
        // cross a minute boundary in between, so the trigger may be one minute past either value.
        long before = System.currentTimeMillis() / 60000;
        Activity first = launch(new Intent(context, MainActivity.class));
        // The first launch asks for POST_NOTIFICATIONS as its first requested permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        launch(new Intent(context, MainActivity.class));
        long after = System.currentTimeMillis() / 60000;

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long minute = scheduled.get(0).getTriggerAtMs() / 60000;
        assertTrue(minute == before + 1 || minute == after + 1);
        // The trigger falls within the first second of its minute. For example, a launch at
        // 10:15:42 gives a trigger of 10:16:00 plus less than one second.
        assertTrue(scheduled.get(0).getTriggerAtMs() % 60000 < 1000);

        // Fires the single scheduled alarm directly, then runs Flow.idle before the notification
        // manager is inspected.
        alarms.fireAlarm(scheduled.get(0));
        Flow.idle();
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.app_my_name), shadowOf(posted).getContentTitle());
        assertEquals(1, notifications.getNotificationChannels().size());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
