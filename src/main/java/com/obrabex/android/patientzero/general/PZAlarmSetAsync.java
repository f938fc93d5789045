/*
 * Registers or cancels, off the UI thread, a repeating alarm that starts the PZSERVICE action. An
 * interval of 0 cancels it, and any other value schedules it with the first trigger at once and
 * also starts the service one time immediately.
 */
package com.obrabex.android.patientzero.general;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

class PZAlarmSetAsync extends AsyncTask<String, Void, String> {
    Context context;
    int alarmID;
    long update_rate_milli;

    public PZAlarmSetAsync(Context parent_context, int alarm_id, long time) {
        context = parent_context;
        alarmID = alarm_id;
        update_rate_milli = time;
    }

    @Override
    protected String doInBackground(String... params) {
        Intent startPZservice = new Intent("com.obrabex.android.patientzero.PZSERVICE");
        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and intent, so
        // cancel matches the one set earlier.
        PendingIntent pintent = PendingIntent.getService(context, alarmID, startPZservice, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(update_rate_milli == 0) {
            alarm.cancel(pintent);
        } else {
            // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, and the first
            // trigger is the current elapsed time.
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), update_rate_milli, pintent);
            //need to force start once; naming the package keeps the intent explicit, as Android 5.0 and newer require
            context.startService(new Intent(startPZservice).setPackage(context.getPackageName()));
        }

        return null;
    }
}
