/*
 * Sends a URL-encoded form POST to the server address plus a script name, with the stored
 * login_key appended, and parses the reply as JSON. Two overloads fill in arrays and default
 * timeouts for the full method. Every failure returns null: an exception, a non-200 status or a
 * body that is not JSON. Each call makes its own client and shuts it down in finally, so no
 * connection state is shared between calls. The call blocks, so it must run off the main thread,
 * as the AsyncTasks do.
 */
package com.obrabex.android.patientzero.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrabex.android.patientzero.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts a form to a script of the game server (R.string.server_url + script) with the stored
 * login_key added, and returns the answer as a JSONObject, or null when there is none.
 */
public class Http {
    public static final String PREFS_NAME = "hiddenprefs";

    /**
     * Wraps one pair in arrays. For example, ("user_id", "7") sends user_id=7&login_key=....
     */
    public static JSONObject post(Context context, String script, String name, String value) {
        return post(context, script, new String[]{name}, new String[]{value});
    }

    public static JSONObject post(Context context, String script, String[] names, String[] values) {
        // Uses 15000 ms for both the connection timeout and the socket read timeout.
        return post(context, script, names, values, 15000, 15000);
    }

    public static JSONObject post(Context context, String script, String[] names, String[] values, int timeout_connection, int timeout_socket) {
        // LOGIN_KEY is read for every call, so a key stored after a sign-in applies to the next
        // post.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        String url = context.getString(R.string.server_url) + script;

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout_connection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout_socket);
        try {
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Names and values are paired by index. Extra values are ignored, and extra names
            // throw an index exception, which is caught and returns null.
            for (int i = 0; i < names.length; i++) {
                nameValuePairs.add(new BasicNameValuePair(names[i], values[i]));
            }
            // login_key is always added last and is "" when none is stored. If a caller also
            // passes login_key, the field is sent twice.
            nameValuePairs.add(new BasicNameValuePair("login_key", preferences.getString("LOGIN_KEY", "")));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);
            int status = response.getStatusLine().getStatusCode();
            // A reply with any other status is treated the same as no reply.
            if (status != 200) {
                Log.e("Http", "Server answered " + status + " for " + script);
                return null;
            }
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.d("Http", script + " answered: " + body);
            // A body that is not a JSON object throws JSONException, which the catch turns into
            // null.
            return new JSONObject(body);
        } catch (Exception e) {
            Log.e("Http", "error during HTTP Post to " + script + ": " + e);
            return null;
        } finally {
            // The finally block runs on every path, including both returns, so the connection
            // manager is always released.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
