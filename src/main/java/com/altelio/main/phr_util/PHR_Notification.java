package com.altelio.main.phr_util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Every method here has an empty body, so receiving, scheduling and cancelling all have no effect.
 */
public class PHR_Notification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public static void scheduleNotification(Context context, Calendar calendar) {

    }

    public static void cancelNotification(Context context) {

    }
}
