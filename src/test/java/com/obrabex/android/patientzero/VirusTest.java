/*
 * Walks the virus flow under Robolectric. CreateVirus picks a type from a gallery, Step2 sets the
 * wind and humidity switches, and Step3 takes the name and finishes. throughSteps chains them,
 * building each next screen from the intent the previous one started. A new player's finish posts
 * newVirus.php and opens MainMenu. A player who already has a virus instead posts updateUser.php
 * and returns to VirusLab. VirusLab's background updater threads are found by stack frame and
 * woken, and its "UI updater has cancelled" logs are counted to check that pausing the lab ends
 * its loop.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Create a virus (CreateVirus, Step2, Step3); mutate it from VirusLab; VirusLab. */
public class VirusTest extends GameTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The activity a started last, asserting its class. */
    private static Intent started(Activity a, Class<?> expected) {
        // Reading the intent removes it from the queue, so each started intent can be fetched only
        // once.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** CreateVirus with gallery position picked (null leaves the preset type), then Step2 (wind and
     *  humidity switches flipped as asked), up to the Step3 it opens. */
    private Step3 throughSteps(Intent intent, Integer position, boolean flipWind, boolean flipHumidity) {
        CreateVirus create = Robolectric.buildActivity(CreateVirus.class, intent).setup().get();
        Gallery gallery = create.findViewById(R.id.gVirustypes);
        // The initial selection has to fill the type label before the test changes it.
        waitFor("gallery selection", () -> !text(create, R.id.tvGalleryinfotype).isEmpty());
        if (position != null) {
            gallery.setSelection(position);
            // Positions 0, 1 and 2 map to COMMON COLD, INFLUENZA and MEASLES. The wait needs both
            // the position and the label to match the new pick.
            waitFor("new gallery selection", () -> gallery.getSelectedItemPosition() == position
                    && text(create, R.id.tvGalleryinfotype).equals(position == 2 ? "MEASLES" : position == 1 ? "INFLUENZA" : "COMMON COLD"));
        }
        create.findViewById(R.id.ibVLCcontinue1).performClick();
        Step2 step2 = Robolectric.buildActivity(Step2.class, started(create, Step2.class)).setup().get();
        // toggle() flips each switch away from whatever state Step2 set up.
        if (flipWind) ((Switch) step2.findViewById(R.id.switchWind)).toggle();
        if (flipHumidity) ((Switch) step2.findViewById(R.id.switchHumidity)).toggle();
        step2.findViewById(R.id.ibVLCcontinue2).performClick();
        return Robolectric.buildActivity(Step3.class, started(step2, Step3.class)).setup().get();
    }

    /** Interrupts the 15 s sleep of each running VirusLab updater loop, so it checks whether to go on; returns how many run. */
    private static int wakeUpdaters() {
        int loops = 0;
        // Scans every live thread for a VirusLab$UIupdater frame. Each match is interrupted once
        // and counted, and the break keeps a thread with several such frames from being counted
        // twice.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(VirusLab.class.getName() + "$UIupdater")) {
                    loops++;
                    t.interrupt();
                    break;
                }
            }
        }
        return loops;
    }

    /** How many VirusLab updater loops have ended during this test. */
    private static long updatersEnded() {
        // Counts the log line an updater writes under tag "viruslab" when it stops.
        return ShadowLog.getLogsForTag("viruslab").stream().filter(l -> l.msg.equals("UI updater has cancelled")).count();
    }

    private void finish(Step3 step3, String name) {
        ((EditText) step3.findViewById(R.id.etVLVirusname)).setText(name);
        step3.findViewById(R.id.ibVLCfinish).performClick();
    }

    /** A signed-in player with no virus yet, as newAccount leaves them. */
    private void newPlayer(String name) throws Exception {
        JSONObject account = post("newAccount.php", "username", name, "password", "hash-" + name,
                "opt_in", "n", "email", name + "@mail.example");
        // Only the sign-in fields are stored, with OLD_PLAYER "no"; no virus exists yet.
        hidden().edit().putInt("USER_ID", account.getInt("user_id")).putString("LOGIN_KEY", account.getString("login_key"))
                .putString("PLAYER_NAME", name).putString("OLD_PLAYER", "no").commit();
    }

    @Test
    public void newVirusPassesThroughStep2ToTheServerAndMainMenu() throws Exception {
        newPlayer("ann");
        // Position 1 picks influenza (type id 2). The wind switch is flipped and humidity is left
        // alone.
        Step3 step3 = throughSteps(new Intent(), 1, true, false);
        finish(step3, "Sniffles");
        waitFor("MainMenu", () -> shadowOf(step3).peekNextStartedActivity() != null);
        Intent menu = started(step3, MainMenu.class);
        // FLAG_ACTIVITY_CLEAR_TOP is checked as a bit, since other flags may be set too.
        assertTrue("the screens before MainMenu are cleared", (menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Map<String, String> sent = server.lastPost("newVirus.php");
        assertEquals("2", sent.get("virus_type_id"));
        assertEquals("direct", sent.get("wind_type"));
        assertEquals("tropical", sent.get("humidity_type"));
        assertEquals("Sniffles", sent.get("virus_name"));
        // A non-zero VIRUS_ID shows the server's new id was stored.
        assertNotEquals(0, hidden().getInt("VIRUS_ID", 0));
        assertEquals(2, hidden().getInt("VIRUS_TYPE_ID", 0));
        assertEquals("Influenza", hidden().getString("VIRUS_TYPE", null));
        // Influenza's values: a 5-mile radius and a 48-hour lifespan.
        assertEquals(5f, hidden().getFloat("CURRENT_RADIUS", 0), 0);
        assertEquals(48f, hidden().getFloat("CURRENT_LIFESPAN", 0), 0);
        assertEquals("direct", hidden().getString("VIRUS_WIND_TYPE", null));
        assertEquals("tropical", hidden().getString("VIRUS_HUMIDITY_TYPE", null));
    }

    @Test
    public void newVirusRefusesAnEmptyNameAndATakenName() throws Exception {
        player("bob", 1, null, null);
        newPlayer("ann");
        Step3 step3 = throughSteps(new Intent(), null, false, false);

        finish(step3, "  ");
        // The popup is read at once, with no wait, so the blank name is refused right away.
        assertEquals("Please enter a name for your virus", dialogMessage());

        // "bob-virus" is the name the earlier player() call gave bob's virus.
        finish(step3, "bob-virus");
        waitFor("taken popup", () -> dialogMessage().equals("Please choose a different virus name"));
        assertNull(shadowOf(step3).getNextStartedActivity());
        // Neither refusal started a screen or stored a virus id.
        assertEquals(0, hidden().getInt("VIRUS_ID", 0));
    }

    @Test
    public void mutateFromVirusLabMakesANewStrain() throws Exception {
        signInAs(player("ann", 2, null, null).put("username", "ann"), 2);
        int oldId = hidden().getInt("VIRUS_ID", 0);
        // Wakes updater loops left by earlier screens until none are running, then runs pending
        // main-looper work, so the counts below see only this lab's updater.
        waitFor("updaters of earlier screens to end", () -> wakeUpdaters() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<VirusLab> lab = Robolectric.buildActivity(VirusLab.class).setup();
        VirusLab viruslab = lab.get();
        assertEquals("Strain: ann-virus", text(viruslab, R.id.tvVLinfoStrain));
        assertEquals("Base Type: Influenza", text(viruslab, R.id.tvVLinfoType));
        assertEquals("Radius: 5.0 miles", text(viruslab, R.id.tvVLinfoRadius));
        assertEquals("Lifespan: 48.0 hours", text(viruslab, R.id.tvVLinfoLifespan));
        long ended = updatersEnded();
        lab.pause().resume();   // back within one 15 s sleep of the updater
        // Exactly one loop is running, the resumed screen's, and exactly one more has ended, the
        // one the pause cancelled.
        waitFor("the paused updater to end", () -> wakeUpdaters() == 1 && updatersEnded() == ended + 1);

        viruslab.findViewById(R.id.ibVLmutate).performClick();
        Intent mutate = started(viruslab, CreateVirus.class);
        lab.pause().stop().destroy();
        // For the mutation, position 2 picks measles and only the humidity switch is flipped.
        Step3 step3 = throughSteps(mutate, 2, false, true);
        // For a mutation, Step3 fills in the current virus name.
        assertEquals("ann-virus", text(step3, R.id.etVLVirusname));
        step3.findViewById(R.id.ibVLCfinish).performClick();
        waitFor("VirusLab", () -> shadowOf(step3).peekNextStartedActivity() != null);
        started(step3, VirusLab.class);

        Map<String, String> sent = server.lastPost("updateUser.php");
        assertEquals("3", sent.get("new_virus_type_id"));
        // The name was left as it was, so new_virus_name is sent empty while the type and humidity
        // change.
        assertEquals("", sent.get("new_virus_name"));
        assertEquals("arid", sent.get("humidity_type"));
        // The mutation gets a new virus id even though the name is unchanged.
        assertNotEquals(oldId, hidden().getInt("VIRUS_ID", 0));
        assertEquals(3, hidden().getInt("VIRUS_TYPE_ID", 0));
        assertEquals("Measles", hidden().getString("VIRUS_TYPE", null));
        // Measles' values: a 2-mile radius and a 72-hour lifespan.
        assertEquals(2f, hidden().getFloat("CURRENT_RADIUS", 0), 0);
        assertEquals(72f, hidden().getFloat("CURRENT_LIFESPAN", 0), 0);
        assertEquals("arid", hidden().getString("VIRUS_HUMIDITY_TYPE", null));
        assertEquals("ann-virus", hidden().getString("VIRUS_NAME", null));
    }

    @Test
    public void mutationWithNothingChangedATakenNameOrOnlyANewName() throws Exception {
        player("bob", 1, null, null);
        signInAs(player("ann", 2, null, null).put("username", "ann"), 2);
        Step3 step3 = throughSteps(new Intent(), null, false, false);

        // Finishing with nothing changed toasts and returns to VirusLab without posting
        // updateUser.php.
        step3.findViewById(R.id.ibVLCfinish).performClick();
        assertEquals("Nothing has changed", ShadowToast.getTextOfLatestToast());
        started(step3, VirusLab.class);
        assertFalse(server.calls().contains("updateUser.php"));

        finish(step3, "bob-virus");
        waitFor("taken popup", () -> dialogMessage().equals("Please choose a different virus name"));
        assertNull(shadowOf(step3).getNextStartedActivity());

        // Only the name changes here, so the update goes through and the stored type stays
        // influenza.
        finish(step3, "ann-flu");
        waitFor("VirusLab", () -> shadowOf(step3).peekNextStartedActivity() != null);
        started(step3, VirusLab.class);
        assertEquals("ann-flu", hidden().getString("VIRUS_NAME", null));
        assertEquals("an unchanged type stays", 2, hidden().getInt("VIRUS_TYPE_ID", 0));
        assertEquals("Influenza", hidden().getString("VIRUS_TYPE", null));
    }
}
