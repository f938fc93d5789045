package com.obrabex.android.patientzero.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.api.interfaces.getNearbyInterface;
import com.obrabex.android.patientzero.general.Http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the players around the stored CURRENTLAT/CURRENTLNG from getNearby.php ("all" or
 * "closest") and passes the "users" array to the parent, an Activity implementing
 * getNearbyInterface. MapsActivityLive counts requests in flight, so every run ends in exactly one
 * handleNearby call: null on any failure, UNAUTHORIZED included.
 */
public class getNearby extends AsyncTask<String, Void, String> {
    public static final String PREFS_NAME = "hiddenprefs";

    SharedPreferences preferences;

    JSONObject postresult = null;

    int user_id = 0;
    String user_lat = null;
    String user_lng = null;
    String type = "";

    getNearbyInterface parent;
    Context context;

    public getNearby(getNearbyInterface parent, String type) {
        this.parent = parent;
        context = ((Context) parent).getApplicationContext();
        this.type = type;

        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        user_id = preferences.getInt("USER_ID", 0);
        user_lat = preferences.getString("CURRENTLAT", null);
        user_lng = preferences.getString("CURRENTLNG", null);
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
                    // Unlike updateAndInfect this still calls back, so the parent's count of
                    // requests in flight goes down.
                    parent.handleNearby(null);
                } else if (status.equals("success")) {
                    parent.handleNearby(postresult.getJSONArray("users"));
                } else {
                    Log.e("getNearby", "Got back status " + status);
                    parent.handleNearby(null);
                }
            } catch (JSONException e) {
                Log.e("getNearby", "JSON return was invalid: " + e);
                parent.handleNearby(null);
            }
        } else {
            parent.handleNearby(null);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        // As in updateAndInfect, the request is sent only when both coordinates are stored.
        if (user_lat != null && user_lng != null) {
            postresult = Http.post(context, "getNearby.php", new String[]{"user_id", "lat", "lng", "type"}, new String[]{String.valueOf(user_id), user_lat, user_lng, type});
            Log.d("getNearby", "Input stream result: " + postresult);
        } else {
            Log.w("getNearby", "Current lat and lng not set!");
        }
        return null;
    }
}
