/*
 * Sends one infection request for another player to the server and reports the outcome to the
 * launching context through infectUserInterface. The constructor reads the signed-in user id from
 * the shared "hiddenprefs" file that signIn and newAccount write, and for a primary infection it
 * also reads the current virus id. doInBackground builds parallel name and value arrays, posts
 * them, and leaves the parsed reply in postresult. onPostExecute then reads the reply's "result"
 * field on the UI thread. An UNAUTHORIZED reply starts a fresh signIn by user id, or sends the
 * player to the Signin screen.
 */
package com.obrabex.android.patientzero.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.api.interfaces.infectUserInterface;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class infectUser extends AsyncTask<String, Void, String> {

    String appversion = "";
    JSONObject postresult = null;
    JSONArray modifiers = null;
    int user_id = 0;
    int virus_id = 0;
    int to_infect = 0;
    boolean primary_infection = true;
    int infect_lat = 0;
    int infect_lng = 0;
    /**
     * parent is cast to infectUserInterface for every callback, and to Activity for the
     * UNAUTHORIZED re-sign-in, so it has to be both.
     */
    Context parent;
    Context context;
    String result = "";
    String login_key = "";
    public static final String PREFS_NAME = "hiddenprefs"; //name of the user prefs file
    SharedPreferences preferences;

    public infectUser(Context parent, int user_id_to_infect, boolean primary_infection) {
        this.parent = parent;
        // Preferences, toasts and the Signin launch go through the application context, while
        // dialogs and callbacks go through parent.
        context = parent.getApplicationContext();
        to_infect = user_id_to_infect;
        this.primary_infection = primary_infection;

        preferences = context.getSharedPreferences(PREFS_NAME, Activity.MODE_MULTI_PROCESS);
        // When nobody has signed in, USER_ID falls back to 0, and that 0 is still posted as
        // user_id.
        user_id = preferences.getInt("USER_ID", 0);

        //only send the virus id if this is a primary infection
        if (primary_infection)
            virus_id = preferences.getInt("VIRUS_ID", 0);
    }

    @Override
    protected void onPreExecute() {
        // The check only shows a dialog and does not cancel the task. postresult is cleared only
        // on the passing branch.
        if (!(parent instanceof infectUserInterface)) {
            Messages.PopIt(parent, "Internal ERROR", "Parent (" + parent.getClass().getName() + ") does not implement infectUserInterface! This is required.");
        } else {
            Log.d("infectUser", "Attempting to infect user: " + to_infect);
            postresult = null;
            super.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // doInBackground always returns null, so the reply travels in postresult rather than in
        // result. A null postresult means the post produced nothing.
        if (postresult != null) {
            try {
                String resultCode = postresult.getString("result");

                // Only these four codes are handled. Any other result string leaves the parent
                // without a handleInfectUser call, and so does UNAUTHORIZED.
                if (resultCode.equals("ERROR")) {
                    ((infectUserInterface) parent).handleInfectUser(false);
                } else if (resultCode.equals("UNAUTHORIZED")) {
                    //try to sign this person back in again
                    if (preferences.getBoolean("REMEMBER", true)) {
                        // The re-sign-in uses the stored user id and hashed password with a null
                        // dialog, so signIn shows no progress dialog. This task does not resend
                        // the infection afterwards.
                        signIn signin = new signIn((Activity) parent, null, user_id, preferences.getString("HASH_PASS", ""), preferences.getBoolean("REMEMBER", true));
                        signin.execute();
                    } else {
                        Intent myIntent = new Intent(parent, Signin.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context. CLEAR_TASK clears the existing task first.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(myIntent);
                    }
                } else if (resultCode.equals("RATELIMIT")) {
                    Messages.toast_short(context, "Making requests too fast. Please slow down and try again later.");
                    ((infectUserInterface) parent).handleInfectUser(false);
                } else if (resultCode.equals("success")) {
                    //report the result back to the parent
                    ((infectUserInterface) parent).handleInfectUser(true);
                }
            } catch (JSONException e) {
                // A reply without a "result" string lands here and is only logged, so the parent
                // gets no callback.
                Log.e("infectUser", "JSON return was invalid: " + e);
            }

        } else {
            //HTTP call failed or returned nothing
            Messages.no_connection(parent);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {

        String[] parms = new String[]{"user_id", "to_infect", "primary_infection"};
        // Example: user 7 infecting user 15 as a primary infection starts with the names user_id,
        // to_infect and primary_infection and the values "7", "15" and "y".
        String[] vals = new String[]{String.valueOf(user_id), String.valueOf(to_infect), primary_infection ? "y" : "n"};

        //add these optional parms if they were passed from the parent
        if (primary_infection) {
            // Each copyOf grows the array by one null slot, which the next lines fill, so names
            // and values stay index-aligned. With virus 3, the example above ends with virus_id =
            // "3".
            parms = Arrays.copyOf(parms, parms.length + 1);
            vals = Arrays.copyOf(vals, vals.length + 1);
            parms[parms.length - 1] = "virus_id";
            vals[vals.length - 1] = String.valueOf(virus_id);
        }

        // lat and lng are sent only when both are non-zero. They go in as a pair in the last two
        // slots of each array.
        if (infect_lat != 0 && infect_lng != 0) {
            parms = Arrays.copyOf(parms, parms.length + 2);
            vals = Arrays.copyOf(vals, vals.length + 2);
            parms[parms.length - 2] = "lat";
            parms[parms.length - 1] = "lng";
            vals[vals.length - 2] = String.valueOf(infect_lat);
            vals[vals.length - 1] = String.valueOf(infect_lng);
        }
        // This runs on the background thread. AsyncTask hands the written postresult to
        // onPostExecute on the UI thread after this returns.
        postresult = Http.post(parent, "infectUser.php", parms, vals);

        Log.d("infectUser", "Input stream result: " + postresult);
        return null;
    }
}
