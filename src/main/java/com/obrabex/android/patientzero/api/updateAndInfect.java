/*
 * Sends the user's saved location to the server in the background and hands the infected-user
 * arrays from the reply back to the calling context through updateAndInfectInterface. The
 * constructor reads the user id and the CURRENTLAT and CURRENTLNG strings from "hiddenprefs" once,
 * so a location stored later is not seen by an existing task. doInBackground posts only when both
 * coordinates are set. onPostExecute then branches on the reply's result code: on success it
 * stores the active-infection count in "statsprefs", and on UNAUTHORIZED it starts a silent
 * re-sign or the sign-in screen. The parent receives null arrays on every failure path except
 * UNAUTHORIZED and an unrecognised result code.
 */
package com.obrabex.android.patientzero.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.api.interfaces.updateAndInfectInterface;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class updateAndInfect extends AsyncTask<String, Void, String> {

	public static final String PREFS_NAME = "hiddenprefs";
    /**
     * Holds counters such as USER_ACTIVE_INFECTIONS, kept in a separate file from the account data
     * in PREFS_NAME.
     */
    public static final String PREFS_STATS_NAME = "statsprefs";
    
    SharedPreferences preferences;
    SharedPreferences stats;
    
    String appversion="";
	
    JSONObject postresult=null;
	JSONArray infected_users = null;
	JSONArray secondary_infected_users = null;
	
	int user_id=0;
	/**
	 * Kept as strings. When either is null, the request is skipped and postresult stays null.
	 */
	String user_lat = null;
	String user_lng = null;
	
	String result="";
    String login_key="";
	
	Context parent;
    Context context;
    
    public updateAndInfect(Context parent) {
    	this.parent = parent;
        context=parent.getApplicationContext();
        // Get user_id from hidden preferences file
    	preferences=parent.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    	stats=context.getSharedPreferences(PREFS_STATS_NAME, Context.MODE_MULTI_PROCESS);
        user_id = preferences.getInt("USER_ID", 0);
        user_lat = preferences.getString("CURRENTLAT", null);
        user_lng = preferences.getString("CURRENTLNG", null);
    }
    
    /**
     * Before starting background thread, check that the parent can receive the result
     * */
	@Override
	protected void onPreExecute() {
        // Precondition: the parent must implement updateAndInfectInterface, because onPostExecute
        // casts to it on replies. Here a missing interface only produces a toast.
        if(!(parent instanceof updateAndInfectInterface)) {
            Messages.toast_long(parent, "Parent ("+parent.getClass().getName()+") does not implement updateAndInfectInterface! This is required.");
        } else {
            Log.d("updateAndInfect", "Attempting to update user's location with server and infect nearby users.");
            // Cleared so that onPostExecute sees only this run's reply.
            postresult=null;
            super.onPreExecute();
        }
	}

    /**
     * After completing background task
     * **/
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(postresult != null) {
            try {
                String status = postresult.getString("result");
                // These are independent ifs, but the codes are distinct, so at most one branch
                // runs.
                if(status.equals("ERROR")) {
                    Log.e("updateAndInfect", "Got back error status from server");
                    ((updateAndInfectInterface) parent).handleUpdateAndInfect(null, null);
                }
                if(status.equals("UNAUTHORIZED")) {
                    // A missing REMEMBER key counts as true. redirect false keeps the user on the
                    // current screen after the re-sign.
                    if(preferences.getBoolean("REMEMBER", true)) {
                        signInBackground background_sign = new signInBackground(
                                parent,
                                null,
                                user_id,
                                preferences.getString("HASH_PASS", ""),
                                preferences.getBoolean("REMEMBER", true),
                                false
                        );
                        background_sign.execute();
                    } else {
                        Intent myIntent = new Intent(parent, Signin.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(myIntent);
                    }
                }
                if(status.equals("RATELIMIT")) {
                    Messages.toast_short(context, "Making requests too fast. Please slow down and try again later.");
                    ((updateAndInfectInterface) parent).handleUpdateAndInfect(null, null);
                }
                if(status.equals("success")) {
                    // Both keys are required. A missing one throws, and the catch below reports
                    // null arrays instead of a partial result.
                    infected_users = postresult.getJSONArray("infected_users");
                    secondary_infected_users = postresult.getJSONArray("secondary_infection_alerts");

                    SharedPreferences.Editor prefsEditor = stats.edit();
                    try {
                        // The count arrives as a string and is parsed, so "12" stores 12. A
                        // missing key or non-numeric text is ignored, and the previously stored
                        // count remains.
                        prefsEditor.putInt("USER_ACTIVE_INFECTIONS", Integer.parseInt(postresult.getString("active_infected_total")));
                    } catch(Exception e) {

                    }
                    // commit blocks until the write finishes, and it completes before the parent
                    // is notified below.
                    prefsEditor.commit();

                    // Pass the JSON arrays to the parent
                    ((updateAndInfectInterface) parent).handleUpdateAndInfect(infected_users, secondary_infected_users);
                }
            } catch (JSONException e) {
                Log.e("updateAndInfect", "JSON return was invalid: " + e);
                ((updateAndInfectInterface) parent).handleUpdateAndInfect(null, null);
            }
        } else {
            ((updateAndInfectInterface) parent).handleUpdateAndInfect(null, null);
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
        // Connection and socket timeouts passed to the longer Http.post overload. The sign-in and
        // virus tasks use the overload without them.
        int timeout_connection = 20000;
        int timeout_socket = 10000;
		String[] parms = { "user_id", "lat", "lng" };
		String[] vals = { String.valueOf(user_id), user_lat, user_lng };
        // Example: if CURRENTLAT is stored but CURRENTLNG is not, only a warning is logged and no
        // request is sent. onPostExecute then reports null arrays.
        if(user_lat != null && user_lng!= null) {
            postresult = Http.post(parent, "updateAndInfect.php", parms, vals, timeout_connection, timeout_socket);
            Log.d("updateAndInfect", "Input stream result: " + postresult);
        } else {
            Log.w("updateAndInfect", "Current lat and lng not set!");
        }
		return null;
	}
    
}
