package com.obrabex.android.patientzero.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.api.interfaces.getInfectionsGivenInterface;
import com.obrabex.android.patientzero.general.Http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches where a player's virus infected others (infector_id 0 = the signed-in user) from
 * getInfectionsGiven.php and passes the "infections" array to the parent, an Activity implementing
 * getInfectionsGivenInterface, or null on failure. MapsActivity starts it from a background thread,
 * so nothing before onPostExecute touches a view. UNAUTHORIZED gives no callback.
 */
public class getInfectionsGiven extends AsyncTask<String, Void, String> {
    public static final String PREFS_NAME = "hiddenprefs";

    SharedPreferences preferences;

    JSONObject postresult = null;

    int user_id = 0;
    int infector_id = 0;

    getInfectionsGivenInterface parent;
    Context context;

    public getInfectionsGiven(getInfectionsGivenInterface parent, int user_id) {
        this.parent = parent;
        context = ((Context) parent).getApplicationContext();
        infector_id = user_id;

        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        this.user_id = preferences.getInt("USER_ID", 0);
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (postresult != null) {
            try {
                String status = postresult.getString("result");
                if (status.equals("UNAUTHORIZED")) {
                    signInBackground.resign((Context) parent);
                } else if (status.equals("success")) {
                    parent.handleInfectionsGiven(postresult.getJSONArray("infections"));
                } else {
                    Log.e("getInfectionsGiven", "Got back status " + status);
                    parent.handleInfectionsGiven(null);
                }
            } catch (JSONException e) {
                Log.e("getInfectionsGiven", "JSON return was invalid: " + e);
                parent.handleInfectionsGiven(null);
            }
        } else {
            parent.handleInfectionsGiven(null);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        postresult = Http.post(context, "getInfectionsGiven.php", new String[]{"user_id", "infector_id"}, new String[]{String.valueOf(user_id), String.valueOf(infector_id)});

        Log.d("getInfectionsGiven", "Input stream result: " + postresult);
        return null;
    }
}
