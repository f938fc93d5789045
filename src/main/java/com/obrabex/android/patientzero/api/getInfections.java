/*
 * Loads the infections of the user stored in hiddenprefs and passes the server's whole answer to
 * the parent on the main thread. The user id is read once in the constructor, and an optional
 * dialog is queued in onPreExecute. doInBackground posts through Http.post into postresult.
 * onPostExecute dismisses the dialog and then calls handleInfections with the answer on success,
 * or with null for a missing reply, another status or bad JSON. UNAUTHORIZED calls resign and
 * makes no callback.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.api.interfaces.getInfectionsInterface;
import com.obrabex.android.patientzero.general.Http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the infections the stored user carries from getInfections.php and passes the whole
 * answer (it holds "infections") to the parent, an Activity implementing getInfectionsInterface,
 * or null on failure. UNAUTHORIZED gives no callback.
 */
public class getInfections extends AsyncTask<String, Void, String> {
    public static final String PREFS_NAME = "hiddenprefs";

    SharedPreferences preferences;

    JSONObject postresult = null;

    int user_id = 0;
    boolean progress;

    getInfectionsInterface parent;
    Context context;
    ProgressDialog infectionsprogress;

    public getInfections(getInfectionsInterface parent, boolean progress) {
        this.parent = parent;
        context = ((Context) parent).getApplicationContext();
        this.progress = progress;

        // This is the same prefs file and mode that Http uses for LOGIN_KEY.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // The id is read at construction, so a sign-in after that point is not seen. It is 0 when
        // no user is stored.
        user_id = preferences.getInt("USER_ID", 0);
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
        // onProgressUpdate shows the dialog on the main thread, using the parent activity.
        if (progress)
            publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (infectionsprogress != null) {
            infectionsprogress.dismiss();
            infectionsprogress = null;
        }

        if (postresult != null) {
            try {
                String status = postresult.getString("result");
                if (status.equals("UNAUTHORIZED")) {
                    signInBackground.resign((Context) parent);
                } else if (status.equals("success")) {
                    parent.handleInfections(postresult);
                } else {
                    Log.e("getInfections", "Got back status " + status);
                    // A null answer tells the parent the load failed, so it can stop waiting.
                    parent.handleInfections(null);
                }
            } catch (JSONException e) {
                Log.e("getInfections", "JSON return was invalid: " + e);
                parent.handleInfections(null);
            }
        } else {
            parent.handleInfections(null);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        infectionsprogress = ProgressDialog.show((Context) parent, "", "Loading infections...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        // The single name/value overload wraps the pair in arrays and adds login_key.
        postresult = Http.post(context, "getInfections.php", "user_id", String.valueOf(user_id));

        Log.d("getInfections", "Input stream result: " + postresult);
        return null;
    }
}
