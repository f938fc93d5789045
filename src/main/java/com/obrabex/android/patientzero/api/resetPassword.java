/*
 * Asks the server to send password-reset instructions for a player name and shows the outcome in a
 * dialog. onPreExecute clears postresult and queues a progress dialog. doInBackground posts the
 * single username field, and onPostExecute closes that dialog and maps the reply's "result" string
 * to a message. A missing reply gets its own dialog here rather than the Messages.no_connection
 * call that the other tasks use.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONException;
import org.json.JSONObject;

public class resetPassword extends AsyncTask<String, Void, String> {
    String appversion = "";
    public static final String PREFS_NAME = "hiddenprefs"; //name of the user preferences file
    JSONObject postresult = null;
    String playername = "";
    Signin parent;
    Context context;
    SharedPreferences preferences;
    ProgressDialog resetprogress;

    public resetPassword(Signin parent, String playername) {
        this.parent = parent;
        context = parent.getApplicationContext();
        this.playername = playername;

        // The file name matches the one the other tasks use, so this reads the same stored values.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        appversion = preferences.getString("APPVERSION", "unknown");
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("resetPassword", "Inside password reset task");
        // This overload posts one name and value pair: username with the player name.
        postresult = Http.post(parent, "resetPassword.php", "username", playername);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        // The queued progress runs onProgressUpdate before onPostExecute, so resetprogress is set
        // by the time it is dismissed.
        publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // resetprogress is the dialog created in onProgressUpdate. Its dismiss throws once the
        // activity showing it is gone, which is caught here.
        try {
            resetprogress.dismiss();
            resetprogress = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (postresult != null) {
            try {
                // A result string other than the four below shows nothing. A reply without
                // "result" is only logged.
                String resultCode = postresult.getString("result");

                if (resultCode.equals("ERROR")) {
                    Messages.unknown_error(parent);
                } else if (resultCode.equals("username not found")) {
                    Messages.PopIt(parent, "Player Not Found", "No player was found matching that username. Try again.");
                } else if (resultCode.equals("email not found")) {
                    Messages.PopIt(parent, "No Email For user", "Sorry, we found your user but there was no email associated with the account. You can try another password or create a new account.");
                } else if (resultCode.equals("success")) {
                    Messages.PopIt(parent, "Check Your Email", "Instructions to reset your password have been sent to the email associated with your account.");
                }

            } catch (JSONException e) {
                Log.e("resetPassword", "JSON return was empty or invalid");
            }

        } else {
            //nothing was posted back
            Messages.PopIt(parent, "Error", "Unable to reach the server or no response. Please verify your data connection and try again.");
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // This dialog stays open until onPostExecute dismisses it.
        resetprogress = ProgressDialog.show(parent, "", "Requesting password reset...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
