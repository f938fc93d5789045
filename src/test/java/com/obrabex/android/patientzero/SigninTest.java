/*
 * Exercises the Signin screen under Robolectric: signing in by name and password, by a remembered
 * id, switching account, and resetting a password. Accounts are made through the base post helper.
 * The screen is then driven by typing into its fields and clicking its buttons. Each expected
 * popup is awaited through dialogMessage, and each outcome is checked through the started
 * activity, the hidden preferences it writes and the posts the server recorded.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import host.GameServer;

/** Signin by name and password, by remembered id, switch account; reset password. */
public class SigninTest extends GameTestBase {

    private Signin open() {
        return Robolectric.buildActivity(Signin.class).setup().get();
    }

    private void type(Signin screen, String name, String pass) {
        ((EditText) screen.findViewById(R.id.etSignplayername)).setText(name);
        ((EditText) screen.findViewById(R.id.etSignpassword)).setText(pass);
    }

    private String started(Signin screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks the button, then polls until the current dialog text equals message, so one call both
     * triggers and checks a popup.
     */
    private void clickAndWaitFor(Signin screen, int button, String message) {
        screen.findViewById(button).performClick();
        waitFor(message, () -> dialogMessage().equals(message));
    }

    @Test
    public void signInByNameWithVirusOpensMainMenu() throws Exception {
        // The account's password is the sha256 of "secret1", while the screen gets the plain text.
        // The sign-in succeeding shows Signin hashes the password before posting it.
        JSONObject account = post("newAccount.php", "username", "bob", "password", sha256("secret1"), "opt_in", "n", "email", "");
        post("newVirus.php", "user_id", account.getString("user_id"), "login_key", account.getString("login_key"),
                "virus_type_id", "3", "virus_name", "spots", "virus_modifier_id", "0", "wind_type", "airborn", "humidity_type", "dry");

        Signin screen = open();
        // The spaces around both values are deliberate, and sign-in still succeeds with them.
        type(screen, " bob ", " secret1 ");
        screen.findViewById(R.id.bSignsignin).performClick();
        waitFor("MainMenu", () -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(MainMenu.class.getName(), started(screen));
        assertEquals(account.getInt("user_id"), hidden().getInt("USER_ID", 0));
        assertEquals("bob", hidden().getString("PLAYER_NAME", null));
        assertEquals("spots", hidden().getString("VIRUS_NAME", null));
        assertEquals(3, hidden().getInt("VIRUS_TYPE_ID", 0));
        // Type 3's values: a radius of 2 and a lifespan of 72.
        assertEquals(2f, hidden().getFloat("CURRENT_RADIUS", 0), 0);
        assertEquals(72f, hidden().getFloat("CURRENT_LIFESPAN", 0), 0);
        assertEquals("no", hidden().getString("OLD_PLAYER", null));
        assertNull("not remembered: the hash is wiped", hidden().getString("HASH_PASS", null));
    }

    @Test
    public void signInRefusalsShowTheirPopups() throws Exception {
        post("newAccount.php", "username", "bob", "password", sha256("secret1"), "opt_in", "n", "email", "");
        Signin screen = open();
        type(screen, "", "secret1");
        // Empty fields are refused before any request, as the signIn.php check below confirms.
        clickAndWaitFor(screen, R.id.bSignsignin, "Please enter your player name before signing in");
        type(screen, "bob", "");
        clickAndWaitFor(screen, R.id.bSignsignin, "Please enter your password before signing in");
        assertFalse(server.calls().contains("signIn.php"));
        type(screen, "nobody", "secret1");
        clickAndWaitFor(screen, R.id.bSignsignin, "Your player name was not found on the game server.");
        type(screen, "bob", "secret2");
        clickAndWaitFor(screen, R.id.bSignsignin, "Incorrect password. Please enter the correct password.");
        // With the server stopped, the last attempt gets no response and shows the connection
        // popup.
        GameServer.stop();
        type(screen, "bob", "secret1");
        clickAndWaitFor(screen, R.id.bSignsignin, "Unable to reach the server or no response. Please verify your data connection and try again.");
        // None of the refusals started another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInWithoutVirusShowsWelcomeThatOpensCreateVirus() throws Exception {
        post("newAccount.php", "username", "bob", "password", sha256("secret1"), "opt_in", "n", "email", "");
        Signin screen = open();
        type(screen, "bob", "secret1");
        // Ticking remember keeps the password hash stored after sign-in.
        screen.findViewById(R.id.cbSignremember).performClick();
        clickAndWaitFor(screen, R.id.bSignsignin, "You are now a player. Next, create the virus you will spread.");
        assertEquals(sha256("secret1"), hidden().getString("HASH_PASS", null));
        // A VIRUS_ID of 0 marks an account with no virus; the -1 default shows the value was
        // actually written.
        assertEquals(0, hidden().getInt("VIRUS_ID", -1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's work run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CreateVirus.class.getName(), started(screen));
    }

    @Test
    public void rememberedAccountSignsInByIdAndSwitchShowsTheFields() throws Exception {
        JSONObject ann = player("ann", 1, null, null);
        // Sets up a remembered account: REMEMBER with the user id, name and a hash.
        hidden().edit().putBoolean("REMEMBER", true).putInt("USER_ID", ann.getInt("user_id"))
                .putString("PLAYER_NAME", "ann").putString("HASH_PASS", "hash-ann").commit();
        Signin screen = open();
        assertEquals("ann", ((TextView) screen.findViewById(R.id.tvSignplayername)).getText().toString());
        // For a remembered account the name shows as a label and the password field is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.etSignpassword).getVisibility());
        screen.findViewById(R.id.bSignsignin).performClick();
        waitFor("MainMenu", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainMenu.class.getName(), started(screen));
        // The sign-in posts the stored user id.
        assertEquals(String.valueOf(ann.getInt("user_id")), server.lastPost("signIn.php").get("user_id"));
        assertEquals("ann-virus", hidden().getString("VIRUS_NAME", null));

        Signin again = open();
        // Switching account brings back both edit fields with the name empty, hides the label and
        // removes PLAYER_NAME.
        again.findViewById(R.id.bSignswitch).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.etSignplayername).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.etSignpassword).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tvSignplayername).getVisibility());
        assertEquals("", ((EditText) again.findViewById(R.id.etSignplayername)).getText().toString());
        assertNull(hidden().getString("PLAYER_NAME", null));
    }

    @Test
    public void resetPasswordAnswers() throws Exception {
        player("ann", 1, null, null);
        // Bob's account has an empty email, which produces the no-email answer below. Ann's
        // account, from player(), gets the email-sent answer.
        post("newAccount.php", "username", "bob", "password", "x", "opt_in", "n", "email", "");
        Signin screen = open();
        // With no name typed, the reset button asks for one.
        clickAndWaitFor(screen, R.id.bSignreset, "Please enter the player name associated with the account you want to reset");
        type(screen, "nobody", "");
        clickAndWaitFor(screen, R.id.bSignreset, "No player was found matching that username. Try again.");
        type(screen, "bob", "");
        clickAndWaitFor(screen, R.id.bSignreset, "Sorry, we found your user but there was no email associated with the account. You can try another password or create a new account.");
        type(screen, "ann", "");
        clickAndWaitFor(screen, R.id.bSignreset, "Instructions to reset your password have been sent to the email associated with your account.");
        // The successful reset posts the typed username to resetPassword.php.
        assertEquals("ann", server.lastPost("resetPassword.php").get("username"));
    }
}
