/*
 * Shared popups and toasts. PopIt builds a titled alert with one Close button, and the two error
 * helpers just fix its title and text. welcome_message shows a dialog that cannot be cancelled and
 * whose only button moves the player from the given activity to CreateVirus. The alert dialogs
 * need an Activity context. The toasts take any Context.
 */
package com.obrabex.android.patientzero.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.obrabex.android.patientzero.CreateVirus;

/**
 * Popups and toasts shared by the screens and api tasks. The popups need an Activity as their
 * Context.
 */
public class Messages {

    /**
     * Builds and shows the dialog at once, so it must be called on the main thread.
     */
    public static void PopIt(Context context, String title, String message) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Any exception from dismiss, for example after the window is gone, is swallowed
                // so the click cannot crash.
                try {
                    dialog.dismiss();
                } catch(Exception e) {
                }
            }
        })
        .show();
    }

    public static void toast_short(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast_long(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void unknown_error(Context context) {
        PopIt(context, "Error", "An unknown error happened. Please try again.");
    }

    /**
     * getGameStats shows this only when its progress flag is set, so quiet background runs skip
     * it.
     */
    public static void no_connection(Context context) {
        PopIt(context, "Error", "Unable to reach the server or no response. Please verify your data connection and try again.");
    }

    /**
     * Shown to a player without a virus; its only button opens CreateVirus and closes the
     * activity.
     */
    public static void welcome_message(final Activity activity) {
        // Because the dialog cannot be cancelled, back and outside touches do not close it, and
        // the button is the only way forward.
        new AlertDialog.Builder(activity)
        .setTitle("Welcome to Patient Zero!")
        .setMessage("You are now a player. Next, create the virus you will spread.")
        .setCancelable(false)
        .setPositiveButton("Create Virus", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent myIntent = new Intent(activity, CreateVirus.class);
                activity.startActivity(myIntent);
                // The activity is finished after starting CreateVirus, so pressing back from there
                // does not return to it.
                activity.finish();
            }
        })
        .show();
    }
}
