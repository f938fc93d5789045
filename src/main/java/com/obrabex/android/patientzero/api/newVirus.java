/*
 * Registers a new virus for the signed-in player and, on success, stores it as the current virus
 * before opening MainMenu. The constructor takes the user id from the shared "hiddenprefs" file,
 * and onPreExecute queues a progress dialog through publishProgress. doInBackground posts six form
 * fields and keeps the parsed reply in postresult. onPostExecute dismisses the dialog and branches
 * on the reply's "result" string. The server-assigned id, radius and lifespan go into the same
 * keys that signIn writes, so both paths leave the same current-virus state behind.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.MainMenu;
import com.obrabex.android.patientzero.R;
import com.obrabex.android.patientzero.Signin;
import com.obrabex.android.patientzero.Step3;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONException;
import org.json.JSONObject;

public class newVirus extends AsyncTask<String, Void, String> {

    public static final String PREFS_NAME = "hiddenprefs";
    String virus_name = "";
    String humidity_param = "";
    String wind_param = "";
    JSONObject postresult = null;
    int virus_type_id = 0;
    /**
     * This stays 0, so the request always carries virus_modifier_id "0".
     */
    int virus_modifier_id = 0;
    int user_id;
    String result = "";
    Step3 parent;
    ProgressDialog progress;
    Context context;
    SharedPreferences preferences;

    public newVirus(Step3 parent, String virus_name, int virus_type_id, String wind_param, String humidity_param) {
        this.parent = parent;
        context = parent.getApplicationContext();
        this.virus_name = virus_name;
        this.virus_type_id = virus_type_id;
        this.wind_param = wind_param;
        this.humidity_param = humidity_param;

        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // A missing USER_ID leaves 0, which is posted as user_id. An UNAUTHORIZED reply then
        // starts a re-sign-in with that same id.
        user_id = preferences.getInt("USER_ID", 0);
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
        // onProgressUpdate runs from this queued message before onPostExecute, which is why
        // progress is set by the time it is dismissed.
        publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Dismissing first closes the dialog on every path below, including a null reply.
        progress.dismiss();
        progress = null;

        if (postresult != null) {
            try {
                String resultCode = postresult.getString("result");

                if (resultCode.equals("virusname taken")) {
                    Messages.PopIt(parent, "Virus Name Taken", "Please choose a different virus name");
                } else if (resultCode.equals("ERROR")) {
                    Messages.PopIt(parent, "Error", "There was an error during virus creation. Try again or contact support@game-help.example. Sorry!");
                } else if (resultCode.equals("UNAUTHORIZED")) {
                    //try to sign this person back in again
                    if (preferences.getBoolean("REMEMBER", true)) {
                        // Step3 serves as the Activity for signIn, and the null dialog means that
                        // sign-in shows none. This virus is not resubmitted afterwards.
                        signIn signin = new signIn(parent, null, user_id, preferences.getString("HASH_PASS", ""), preferences.getBoolean("REMEMBER", true));
                        signin.execute();
                    } else {
                        Intent myIntent = new Intent(parent, Signin.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context. CLEAR_TASK clears the existing task first.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(myIntent);
                    }
                } else if (resultCode.equals("success")) {
                    Messages.toast_long(context, "Virus creation was successful!");

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    //capture values from database for virusID and initial radius and lifespan
                    int virus_id = postresult.getInt("virus_id");
                    // getDouble reads the number, and the cast narrows it to float because
                    // SharedPreferences has no double type. For example, 2.5 is stored as 2.5f.
                    float radius = (float) postresult.getDouble("radius");
                    float lifespan = (float) postresult.getDouble("lifespan");

                    prefsEditor.putInt("VIRUS_ID", virus_id);
                    prefsEditor.putFloat("CURRENT_RADIUS", radius);
                    prefsEditor.putFloat("CURRENT_LIFESPAN", lifespan);

                    //for client-side use of current virus
                    prefsEditor.putString("VIRUS_NAME", virus_name);
                    prefsEditor.putInt("VIRUS_TYPE_ID", virus_type_id);
                    prefsEditor.putString("VIRUS_WIND_TYPE", wind_param);
                    prefsEditor.putString("VIRUS_HUMIDITY_TYPE", humidity_param);

                    //save this local - helps display and is used in several activities
                    String[] virus_types = context.getResources().getStringArray(R.array.virus_type_names);
                    // virus_type_id indexes virus_type_names directly, so type ids have to follow
                    // the array's order from 0. An id past the end throws
                    // ArrayIndexOutOfBoundsException, which the JSONException catch does not
                    // handle, and apply is then never reached.
                    prefsEditor.putString("VIRUS_TYPE", virus_types[virus_type_id]);

                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so MainMenu can read the new virus right away.
                    prefsEditor.apply();

                    Intent virus_lab = new Intent(parent, MainMenu.class);
                    // CLEAR_TOP brings an existing MainMenu to the front and closes the activities
                    // above it.
                    virus_lab.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    parent.startActivity(virus_lab);
                }

            } catch (JSONException e) {
                Log.e("newVirus", "JSON return was empty or invalid");
            }

        } else {
            //nothing was posted back
            Messages.no_connection(parent);
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        progress = ProgressDialog.show(parent, "", "Communicating with the server...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {

        // Names and values pair up by position. For example, user 7 creating type 2 named "Flu"
        // posts "7", "2", "Flu", "0", then the wind and humidity strings.
        postresult = Http.post(parent, "newVirus.php", new String[]{"user_id", "virus_type_id", "virus_name", "virus_modifier_id", "wind_type", "humidity_type"}, new String[]{Integer.toString(user_id), Integer.toString(virus_type_id), virus_name, Integer.toString(virus_modifier_id), wind_param, humidity_param});

        Log.d("newVirus", "Input stream result: " + postresult);
        return null;
    }
}
