/*
 * Fetches one kind of game count from the server on a background thread and hands the result to
 * the parent on the main thread. The constructor captures the parent, type and user id.
 * onPreExecute may queue a "Loading..." dialog, and doInBackground posts user_id and type through
 * Http.post into postresult. onPostExecute then dismisses the dialog, caches the "active" and
 * "user_infection_count" counts in statsprefs, and calls the matching handler. UNAUTHORIZED, any
 * other status and invalid JSON give no callback at all.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.api.interfaces.getGameStatsInterface;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one kind of game statistics from getGameStats.php: "active", "user_infection_count" or
 * "weekly_leaderboard". The counts are cached in "statsprefs" and passed to the parent, which must
 * be an Activity implementing getGameStatsInterface. With progress false nothing is shown on
 * failure, so background callers stay quiet.
 */
public class getGameStats extends AsyncTask<String, Void, String> {
    /**
     * The prefs file that holds the cached counts, which other readers can use without a fresh
     * request.
     */
    public static final String PREFS_STATS_NAME = "statsprefs";

    SharedPreferences stats;

    JSONObject postresult = null;

    int user_id = 0;
    String type = "";
    boolean progress;

    getGameStatsInterface parent;
    Context context;
    ProgressDialog statsprogress;

    public getGameStats(getGameStatsInterface parent, boolean progress, int user_id, String type) {
        this.parent = parent;
        // The parent must also be a Context, or this cast throws ClassCastException. The
        // application context is used for prefs and the post, so the background thread does not
        // hold the activity for them.
        context = ((Context) parent).getApplicationContext();
        this.progress = progress;
        this.user_id = user_id;
        this.type = type;

        stats = context.getSharedPreferences(PREFS_STATS_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
        // publishProgress queues onProgressUpdate on the main thread, which shows the dialog. The
        // dialog itself uses the parent activity, because a dialog needs an Activity context.
        if (progress)
            publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // The dialog is dismissed and cleared before any callback, so a handler that opens its own
        // popup does not sit under "Loading...".
        if (statsprogress != null) {
            statsprogress.dismiss();
            statsprogress = null;
        }

        // doInBackground leaves this null when Http.post got no reply, a non-200 status or a body
        // that is not JSON.
        if (postresult != null) {
            try {
                String status = postresult.getString("result");
                if (status.equals("UNAUTHORIZED")) {
                    // The parent gets no callback here, so it must not wait for one.
                    signInBackground.resign((Context) parent);
                } else if (status.equals("success")) {
                    if (type.equals("active")) {
                        int active_users = postresult.getInt("active_users");
                        int active_infections = postresult.getInt("active_infections");

                        SharedPreferences.Editor prefsEditor = stats.edit();
                        prefsEditor.putInt("ACTIVE_USERS", active_users);
                        prefsEditor.putInt("ACTIVE_INFECTIONS", active_infections);
                        // commit writes synchronously, so the cached counts are stored before the
                        // handler runs.
                        prefsEditor.commit();

                        parent.handleActiveStats(active_users, active_infections);
                    } else if (type.equals("user_infection_count")) {
                        int weekly_infections = postresult.getInt("weekly_infections");
                        int overall_infections = postresult.getInt("overall_infections");

                        SharedPreferences.Editor prefsEditor = stats.edit();
                        prefsEditor.putInt("USER_WEEKLY_INFECTIONS", weekly_infections);
                        prefsEditor.putInt("USER_OVERALL_INFECTIONS", overall_infections);
                        prefsEditor.commit();

                        parent.handleUserInfectionCount(weekly_infections, overall_infections);
                    } else if (type.equals("weekly_leaderboard")) {
                        // The leaderboard is passed on as a JSONObject and is not cached. A type
                        // outside the three gives success with no callback.
                        parent.handleLeaderboard(type, postresult.getJSONObject("leaderboard"));
                    }
                } else {
                    // Any status other than "success" or "UNAUTHORIZED" is only logged.
                    Log.e("getGameStats", "Got back status " + status + " for " + type);
                }
            } catch (JSONException e) {
                Log.e("getGameStats", "JSON return was invalid: " + e);
            }
        } else {
            //nothing was posted back
            if (progress)
                Messages.no_connection((Context) parent);
            else
                Log.w("getGameStats", "No response for " + type);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        statsprogress = ProgressDialog.show((Context) parent, "", "Loading...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        // The answer is kept in a field rather than returned, and onPostExecute reads that field.
        postresult = Http.post(context, "getGameStats.php", new String[]{"user_id", "type"}, new String[]{String.valueOf(user_id), type});

        Log.d("getGameStats", "Input stream result: " + postresult);
        return null;
    }
}
