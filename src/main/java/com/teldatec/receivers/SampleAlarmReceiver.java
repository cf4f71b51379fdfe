/*
 * Keeps a repeating alarm whose broadcasts come back to this receiver, and each broadcast runs one
 * IP report through IpLogicOnlyService. setAlarm and cancelAlarm build equal PendingIntents, which
 * is what lets cancelAlarm find the alarm that setAlarm registered.
 */
package com.teldatec.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.teldatec.util.IpLogicOnlyService;

/**
 * Retries the IP report in the background: the alarm repeats every fifteen minutes until a report
 * succeeds and cancels it.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {

    /**
     * Lazily created on the first getInstance call; the check-then-create is not synchronised.
     */
    private static SampleAlarmReceiver instance = null;

    public static SampleAlarmReceiver getInstance() {
        if (instance == null) {
            instance = new SampleAlarmReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new IpLogicOnlyService(context).ipMethod();
    }

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-time and wakeup based: the first run comes about fifteen minutes after the call,
        // then roughly every fifteen minutes, and the system may shift runs to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    private PendingIntent alarmIntent(Context context) {
        // Same request code 0, same explicit intent and no flags on each call, so the
        // PendingIntents are equal; calling setAlarm again therefore replaces the alarm rather
        // than adding a second one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SampleAlarmReceiver.class), 0);
    }
}
