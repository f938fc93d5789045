/*
 * Base for the game tests. It runs under Robolectric, gives each test a freshly reset GameServer,
 * and offers helpers that act as the app or as other players. waitFor pumps the main looper until
 * a condition holds, which lets the app's AsyncTask results arrive on the main thread. post sends
 * a form directly to the server. player and signInAs build on it to create an account with a virus
 * and to write the same hiddenprefs keys the app uses after signing in. sha256 reproduces the hash
 * the app posts for a password.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.math.BigInteger;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import host.GameServer;

/** Starts the stand-in game server for each test and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Set before each test, and the subclasses use it to check recorded calls such as lastPost.
     */
    protected GameServer server;

    @Before
    public void startServer() {
        // The server is reset after starting, so data from an earlier test does not leak into this
        // one.
        server = GameServer.start();
        server.reset();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the same file name and mode as the app, so the tests read and write the app's own
     * values.
     */
    protected SharedPreferences hidden() {
        return app().getSharedPreferences("hiddenprefs", Context.MODE_MULTI_PROCESS);
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20000 ms from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs queued main-thread work, such as onPostExecute, before each check of the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // A 20 ms pause gives background threads time to finish their requests between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The message of the newest alert dialog, or "" when none is showing. */
    protected String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" instead of null, so callers can call startsWith or equals directly.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    /** The lower-case hex SHA-256 the app stores and posts for a typed password. */
    protected static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the value positive, and %064x pads it to 64 digits. Without the padding,
        // a digest starting with a zero byte would lose its leading zeros.
        return String.format("%064x", new BigInteger(1, digest));
    }

    /** Posts straight to the stand-in server, as another player's phone would. */
    protected JSONObject post(String script, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments alternate between names and values. Only the values are URL-encoded, and an
        // odd count throws an index exception.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://game-api.example/" + script).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body that does not start with "{" returns null.
            return body.startsWith("{") ? new JSONObject(body) : null;
        }
    }

    /** Makes a player with a virus of the given type on the server; returns the signIn answer. */
    protected JSONObject player(String name, int virusType, String lat, String lng) throws Exception {
        // The password is "hash-" plus the name, which signInAs sends back when signing in.
        JSONObject account = post("newAccount.php", "username", name, "password", "hash-" + name,
                "opt_in", "n", "email", name + "@mail.example");
        String id = account.getString("user_id");
        String key = account.getString("login_key");
        // Every later call needs the login_key from the newAccount answer.
        post("newVirus.php", "user_id", id, "login_key", key, "virus_type_id", String.valueOf(virusType),
                "virus_name", name + "-virus", "virus_modifier_id", "0", "wind_type", "airborn", "humidity_type", "tropical");
        // A position is posted only when lat is given; lng is sent as it is, alongside it.
        if (lat != null) {
            post("updateAndInfect.php", "user_id", id, "login_key", key, "lat", lat, "lng", lng);
        }
        // user_id is turned into an int and username is added, so signInAs can read both from this
        // object.
        return account.put("user_id", Integer.parseInt(id)).put("username", name);
    }

    /** Stores a signed-in player and their virus in hiddenprefs, as signIn does. */
    protected void signInAs(JSONObject account, int virusType) throws Exception {
        // Signs in by user_id, and request_info "y" makes the answer include the "viruses" array.
        JSONObject signin = post("signIn.php", "user_id", account.getString("user_id"),
                "password", "hash-" + account.getString("username"), "request_info", "y");
        // Only the first virus is stored, matching a player made by player, who has one virus.
        JSONObject virus = signin.getJSONArray("viruses").getJSONObject(0);
        // commit writes synchronously, so the app's next read sees the signed-in player.
        hidden().edit()
                .putInt("USER_ID", signin.getInt("user_id"))
                .putString("PLAYER_NAME", signin.getString("username"))
                .putString("LOGIN_KEY", signin.getString("login_key"))
                .putString("HASH_PASS", "hash-" + signin.getString("username"))
                .putString("OLD_PLAYER", "no")
                .putBoolean("REMEMBER", true)
                .putInt("VIRUS_ID", virus.getInt("virus_id"))
                .putString("VIRUS_NAME", virus.getString("virus_name"))
                .putString("VIRUS_TYPE", virus.getString("virus_type"))
                .putInt("VIRUS_TYPE_ID", virusType)
                .putString("VIRUS_WIND_TYPE", virus.getString("wind_type"))
                .putString("VIRUS_HUMIDITY_TYPE", virus.getString("humidity_type"))
                .putFloat("CURRENT_RADIUS", (float) virus.getDouble("radius"))
                .putFloat("CURRENT_LIFESPAN", (float) virus.getDouble("lifespan"))
                .commit();
    }
}
