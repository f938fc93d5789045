/*
 * Sends a change to the user's virus (type, name, wind and humidity settings) to the server in the
 * background, then copies the accepted values into "hiddenprefs" and reopens VirusLab. The
 * constructor takes the new values and reads USER_ID from preferences. onPreExecute requests a
 * progress update that shows a progress dialog, doInBackground stores the reply in postresult, and
 * onPostExecute dismisses the dialog before reacting to the result code. Rejections are shown as
 * popups, an unauthorized reply starts a background sign-in or the sign-in screen, and only a
 * success writes preferences. When the local copy is updated, empty strings and a zero type id
 * leave the stored values as they were.
 */
package com.obrabex.android.patientzero.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.R;
import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.VirusLab;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONException;
import org.json.JSONObject;

public class updateVirus extends AsyncTask<String, Void, String> {

	public static final String PREFS_NAME = "hiddenprefs";
    
    SharedPreferences preferences;
    
    ProgressDialog progress;

    JSONObject postresult=null;

	int virus_id;
	int virus_type_id;
    String virus_name;
    String wind_param;
    String humidity_param="";

    int virus_modifier_id=0;

    String result="";
	
	Context parent;
    Context context;
    int user_id;
	
    public updateVirus(Context parent, int virus_id, int virus_type_id, String virus_name,
                       String wind_param, String humidity_param) {
    	this.parent = parent;
        context=parent.getApplicationContext();
        this.virus_id = virus_id;
        this.virus_type_id = virus_type_id;
        this.virus_name = virus_name;
        this.wind_param = wind_param;
        this.humidity_param = humidity_param;
        // Get user_id from hidden preferences file
        preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // When no id was saved, 0 is sent as the user_id.
        user_id = preferences.getInt("USER_ID", 0);

    }

    /**
     * Before starting background thread Show Progress Bar Dialog
     * */
	@Override
	protected void onPreExecute() {
		postresult=null;
	    super.onPreExecute();
	    // Leads to onProgressUpdate, which creates the dialog that onPostExecute dismisses and
	    // sets progress to it.
	    publishProgress();
	}

	@Override
	protected String doInBackground(String... params) {

		// Every value is sent as a string, so a type id of 0 is sent as "0".
		postresult = Http.post(
            parent, "updateUser.php",
            new String[] { "user_id", "virus_id", "new_virus_type_id",
                           "new_virus_name", "wind_type", "humidity_type" },
            new String[] { 
                Integer.toString(user_id), Integer.toString(virus_id),
                Integer.toString(virus_type_id), virus_name, wind_param,
                humidity_param
            }
        );
        Log.d("updateVirus", "Input stream result: " + postresult);



		return null;
	}

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Runs once per task, because onPreExecute is the only caller of publishProgress.
        progress = ProgressDialog.show(
                parent,
                "",
                "Communicating with the server...");
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
    
    /**
     * After completing background task Dismiss the progress dialog
     * **/
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // dismiss the dialog
        progress.dismiss();
        progress=null;

        // Try to collect data from JSON response
        if(postresult!=null) {
            try {

                String status = postresult.getString("result");
                // The codes are distinct, so at most one of these independent checks fires. An
                // unknown code does nothing beyond dismissing the dialog.
                if(status.equals("virusname taken")) {
            		Messages.PopIt(parent, "Virus Name Taken", "Please choose a different virus name");
                }
                if(status.equals("name required")) {
                    Messages.PopIt(parent, "New Virus Name Required", "Please choose a new name for this new strain");
                }
                if(status.equals("ERROR")) {
                    Messages.PopIt(parent, "Error", "There was an error during virus updating. Try again or contact support@help.example. Sorry!");
                }
                if(status.equals("UNAUTHORIZED")) {
                    // The parent is cast to Activity for signIn, so the parent must be an Activity
                    // on this path. A missing REMEMBER key counts as true.
                    if(preferences.getBoolean("REMEMBER", true)) {
                        signIn background_sign = new signIn(
                                (Activity)parent,
                                null,
                                user_id,
                                preferences.getString("HASH_PASS", ""),
                                preferences.getBoolean("REMEMBER", true)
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
                }
                if(status.equals("success")) {
                    Messages.toast_long(context, "Virus update was successful!");


                    // The three values are read in order, so a missing key leaves that value and
                    // every later one at its default. Example: if lifespan is missing, radius
                    // comes from the reply, lifespan stays 0, and virus_id keeps the constructor's
                    // value.
                    float radius = 0;
                    float lifespan = 0;
                    try {
                        radius = (float)postresult.getDouble("radius");
                        lifespan = (float)postresult.getDouble("lifespan");
                        virus_id = postresult.getInt("virus_id");
                    } catch (Exception e) {
                        // VirusLab opens once, below.
                        Log.e("updateVirus", "Success reply lacked radius, lifespan or virus_id: " + e);
                    }

                    // Written only on success, so rejected changes never reach the local copy.
                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    prefsEditor.putInt("VIRUS_ID", virus_id);
                    prefsEditor.putFloat("CURRENT_RADIUS", radius);
                    prefsEditor.putFloat("CURRENT_LIFESPAN", lifespan);
                    // An empty string or a zero type id leaves the stored value unchanged, so only
                    // the values supplied overwrite preferences.
                    if(!virus_name.equals(""))
                        prefsEditor.putString("VIRUS_NAME", virus_name);
                    if(virus_type_id != 0) {
                        prefsEditor.putInt("VIRUS_TYPE_ID", virus_type_id);
                        String[] virus_types = parent.getResources().getStringArray(R.array.virus_type_names);
                        // The type id indexes the virus_type_names resource directly. For example,
                        // id 2 stores the third name in that array.
                        prefsEditor.putString("VIRUS_TYPE", virus_types[virus_type_id]);
                    }
                    if(!wind_param.equals(""))
                        prefsEditor.putString("VIRUS_WIND_TYPE", wind_param);
                    if(!humidity_param.equals(""))
                        prefsEditor.putString("VIRUS_HUMIDITY_TYPE", humidity_param);

                    // apply writes to disk asynchronously, but later reads in this process see the
                    // new values immediately.
                    prefsEditor.apply();

                    // Reached only on success. Rejections stay on the current screen with their
                    // popup.
                    direct_to_virus_lab();
                }
            } catch(JSONException e) {
        		// Also reached when the result key is missing, since getString throws before any
        		// branch runs.
        		Log.e("updateVirus", "JSON return was empty or invalid");
        		Messages.PopIt(parent, "Error", "There was an error during virus updating. Try again or contact support@help.example. Sorry!");
            }
        } else {
        	// A null reply from Http.post is reported as a lost connection.
        	Messages.no_connection(parent);
        }
    }

    private void direct_to_virus_lab() {
        // Launch virus lab activity
        Intent virus_lab = new Intent(parent, VirusLab.class);
        // NEW_TASK with CLEAR_TASK replaces the whole back stack with a fresh VirusLab, so Back
        // does not return to the screen that started the update.
        virus_lab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        parent.startActivity(virus_lab);
    }
    
}
