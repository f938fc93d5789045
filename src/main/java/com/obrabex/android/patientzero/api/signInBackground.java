/*
 * Posts saved credentials to the sign-in endpoint off the main thread and, on a success reply,
 * copies the account and current-virus details into the "hiddenprefs" shared preferences. The
 * constructor or the static resign helper fills the credential fields. onPreExecute clears
 * postresult and requests a progress update, doInBackground stores the JSON reply in postresult,
 * and onPostExecute dismisses any dialog before reading that field. Only the "success" result
 * changes stored state; the other result codes are read but leave preferences untouched. The main
 * menu opens afterwards only when redirect was requested and the reply named a current virus.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.MainMenu;
import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Re-signs in the user in the background and stores the updated
// information in the shared preferences.

public class signInBackground extends AsyncTask<String, Void, String> {

	/**
	 * Preferences file whose keys, such as USER_ID, REMEMBER and HASH_PASS, are also read or
	 * written by updateAndInfect and updateVirus.
	 */
	public static final String PREFS_NAME = "hiddenprefs";

    SharedPreferences preferences;

    /**
     * Set by doInBackground and read by onPostExecute. Null means no reply arrived, and then
     * onPostExecute does nothing beyond dismissing the dialog.
     */
    JSONObject postresult=null;
	String playername="";
	String hashedpassword="";

	/**
	 * A nonzero value selects sign-in by id in doInBackground, and zero falls back to sign-in by
	 * playername. On success it is overwritten with the user_id from the reply.
	 */
	int user_id=0;
    int virus_id=0;
    int virus_type_id=0;
	String virus_name="";
	String virus_type;
	String wind_type;
	String humidity_type="";

    /**
     * These stay zero when the reply has no current virus, and they are cast to float when stored.
     */
    double radius=0;
    double lifespan=0;

    boolean rememberme;

    String result="";
	String latest_version="";
	String ban_status="";
	String login_key="";

	Context parent;
    Context context;

	/**
	 * May be null, as resign passes. Every use checks for null first.
	 */
	ProgressDialog signinunknownprogress;
    /**
     * Honoured only on success, and only when virus_id ends up nonzero. resign always passes
     * false.
     */
    boolean redirect;

	// Goes to the main menu on success when redirect is set and the user has a virus.
    public signInBackground(Context parent, ProgressDialog progress, int user_id, String hashedpassword,
							boolean rememberme, boolean redirect) {
		this.parent = parent;
		signinunknownprogress = progress;
		context=parent.getApplicationContext();
        this.user_id = user_id;
        this.hashedpassword = hashedpassword;
        this.rememberme = rememberme;
        this.redirect = redirect;
    }

	// Answers an UNAUTHORIZED reply as updateAndInfect does: a silent re-sign when the user is
	// remembered, otherwise the sign-in screen on a cleared task.
	public static void resign(Context parent) {
		SharedPreferences preferences = parent.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// A missing REMEMBER key counts as true, so an unset flag leads to a silent re-sign rather
		// than the sign-in screen.
		if (preferences.getBoolean("REMEMBER", true)) {
			// progress is null, so no dialog is shown, and redirect is false, so a successful
			// re-sign refreshes preferences without leaving the current screen.
			new signInBackground(parent, null, preferences.getInt("USER_ID", 0),
					preferences.getString("HASH_PASS", ""), preferences.getBoolean("REMEMBER", true), false).execute();
		} else {
			Intent myIntent = new Intent(parent, Signin.class);
			// NEW_TASK is needed because the application context, not an activity, starts the
			// intent. CLEAR_TASK drops the existing back stack so Back cannot return to the screen
			// that made the request.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			parent.getApplicationContext().startActivity(myIntent);
		}
	}

	@Override
	protected void onPreExecute() {
		postresult=null;
	    super.onPreExecute();
	    // Leads to onProgressUpdate on the main thread, which shows the "Signing in..." dialog
	    // only when one was passed in.
	    publishProgress();
	}

    @Override
    protected void onPostExecute(String result) {
	    super.onPostExecute(result);

        // A RuntimeException thrown by dismiss is printed, and the reply is still processed.
        try{
        	if(signinunknownprogress!=null)
        		signinunknownprogress.dismiss();
        	signinunknownprogress = null;
        } catch (RuntimeException e) {
        	e.printStackTrace();
        }

        // Try to collect data from JSON response
        if(postresult!=null)
        try {
            JSONObject playerinfo = postresult;

            // A missing result key throws JSONException, caught at the end, and skips every
            // branch.
            String resultCode = playerinfo.getString("result");

            // The failure branches below store nothing and show nothing. Only ban_status is kept,
            // in its field.
            if(resultCode.equals("banned")){
            	// Username/password combination is correct, but the
            	// player is banned.
            	ban_status = playerinfo.getString("ban_status");
            	if(ban_status.equals("virusname")) {
            	}
            }
            if(resultCode.equals("username not found")){
            }
            if(resultCode.equals("incorrect password")){
            }
            if(resultCode.equals("too many attempts")){
            }
            if(resultCode.equals("ERROR")){
            }
            if(resultCode.equals("success")){
            	latest_version = playerinfo.getString("latest_version");
            	login_key = playerinfo.getString("login_key");
            	user_id = playerinfo.getInt("user_id");
            	playername = playerinfo.getString("username");
                // Nested so that a missing virus field is only logged and the account details
                // above are still saved. Fields already copied in the loop before the failure keep
                // their values.
                try {
                    // Zero means the account has no current virus. The numeric virus fields are
                    // reset, and the name and type strings keep their initial values.
                    if(playerinfo.getInt("current_virus_id") == 0) {
                        // Current viruses does not exist
                        virus_type_id = 0;
                        virus_id = 0; // Saved as global.
                        radius = 0;
                        lifespan = 0;
                    } else {
                        virus_id = playerinfo.getInt("current_virus_id"); // Saved as global.
                        JSONArray viruses = playerinfo.getJSONArray("viruses");

                        Log.d("signIn", "Found "+viruses.length() + " viruses for user");
                        // Scans every entry and copies the one whose virus_id matches. Example:
                        // with current_virus_id 7 and entries with ids 3 and 7, the second entry's
                        // fields are copied. If ids repeat, the last match wins. With no match,
                        // the fields keep their defaults while virus_id stays nonzero.
                        for(int i = 0; i<viruses.length(); i++) {
                            JSONObject virus = viruses.getJSONObject(i);

                            if(virus.getInt("virus_id") == virus_id) {
                                virus_name = virus.getString("virus_name");
                                virus_type = virus.getString("virus_type");
                                wind_type = virus.getString("wind_type");
                                humidity_type = virus.getString("humidity_type");
                                virus_type_id = virus.getInt("virus_type_id");
                                radius = virus.getDouble("radius");
                                lifespan = virus.getDouble("lifespan");
                            }
                        }
                    }
                } catch (JSONException je) {
                    Log.e("signIn", "JSON return was missing current_virus_id " +
                            "or other virus info: " + je.getMessage());
                }
				Log.d("signIn", "user_id: "+user_id + " current_virus_id: " + virus_id);
          	    Messages.toast_short(context, "Patient Zero Re-sign in was a success!");
          	    // Store current player
    		   	preferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    		   	SharedPreferences.Editor prefsEditor = preferences.edit();
    		   	// Add more preferences when necessary
    		   	prefsEditor.putInt("VIRUS_ID", virus_id);
    		   	prefsEditor.putString("PLAYER_NAME", playername);
    		   	prefsEditor.putString("OLD_PLAYER", "no");
    		   	prefsEditor.putBoolean("REMEMBER", rememberme);
    		   	prefsEditor.putString("LOGIN_KEY", login_key);
    		   	prefsEditor.putString("LATEST_VERSION", latest_version);
                prefsEditor.putInt("USER_ID", user_id);
                prefsEditor.putString("VIRUS_NAME", virus_name);
                prefsEditor.putString("VIRUS_TYPE", virus_type);
                prefsEditor.putString("VIRUS_WIND_TYPE", wind_type);
                prefsEditor.putString("VIRUS_HUMIDITY_TYPE", humidity_type);
                prefsEditor.putInt("VIRUS_TYPE_ID", virus_type_id );
                // SharedPreferences has no double type, so radius and lifespan are narrowed to
                // float here. updateVirus stores the same keys as float.
                prefsEditor.putFloat("CURRENT_RADIUS", (float)radius);
                prefsEditor.putFloat("CURRENT_LIFESPAN", (float)lifespan);

    		   	// Putting null for HASH_PASS removes the key, so the hash is not kept for a user
    		   	// who is not remembered.
    		   	if(!rememberme)
    		   		prefsEditor.putString("HASH_PASS", null);
    		   	// Commit the edits!
    		   	prefsEditor.apply();

                // Example: a reply with current_virus_id 0 and redirect true stays on the current
                // screen, while a nonzero id opens MainMenu on a fresh task.
                if(virus_id != 0 && redirect) { // Go directly to the main menu
                    Intent myIntent = new Intent(parent, MainMenu.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                      Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(myIntent);
                }
            }

        } catch (JSONException e) {
    		// Only keys read before the virus block can fail here, so no preferences have been
    		// written when this is logged.
    		Log.e("signIn", "JSON return was empty or invalid: " + e.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Shows a dialog only when one was supplied to the constructor. It replaces that reference
        // with the newly shown dialog, which onPostExecute then dismisses.
        if(signinunknownprogress!=null)
            signinunknownprogress = ProgressDialog.show(
                    parent,
                    "",
                    "Signing in...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

	@Override
	protected String doInBackground(String... params) {
        Log.d("signIn", "Inside sign in task");
        String call_params[];
        String call_values[];
        // Example: user_id 42 posts user_id=42, the hash and request_info=y. A user_id of 0 posts
        // the username instead.
        if(user_id!=0) {
            call_params = new String[] { "user_id", "password", "request_info" };
            call_values = new String[] { Integer.toString(user_id), hashedpassword, "y"};
        } else {
            call_params = new String[] { "username", "password", "request_info" };
            call_values = new String[] { playername, hashedpassword, "y"};
        }

        // Runs on the worker thread. The reply is passed through the field rather than the return
        // value, which is always null.
        postresult = Http.post(parent, "signIn.php", call_params, call_values);
        Log.d("signIn", "Input stream result received: " + (postresult != null));

		return null;
	}

}
