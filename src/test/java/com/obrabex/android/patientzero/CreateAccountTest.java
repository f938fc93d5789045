/*
 * Drives CreateAccount through its form and checks both the server's records and the app's
 * hiddenprefs. One test creates an account, waits for the welcome dialog, checks the stored login
 * and password hash, and follows the dialog's button to CreateVirus. Another submits each invalid
 * form in turn and checks that the server got no calls. A third registers the name first and
 * checks that the app refuses it and stores nothing.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** CreateAccount's form errors, the server's answers, then the welcome message → CreateVirus. */
public class CreateAccountTest extends GameTestBase {

    /**
     * Fills all four fields before clicking, so each call replaces everything the previous call
     * typed.
     */
    private void submit(CreateAccount screen, String name, String pass, String pass2, String email) {
        ((EditText) screen.findViewById(R.id.etPlayername)).setText(name);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(pass);
        ((EditText) screen.findViewById(R.id.etPassword2)).setText(pass2);
        ((EditText) screen.findViewById(R.id.etEmail)).setText(email);
        screen.findViewById(R.id.bSubmitnewaccount).performClick();
    }

    @Test
    public void newAccountIsStoredAndWelcomeOpensCreateVirus() throws Exception {
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        // The padded name is stored and signed in as "ann" below, so surrounding spaces are
        // trimmed.
        submit(screen, " ann ", "secret1", "secret1", "ann@mail.example");
        // The account request runs in the background, so the main looper is pumped until the
        // dialog appears.
        waitFor("the welcome message", () -> dialogMessage().startsWith("You are now a player"));

        // The server receives the SHA-256 hex of the password, not the typed text.
        assertEquals(sha256("secret1"), server.lastPost("newAccount.php").get("password"));
        assertEquals("Account creation was successful!", ShadowToast.getTextOfLatestToast());
        // Signing in directly gives the id the server assigned, which must match the stored
        // USER_ID.
        JSONObject account = post("signIn.php", "username", "ann", "password", sha256("secret1"), "request_info", "y");
        assertEquals(account.getInt("user_id"), hidden().getInt("USER_ID", 0));
        assertFalse(hidden().getString("LOGIN_KEY", "").isEmpty());
        assertEquals("ann", hidden().getString("PLAYER_NAME", null));
        assertEquals("no", hidden().getString("OLD_PLAYER", null));
        assertEquals("remembered", sha256("secret1"), hidden().getString("HASH_PASS", null));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler, which starts CreateVirus and finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CreateVirus.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachFormErrorIsShownAndNothingIsPosted() {
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        submit(screen, "", "secret1", "secret1", "ann@mail.example");
        // Each check reads the newest dialog, so every case must pass all earlier checks except
        // the one it tests.
        assertEquals("Please enter a player name and submit again", dialogMessage());
        submit(screen, "ann", "", "", "ann@mail.example");
        assertEquals("Please enter a password and submit again", dialogMessage());
        submit(screen, "ann", "secret1", "secret2", "ann@mail.example");
        assertEquals("The passwords you entered don't match. Please re-enter them.", dialogMessage());
        submit(screen, "ann", "secret1", "secret1", "ann.mail.example");
        assertEquals("Please enter a properly formatted email: example@example.com", dialogMessage());
        // An address with no dot after the "@" is refused just like one with no "@".
        submit(screen, "ann", "secret1", "secret1", "ann@mail");
        assertEquals("Please enter a properly formatted email: example@example.com", dialogMessage());
        submit(screen, "ann", "abc", "abc", "ann@mail.example");
        // This is checked with a valid email, so a three-character password alone triggers the
        // message.
        assertEquals("Please enter a password that's at least 4 characters long", dialogMessage());
        // No form error ever reaches the server.
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void takenNameIsRefusedAndNotStored() throws Exception {
        // Registers "ann" on the server first, so the app's request for the same name is refused.
        player("ann", 1, null, null);
        CreateAccount screen = Robolectric.buildActivity(CreateAccount.class).setup().get();
        submit(screen, "ann", "secret1", "secret1", "ann@mail.example");
        waitFor("the refusal", () -> dialogMessage().equals("Please choose a different player name"));
        // After the refusal, USER_ID is still the default 0 and PLAYER_NAME is unset.
        assertEquals(0, hidden().getInt("USER_ID", 0));
        assertEquals(null, hidden().getString("PLAYER_NAME", null));
    }
}
