/*
 * Signs a player in, either by player name or by stored user id, then saves the account and
 * current virus to the shared "hiddenprefs" file and routes the player. infectUser and newVirus
 * use the user-id constructor to recover from UNAUTHORIZED replies, and the constructor used
 * decides which form doInBackground posts. onPostExecute closes any dialog, reports failure codes
 * in popups, and on success picks the current virus out of the "viruses" list. Players with no
 * virus get the welcome message, while the others go to MainMenu and this activity finishes.
 */
package com.obrabex.android.patientzero.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.MainMenu;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class signIn extends AsyncTask<String, Void, String> {

    JSONObject postresult = null;
    String playername = "";
    String hashedpassword = "";
    String virus_name = "";
    String virus_type;
    String wind_type;
    String humidity_type = "";
    int virus_type_id = 0;
    int user_id = 0;
    /**
     * A value of 0 means there is no current virus. At the end it decides between the welcome
     * message and MainMenu.
     */
    int virus_id = 0; //virus would come back from the signin script
    /**
     * Read with getDouble, so a fraction is kept: a radius of 2.7 is stored as 2.7f.
     */
    double radius = 0;
    double lifespan = 0;
    String result = "";
    String latest_version = ""; //used to see if user has the newest version
    String ban_status = ""; //ban status
    Activity parent;
    /**
     * This may be null, and then no progress dialog is shown for this sign-in.
     */
    ProgressDialog signinunknownprogress;
    Context context;
    boolean rememberme;
    String login_key = "";
    public static final String PREFS_NAME = "hiddenprefs"; //name of the user preferences file
    /**
     * This is assigned only in the success branch of onPostExecute.
     */
    SharedPreferences preferences;

    /**
     * doInBackground sends this playername whenever user_id stays 0.
     */
    public signIn(Activity activity, ProgressDialog signincaller, String playername, String hashedpassword, boolean rememberme) {
        this.parent = activity;
        this.signinunknownprogress = signincaller;
        context = activity.getApplicationContext();
        this.playername = playername;
        this.hashedpassword = hashedpassword;
        this.rememberme = rememberme;
    }

    //alt signin that takes user_id
    public signIn(Activity activity, ProgressDialog signincaller, int user_id, String hashedpassword, boolean rememberme) {
        this.parent = activity;
        this.signinunknownprogress = signincaller;
        context = activity.getApplicationContext();
        this.user_id = user_id;
        this.hashedpassword = hashedpassword;
        this.rememberme = rememberme;
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
        publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // dismiss can throw once the showing activity is gone. Catching it keeps the reply
        // handling below running.
        try {
            //set the dialog to null so it doesn't get terminated again
            if (signinunknownprogress != null)
                signinunknownprogress.dismiss();
            signinunknownprogress = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (postresult != null) {

            try {

                JSONObject playerinfo = postresult;

                String resultCode = playerinfo.getString("result");

                //code to alert the user about banned accounts or viruses
                if (resultCode.equals("banned")) {
                    //see what the reason is
                    ban_status = playerinfo.getString("ban_status");

                    if (ban_status.equals("virusname")) {
                        Messages.PopIt(parent, "Alert", "Sorry, your virus has been disabled. Please create a new one.");
                    } else {
                        Messages.PopIt(parent, "Alert", "Sorry, This account has been disabled.");
                    }
                }

                if (resultCode.equals("username not found")) {
                    Messages.PopIt(parent, "Error", "Your player name was not found on the game server.");
                }
                if (resultCode.equals("incorrect password")) {
                    Messages.PopIt(parent, "Error", "Incorrect password. Please enter the correct password.");
                }

                if (resultCode.equals("too many attempts")) {
                    Messages.PopIt(parent, "Error", "Too many failed login attempts. This account has been locked by the server for 15 minutes.");
                }

                if (resultCode.equals("ERROR")) {
                    Messages.unknown_error(parent);
                } else if (resultCode.equals("success")) {
                    // latest_version, login_key, user_id and username are required. If any is
                    // missing, the outer catch skips the toast, the save and the routing.
                    latest_version = playerinfo.getString("latest_version");
                    login_key = playerinfo.getString("login_key");
                    user_id = playerinfo.getInt("user_id");
                    playername = playerinfo.getString("username");
                    // This inner try lets sign-in finish when virus data is incomplete. If
                    // current_virus_id is absent, virus_id stays 0. If only the list or a field is
                    // missing, virus_id keeps the server id and the other virus fields keep
                    // whatever was read so far.
                    try {
                        //may be missing
                        if (playerinfo.getInt("current_virus_id") == 0) {
                            virus_type_id = 0;
                            virus_id = 0;
                            radius = 0;
                            lifespan = 0;
                        } else {
                            virus_id = playerinfo.getInt("current_virus_id");

                            JSONArray viruses = playerinfo.getJSONArray("viruses");
                            Log.d("signIn", "Found " + viruses.length() + " viruses for user");
                            //use linear search to capture the values from the current virus list
                            for (int i = 0; i < viruses.length(); i++) {
                                JSONObject virus = viruses.getJSONObject(i);
                                if (virus.getInt("virus_id") == virus_id) {
                                    //capture values from database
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
                        //current_virus_id or the virus details may be missing
                        Log.e("signIn", "JSON return was missing current_virus_id or other virus info: " + je.getMessage());
                    }
                    Log.d("signIn", "user_id: " + user_id + " current_virus_id: " + virus_id);
                    Messages.toast_short(context, "Sign in was a success!");

                    //capture the playername and id in preferences
                    preferences = context.getSharedPreferences(PREFS_NAME, Activity.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    prefsEditor.putInt("VIRUS_ID", virus_id);
                    prefsEditor.putString("PLAYER_NAME", playername);
                    prefsEditor.putString("OLD_PLAYER", "no");
                    prefsEditor.putBoolean("REMEMBER", rememberme);
                    prefsEditor.putString("LOGIN_KEY", login_key);
                    prefsEditor.putString("LATEST_VERSION", latest_version);
                    prefsEditor.putInt("USER_ID", user_id);
                    // Passing null to putString removes the key, so an unmatched virus clears
                    // VIRUS_TYPE and VIRUS_WIND_TYPE instead of storing null.
                    prefsEditor.putString("VIRUS_NAME", virus_name);
                    prefsEditor.putString("VIRUS_TYPE", virus_type);
                    prefsEditor.putString("VIRUS_WIND_TYPE", wind_type);
                    prefsEditor.putString("VIRUS_HUMIDITY_TYPE", humidity_type);
                    prefsEditor.putInt("VIRUS_TYPE_ID", virus_type_id);
                    // The double radius and lifespan are narrowed to float.
                    prefsEditor.putFloat("CURRENT_RADIUS", (float) radius);
                    prefsEditor.putFloat("CURRENT_LIFESPAN", (float) lifespan);

                    //wipe this if user did not tick remember
                    if (!rememberme)
                        prefsEditor.putString("HASH_PASS", null);

                    prefsEditor.apply();

                    //if user does not have a virus, take them to create. Otherwise, bring them to their virus lab
                    if (virus_id == 0) {
                        Messages.welcome_message(parent);
                    } else {
                        Intent myIntent = new Intent(parent, MainMenu.class);
                        parent.startActivity(myIntent);
                        parent.finish();
                    }
                }

            } catch (JSONException e) {
                Log.e("signIn", "JSON return was empty or invalid: " + e.getMessage());
            }

        } else {
            //nothing was posted back
            Messages.no_connection(parent);

        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Without a caller-supplied dialog none is shown. Otherwise the new dialog replaces it.
        if (signinunknownprogress != null)
            signinunknownprogress = ProgressDialog.show(parent, "", "Signing in...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("signIn", "Inside sign in task");

        String[] call_params;
        String[] call_values;

        //user_id is default 0, meaning sign in by player name
        if (user_id != 0) {
            call_params = new String[]{"user_id", "password", "request_info"};
            call_values = new String[]{Integer.toString(user_id), hashedpassword, "y"};
        } else {
            call_params = new String[]{"username", "password", "request_info"};
            call_values = new String[]{playername, hashedpassword, "y"};
        }

        // The reply is read back in onPostExecute on the UI thread, and null there means nothing
        // came back.
        postresult = Http.post(parent, "signIn.php", call_params, call_values);

        Log.d("signIn", "Input stream result: " + postresult);
        return null;
    }
}
