/*
 * Schedules or cancels a repeating wake-up that starts the app's PZSERVICE service, and triggers
 * one PressureNet measurement through CbService. Alarm work goes to PZAlarmSetAsync with the same
 * request code, where an interval of 0 means cancel. call_pressureNET saves settings, starts
 * CbService and binds to it. Once bound, the connection callback pushes those settings, sends a
 * stop-auto-submit message, starts a measurement intent and unbinds. mBound guards every message
 * send, and mService and mMessenger are assigned only from the connection callbacks.
 */
package com.obrabex.android.patientzero.general;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import ca.cumulonimbus.pressurenetsdk.CbApiCall;
import ca.cumulonimbus.pressurenetsdk.CbService;
import ca.cumulonimbus.pressurenetsdk.CbSettingsHandler;

public class PZAlarm {
    Context context;
    /**
     * Request code shared by set_alarm, cancel_alarm and PZAlarmSetAsync, so all of them address
     * the same PendingIntent.
     */
    private int alarmID = 42;
    Intent pNETservice, pNETintent;

    // PRESSURENET
    Messenger mService;
    Messenger mMessenger;
    CbSettingsHandler CbSettings;
    boolean mBound = false;

    public PZAlarm(Context _context) {
        context = _context;
    }

    public void set_alarm(long update_rate_milli, boolean force_set) {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so alarmUp
        // reports whether an earlier call registered one. The action string and alarmID must match
        // those used in PZAlarmSetAsync for this check to find it.
        boolean alarmUp = (PendingIntent.getService(context, alarmID, new Intent("com.obrabex.android.patientzero.PZSERVICE"), PendingIntent.FLAG_NO_CREATE) != null);
        // With force_set true the alarm is rescheduled even if one exists, which is how a new
        // interval gets applied.
        if(alarmUp && !force_set) {
            Log.i("pzservice", "Alarm already set, so ignoring.");
        } else {
            Log.i("pzservice", "Set alarm with interval: " + update_rate_milli);
            PZAlarmSetAsync alarm = new PZAlarmSetAsync(context, alarmID, update_rate_milli);
            alarm.execute();
        }
    }

    public void cancel_alarm() {
        Log.i("pzservice", "Stopping alarm for background service");
        // An interval of 0 is the value PZAlarmSetAsync treats as cancel rather than schedule.
        PZAlarmSetAsync alarm = new PZAlarmSetAsync(context, alarmID, 0);
        alarm.execute();
    }

    public void call_pressureNET(String share_level) {
        // "Nobody" skips the measurement, and any other level turns collection on with that level.
        // share_level must not be null, since equals is called on it.
        if(!share_level.equals("Nobody")) {
            Log.i("pzservice", "Taking measurement for PressureNet");
            CbSettings = new CbSettingsHandler(context);
            CbSettings.setCollectingData(true);
            CbSettings.setShareLevel(share_level);

            pNETservice = new Intent(context, CbService.class);
			// Starting the service before binding keeps it alive after the connection callback
			// unbinds, because a service only bound with BIND_AUTO_CREATE would be destroyed on
			// unbind.
			context.startService(pNETservice);
			bindCbService();
        } else {
            Log.i("pzservice", "Skipping pressureNET measurement because user doesn't want to help society.");
        }
    }

    public void unBindCbService() {
		if (mBound == true){
			context.unbindService(mConnection);
			mBound = false;
		}
	}

	public void bindCbService() {
		if (mBound == false) {
			System.out.println("Binding to CbService");
			context.bindService(new Intent(context, CbService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		} else
			System.out.println("Already bound to CbService");
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			System.out.println("CbService connected");
			mService = new Messenger(service);
			// mBound must be true before the calls below, because setSettings and stopAutoSubmit
			// send nothing while unbound.
			mBound = true;

			if (CbSettings != null) {
				System.out.println("CbService Updated settings");
				setSettings(CbSettings);
			}
			stopAutoSubmit();
            if(context != null) {
                Log.i("pzservice", "Taking measurement");
                mMessenger = new Messenger(new IncomingHandler());
                // The explicit class makes this intent reach CbService directly, and the
                // ACTION_SEND_MEASUREMENT action selects the measurement.
                pNETintent = new Intent(CbService.ACTION_SEND_MEASUREMENT);
                pNETintent.setClass(context, CbService.class);
                pNETintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                pNETintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(pNETintent);
            }
            // Unbinding right away ends the binding, but the service started in call_pressureNET
            // keeps running, and mBound returns to false.
            unBindCbService();
		}

		public void onServiceDisconnected(ComponentName className) {
			System.out.println("CbService disconnected");
			mMessenger = null;
			mBound = false;
		}
	};
	
	/**
	 * Each of the four send methods follows the same pattern: build a message with a numeric what
	 * code, set replyTo to mMessenger, and send it. A RemoteException is only printed, and when
	 * unbound nothing is sent.
	 */
	public void stopAutoSubmit(){
		if (mBound){
			System.out.println("CbService Stop auto-submit");
			Message m = Message.obtain(null, 1, 0, 0);
			try {
				m.replyTo = mMessenger;
				mService.send(m);
				
			} catch (RemoteException e) {
				System.out.println("CbService Remote exception: "+e.getMessage());
			}
		} else {
			System.out.println("CbService stopAutoSubmit Error: not bound to service");
		}
	}
	
	private void askForRecentReadings(CbApiCall api){
		if (mBound){
			System.out.println("CbService Asking for observations");
			Message m = Message.obtain(null, 14, api);
			try {
				m.replyTo = mMessenger;
				mService.send(m);
				
			} catch (RemoteException e) {
				System.out.println("CbService Remote exception: "+e.getMessage());
			}
		} else {
			System.out.println("CbService askForRecentReadings Error: not bound to service");
		}
	}

	private void setSettings(CbSettingsHandler newSettings){
		if (mBound){
			System.out.println("CbService Saving settings: "+newSettings);
			// The settings object travels as the message's obj, not in its int arguments.
			Message m = Message.obtain(null, 8, newSettings);
			try {
				m.replyTo = mMessenger;
				mService.send(m);
				
			} catch (RemoteException e) {
				System.out.println("CbService Remote exception: "+e.getMessage());
			}
		} else {
			System.out.println("CbService setSettings Error: not bound to service");
		}
	}
	
	private void askForSettings(){
		if (mBound){
			System.out.println("CbService Asking for settings");
			Message m = Message.obtain(null, 9, 0, 0);
			try {
				m.replyTo = mMessenger;
				mService.send(m);
				
			} catch (RemoteException e) {
				System.out.println("CbService Remote exception: "+e.getMessage());
			}
		} else {
			System.out.println("CbService askForSettings Error: not bound to service");
		}
	}
	
	// Handler of replies from CbService.
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 10 replaces CbSettings with the settings object in the reply. Codes 12 and 15
			// are consumed without action, and any other code falls through to the default Handler
			// behaviour.
			switch (msg.what) {
			case 10:
				CbSettings = (CbSettingsHandler) msg.obj;
				break;

			case 12:
				break;
			case 15:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
