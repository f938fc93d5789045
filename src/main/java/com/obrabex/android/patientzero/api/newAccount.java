/*
 * Creates a player account on the server from a chosen name, hashed password, opt-in flag and
 * email. On success it saves the new identity to the shared "hiddenprefs" file. onPreExecute calls
 * publishProgress so that onProgressUpdate opens a progress dialog on the UI thread.
 * doInBackground posts the form and keeps the parsed reply in postresult, and onPostExecute closes
 * the dialog and branches on the reply's "result" string. The USER_ID and LOGIN_KEY keys written
 * here are the ones that infectUser and newVirus later read.
 */
package com.obrabex.android.patientzero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.CreateAccount;
import com.obrabex.android.patientzero.general.Http;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONException;
import org.json.JSONObject;

public class newAccount extends AsyncTask<String, Void, String> {
    public static final String PREFS_NAME = "hiddenprefs";
    JSONObject postresult = null;
    String playername = "";
    String hashedpassword = "";
    String email = "";
    String optin = ""; //has user opted in for updates
    int user_id = 0;
    String result = "";
    String latest_version = "";
    String login_key = ""; //saves reference to newly created login_key
    CreateAccount parent;
    Context context;
    boolean rememberme;
    SharedPreferences preferences;
    ProgressDialog accountcreateprogress;

    /**
     * The dialog passed in here is overwritten by the one onProgressUpdate creates.
     */
    public newAccount(CreateAccount parent, ProgressDialog accountcreateprogress, String playername, String hashedpassword, String optin, String email, boolean rememberme) {
        this.parent = parent;
        this.accountcreateprogress = accountcreateprogress;
        context = parent.getApplicationContext();
        this.playername = playername;
        this.hashedpassword = hashedpassword;
        this.rememberme = rememberme;
        this.optin = optin;
        this.email = email;

        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    protected void onPreExecute() {
        //reset this in case AsyncTask instance wasn't terminated
        postresult = null;
        super.onPreExecute();
        // The progress message is queued before doInBackground starts, so onProgressUpdate runs
        // before onPostExecute and the dialog exists when it is dismissed.
        publishProgress();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Dismissing before the reply checks closes the dialog on every path, including a null
        // reply or invalid JSON.
        accountcreateprogress.dismiss();
        accountcreateprogress = null;

        if (postresult != null) {
            try {
                String resultCode = postresult.getString("result");

                if (resultCode.equals("username taken")) {
                    Messages.PopIt(parent, "Player Name Taken", "Please choose a different player name");
                } else if (resultCode.equals("ERROR")) {
                    Messages.PopIt(parent, "Error", "There was an error during account creation. Try again or contact support@game-help.example. Sorry!");
                } else if (resultCode.equals("success")) {
                    Messages.toast_short(context, "Account creation was successful!");

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    // login_key and user_id are read before anything is stored. If either key is
                    // missing, the JSONException skips the whole save, even though the success
                    // toast has already been shown.
                    login_key = postresult.getString("login_key");
                    user_id = postresult.getInt("user_id");

                    prefsEditor.putString("PLAYER_EMAIL", email);
                    prefsEditor.putString("PLAYER_NAME", playername);
                    prefsEditor.putBoolean("REMEMBER", rememberme);
                    prefsEditor.putString("OLD_PLAYER", "no");
                    prefsEditor.putString("LOGIN_KEY", login_key);
                    prefsEditor.putInt("USER_ID", user_id);

                    // apply writes the puts above in the background. The commit below reuses the
                    // same editor, so that write carries only the HASH_PASS change.
                    prefsEditor.apply();

                    //wipe password if user did not tick remember
                    if (!rememberme) {
                        // Putting null removes HASH_PASS, so a later re-sign-in that reads it gets
                        // the "" default.
                        prefsEditor.putString("HASH_PASS", null);
                        prefsEditor.commit();
                    }

                    Messages.welcome_message(parent);
                }

            } catch (JSONException e) {
                Log.e("newAccount", "JSON return was empty or invalid");
            }

        } else {
            //nothing was posted back
            Messages.no_connection(parent);
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // The dialog shown here is the one onPostExecute dismisses.
        accountcreateprogress = ProgressDialog.show(parent, "", "Communicating with the server...");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        postresult = Http.post(parent, "newAccount.php", new String[]{"username", "password", "opt_in", "email"}, new String[]{playername, hashedpassword, optin, email});

        Log.d("newAccount", "Input stream result: " + postresult);
        return null;
    }
}
