// Stand-in for the PressureNet SDK (not served; needs a barometer device and an upload server): keeps what it is sent.
package ca.cumulonimbus.pressurenetsdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Bound for the message codes PZAlarm sends and started for a measurement. With no barometer,
 * it only keeps what it was sent: the last settings and the number of measurements asked for.
 */
public class CbService extends Service {
    public static final String ACTION_SEND_MEASUREMENT = "ca.cumulonimbus.pressurenetsdk.ACTION_SEND_MEASUREMENT";

    /** Read-back: the settings last sent with code 8, and the ACTION_SEND_MEASUREMENT starts. */
    public static CbSettingsHandler lastSettings;
    public static int measurementsRequested = 0;

    boolean autoSubmit = true;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 8: // save settings
                lastSettings = (CbSettingsHandler) msg.obj;
                break;
            case 1: // stop auto-submit
                autoSubmit = false;
                break;
            case 9: // ask for settings: answered with code 10
                if (msg.replyTo != null) {
                    try {
                        msg.replyTo.send(Message.obtain(null, 10, lastSettings));
                    } catch (RemoteException e) {
                    }
                }
                break;
            case 14: // ask for recent readings: none are kept, so there is no answer
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    private final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SEND_MEASUREMENT.equals(intent.getAction())) {
            measurementsRequested++;
        }
        return START_NOT_STICKY;
    }
}
