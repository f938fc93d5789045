package com.obrabex.android.patientzero.general;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrabex.android.patientzero.R;

/**
 * Notifies the player of players newly infected, built as PZService.shownotification builds its
 * own. Each kind has its own id, so a spread notification does not replace a primary one.
 */
public class Notifications {
    public static final int NOTIFY_ID_INFECTED = 1101;
    public static final int NOTIFY_ID_SPREAD = 1102;

    Context context;

    public Notifications(Context context) {
        this.context = context;
    }

    /**
     * kind 0: players the user's own virus infected; kind 1: players that viruses the user
     * carries spread to.
     */
    public void new_infections(String[] users, int kind) {
        String names = "";
        for (int i = 0; i < users.length; i++) {
            if (i > 0)
                names += ", ";
            names += users[i];
        }

        String title;
        String text;
        int id;
        if (kind == 0) {
            title = "New Infections";
            text = "You infected " + names;
            id = NOTIFY_ID_INFECTED;
        } else {
            title = "Your Infections Spread";
            text = "Viruses you carry spread to " + names;
            id = NOTIFY_ID_SPREAD;
        }

        NotificationManager mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification msg = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        msg.defaults |= Notification.DEFAULT_SOUND;
        msg.flags |= Notification.FLAG_AUTO_CANCEL;
        msg.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        msg.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        msg.contentIntent = contentIntent;
        mNManager.notify(id, msg);
    }
}
