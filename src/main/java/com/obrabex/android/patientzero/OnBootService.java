/*
 * When started, this service reads the default preferences and, if "background service" is on
 * (default true), sets a PZAlarm to 60000 times the "service rate". It then logs, stops itself and
 * returns START_NOT_STICKY, so the system does not restart it.
 */
package com.obrabex.android.patientzero;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obrabex.android.patientzero.general.PZAlarm;

/**
 * Started by autostart at boot: sets the repeating service alarm as MainMenu does, then stops.
 */
public class OnBootService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.getBoolean("background service", true)) {
			PZAlarm alarm = new PZAlarm(this);
			// The rate is a string preference, default "60", so this gives 3600000. A rate of "15"
			// gives 900000, and a non-numeric rate makes parseInt throw.
			alarm.set_alarm(60000 * Integer.parseInt(settings.getString("service rate", "60")), false);
		}
		Log.i("onbootservice", "Boot alarm check done");
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
