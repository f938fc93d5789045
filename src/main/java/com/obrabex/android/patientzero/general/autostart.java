/*
 * Starts OnBootService whenever this receiver gets any broadcast, since the intent's action is
 * never checked.
 */
package com.obrabex.android.patientzero.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrabex.android.patientzero.OnBootService;

public class autostart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startServiceIntent = new Intent(context, OnBootService.class);
        context.startService(startServiceIntent);
        Log.i("Autostart", "started");
    }
}
