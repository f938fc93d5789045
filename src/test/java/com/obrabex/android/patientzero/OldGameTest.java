/*
 * Drives the older game flow under Robolectric. oldPlayer() makes accounts through the older
 * server endpoints and storeOld() writes the phone's state; then Portal, Main or AccountManagement
 * is built and checked through started activities, dialogs, toasts, stored preferences and
 * server.lastPost(). Main repeats rounds in background loops that sleep in between, so tests call
 * wakeLoops() to get a round now and poll with waitFor, while slotsOf() reads a player's infection
 * slots from the server to see who caught what. Every Main built here is paused, stopped and
 * destroyed before its test ends.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import host.GameServer;

/** The older version, Portal → Main (tabs, loops, slot popups, menu) → AccountManagement. */
@Config(shadows = OldGameTest.TabHostWithIndicators.class)
public class OldGameTest extends GameTestBase {

    /**
     * Robolectric's TabHost keeps the specs but puts no indicator in the TabWidget (Main colours each
     * one's title) and starts no tab content (the real one fails in Robolectric's ActivityThread when
     * LocalActivityManager starts MapsActivityLive): this adds the title view a label indicator has.
     */
    @Implements(TabHost.class)
    public static class TabHostWithIndicators extends ShadowTabHost {
        /**
         * The TabHost behind this shadow, used to reach its context and its TabWidget.
         */
        @RealObject
        TabHost host;

        /**
         * Runs instead of TabHost.addTab while this shadow is configured for the class.
         */
        @Implementation
        protected void addTab(TabHost.TabSpec spec) {
            // super keeps Robolectric's own record of the spec, so code reading the specs back
            // still works.
            super.addTab(spec);
            TextView title = new TextView(host.getContext());
            // android.R.id.title is the id a label indicator's text view carries, so a lookup of a
            // tab's title by that id finds this view.
            title.setId(android.R.id.title);
            // The label is read through the spec's shadow, as TabHost.TabSpec itself exposes only
            // its tag.
            title.setText(((ShadowTabSpec) Shadow.extract(spec)).getIndicatorLabel());
            // Titles are added in the same order as the tabs.
            host.getTabWidget().addView(title);
        }
    }

    /** An old-family player with a virus on the server, located when lat is given. */
    private void oldPlayer(String name, String virus, String type, String lat, String lng) throws Exception {
        // The password sent is SHA-256 of "pw-" plus the name, so the sign-in test types "pw-bob"
        // as the plain password.
        post("createplayerv092.php", "username", name, "password", sha256("pw-" + name));
        post("addvirus.php", "username", name, "virusname", virus, "virustype", type);
        // A null lat leaves the player with no location on the server.
        if (lat != null) {
            post("locationupdate.php", "username", name, "lat", lat, "lng", lng);
        }
    }

    /** What an old player's phone holds: name, virus, type; VERSION only once the account is complete. */
    private void storeOld(String name, String virus, String type, boolean version, boolean remember) {
        // putString with null removes the key, so version false leaves no VERSION (an account not
        // yet completed) and a null type removes VIRUS_TYPE; welcomeshown is set true in every
        // case.
        hidden().edit().putString("PLAYER_NAME", name).putString("VIRUS_NAME", virus).putString("VIRUS_TYPE", type)
                .putString("VERSION", version ? "0.92" : null).putBoolean("REMEMBER", remember)
                .putBoolean("welcomeshown", true).commit();
    }

    private Intent started(Portal portal) {
        // Polls with peek so the intent stays queued for the get below, which takes it.
        waitFor("Portal to start Main", () -> shadowOf(portal).peekNextStartedActivity() != null);
        return shadowOf(portal).getNextStartedActivity();
    }

    @Test
    public void rememberedOldPlayerReachesMainAsThemself() throws Exception {
        oldPlayer("ann", "annflu", "Influenza", null, null);
        storeOld("ann", "annflu", "Influenza", true, true);
        // REMEMBER is true and VERSION present, so Main is expected to start with no input and the
        // server to be told the player is active.
        Portal portal = Robolectric.buildActivity(Portal.class).setup().get();
        assertEquals(Main.class.getName(), started(portal).getComponent().getClassName());
        assertEquals("ann", server.lastPost("setplayeractive.php").get("username"));
    }

    @Test
    public void signInDialogRefusesAWrongPasswordThenSignsIn() throws Exception {
        oldPlayer("bob", "bobcold", "Common Cold", null, null);
        storeOld("bob", "bobcold", "Common Cold", true, false);
        Portal portal = Robolectric.buildActivity(Portal.class).setup().get();
        // REMEMBER is false, so Portal opens a sign-in dialog with the stored name filled in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.etdSigninpassword);
        assertEquals("bob", ((EditText) dialog.findViewById(R.id.etdSigninname)).getText().toString());

        password.setText("wrong");
        dialog.findViewById(R.id.bSignin).performClick();
        waitFor("the wrong password toast", () -> "ERROR: Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // A refused password must leave no hash stored.
        assertNull(hidden().getString("HASH_PASS", null));

        password.setText("pw-bob");
        dialog.findViewById(R.id.bSignin).performClick();
        assertEquals(Main.class.getName(), started(portal).getComponent().getClassName());
        assertEquals("bob", server.lastPost("setplayeractive.php").get("username"));
        // The stored hash is SHA-256 of the typed password, the same value oldPlayer sent when it
        // made the account.
        assertEquals(sha256("pw-bob"), hidden().getString("HASH_PASS", null));
    }

    @Test
    public void earlyAdopterCompletesTheAccountAndReachesMain() throws Exception {
        oldPlayer("cy", "cymeasles", "Measles", null, null);
        storeOld("cy", "cymeasles", "Measles", false, true);
        Portal portal = Robolectric.buildActivity(Portal.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no VERSION stored, Portal asks for the account to be completed instead of signing
        // in.
        assertEquals("Hello Early Adopter!", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etoldpasswordsubmit1)).setText("secret");
        ((EditText) dialog.findViewById(R.id.etoldpasswordsubmit2)).setText("other");
        ((EditText) dialog.findViewById(R.id.etoldemail)).setText("cy@mail.example");
        dialog.findViewById(R.id.bSubmitold).performClick();
        assertEquals("ERROR: Passwords do not match", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.etoldpasswordsubmit2)).setText("secret");
        // One click on the newsletter box; the post checked below carries n for newsletter.
        dialog.findViewById(R.id.cbNewsletter).performClick();
        dialog.findViewById(R.id.bSubmitold).performClick();
        assertEquals(Main.class.getName(), started(portal).getComponent().getClassName());
        // The account gets SHA-256 of the typed password, and completing it stores VERSION 0.92 on
        // the phone.
        assertEquals(sha256("secret"), server.lastPost("createplayerv092.php").get("password"));
        assertEquals("cy@mail.example", server.lastPost("createplayerv092.php").get("email"));
        assertEquals("n", server.lastPost("createplayerv092.php").get("newsletter"));
        assertEquals("cy", server.lastPost("setplayeractive.php").get("username"));
        assertEquals("0.92", hidden().getString("VERSION", null));
    }

    @Test
    public void signInRetriesWithoutFreezingTheScreen() throws Exception {
        storeOld("ann", "annflu", "Influenza", true, true);
        // With the server stopped, the first sign-in attempt fails and Portal retries.
        GameServer.stop();
        long start = System.currentTimeMillis();
        Portal portal = Robolectric.buildActivity(Portal.class).setup().get();
        waitFor("the retry notice", () -> "NETWORK ERROR: Retrying automatically".equals(ShadowToast.getTextOfLatestToast()));
        // The notice arriving under 3000 ms after Portal was built shows the main thread was not
        // held by the wait between attempts.
        assertTrue("the screen is not held while the retry waits", System.currentTimeMillis() - start < 3000);
        GameServer.start();
        // idleFor moves the main looper's clock 3 s ahead, running whatever was delayed up to
        // then, now that the server is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Main.class.getName(), started(portal).getComponent().getClassName());
    }

    @Test
    public void aVirusTheServerRefusesIsNotStored() throws Exception {
        // Only a name is stored, with no account behind it on the server, so Portal asks for a
        // virus.
        hidden().edit().putString("PLAYER_NAME", "ghost").commit(); // an account the server never made
        Portal portal = Robolectric.buildActivity(Portal.class).setup().get();
        // Submits the type dialog as it opens, then fills in the virus name dialog that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.bSubmitVirustype).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.etdvirusnamesubmit)).setText("ghostcold");
        name.findViewById(R.id.bSubmitVirus).performClick();
        waitFor("the refusal", () -> "NETWORK ERROR: Please try again or contact support@game-help.example for help!"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(name.isShowing());
        // The refusal keeps the dialog up, stores no virus name and starts no activity.
        assertNull(hidden().getString("VIRUS_NAME", null));
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    /** Main's loops sleep 20 s / 60 s between rounds; this wakes them for their next round at once. */
    private void wakeLoops() {
        // Every live thread's stack is searched for a frame in one of Main's nested classes whose
        // name ends in "loop".
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(Main.class.getName() + "$") && e.getClassName().endsWith("loop")) {
                    // The interrupt ends the sleep early; break so each thread is interrupted at
                    // most once.
                    t.interrupt();
                    break;
                }
            }
        }
    }

    /** The older server's slot row of a player (getinfections.php answers an array). */
    private String slotsOf(String name) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://game-api.example/getinfections.php").openConnection();
            c.setDoOutput(true);
            // The player name goes as a form-encoded body.
            c.getOutputStream().write(("username=" + name).getBytes("UTF-8"));
            // ISO-8859-1 maps each byte to one char, so the raw body can be searched for slot text
            // whatever bytes it holds.
            return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
        } catch (Exception e) {
            // Wrapped unchecked so callers, including the waitFor conditions, need not handle I/O
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    private String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void mainReportsTheLocationShowsTotalsAndClosestPlayerAndInfects() throws Exception {
        // pz carries far's flu in slot 1 and far carries pz's cold; only near has a location,
        // 51.5435, which is 0.0435° of latitude north of the fix sent below, about 3 miles.
        oldPlayer("pz", "pzcold", "Common Cold", null, null);
        oldPlayer("far", "farflu", "Influenza", null, null);
        oldPlayer("near", "nearflu", "Influenza", "51.5435", "-0.1");
        post("infect.php", "username", "pz", "infectionname", "farflu", "infectionslot", "infectionname1");
        post("infect.php", "username", "far", "infectionname", "pzcold", "infectionslot", "infectionname1");
        storeOld("pz", "pzcold", "Common Cold", true, true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The first round copies the carried virus into SLOT1 and shows 1 in the total.
        waitFor("the first round", () -> "farflu".equals(hidden().getString("SLOT1", null)) && "1".equals(text(main, R.id.tvYourtotal)));
        assertEquals("1", text(main, R.id.tvYourtotaloverall));

        // ivSlot1 shows the player's own virus, ivSlot2 the one held in SLOT1, and ivSlot3 an
        // empty slot.
        main.findViewById(R.id.ivSlot1).performClick();
        assertEquals("This is your own virus. It can infect players 10 miles away and live in a host for 24 hours.", dialogMessage());
        main.findViewById(R.id.ivSlot2).performClick();
        assertEquals("You are infected by farflu which is a type of Influenza.", dialogMessage());
        main.findViewById(R.id.ivSlot3).performClick();
        assertEquals("You can be a carrier of up to five additional viruses besides your own.", dialogMessage());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        // Delivered to Main's location listener as a network fix; the wait below sees it stored
        // and posted.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("the location update", () -> "51.5".equals(hidden().getString("CURRENTLAT", null)));
        assertEquals("pz", server.lastPost("locationupdate.php").get("username"));

        // Wakes the loops so the next round runs with the new location instead of after its sleep.
        wakeLoops();
        // A later round fills this label, so it is waited on before its full text is compared.
        waitFor("the closest player", () -> text(main, R.id.tvClosestplayer).startsWith("The closest player"));
        assertEquals("The closest player, near, is 3 miles away and using influenza.", text(main, R.id.tvClosestplayer));
        // near is within the cold's 10 miles, so it catches pz's own virus in slot 1 and the
        // carried flu in slot 2, in that order in the server's row.
        waitFor("near to catch pz's virus and the one pz carries", () -> slotsOf("near").contains(
                "\"infectionname1\":\"pzcold\",\"infectionname2\":\"farflu\""));
        controller.pause().stop().destroy();
    }

    @Test
    public void mainWithoutAVirusTypeWarnsInsteadOfClosing() throws Exception {
        oldPlayer("pz", "pzcold", "Common Cold", null, null);
        // A null type removes VIRUS_TYPE, so Main starts with a name and a virus but no type.
        storeOld("pz", "pzcold", null, true, true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // The warning is already showing once setup returns, with no wait.
        assertEquals("No virus type selection detected. Try going to menu >> your account and verifying your virus type selection choice.",
                dialogMessage());
        controller.pause().stop().destroy();
    }

    @Test
    public void aCarriedVirusTakesTheSlotOwnVirusCannotReachAndSlotsSurviveAFailedRequest() throws Exception {
        oldPlayer("pz", "pzmeasles", "Measles", null, null);            // reaches 2 miles
        oldPlayer("far", "farflu", "Influenza", null, null);            // reaches 5 miles
        oldPlayer("near", "nearcold", "Common Cold", "51.5435", "-0.1"); // 3 miles from pz
        post("infect.php", "username", "pz", "infectionname", "farflu", "infectionslot", "infectionname1");
        storeOld("pz", "pzmeasles", "Measles", true, true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Waits for SLOT1 so the carried flu is known before the location is sent.
        waitFor("the first round", () -> "farflu".equals(hidden().getString("SLOT1", null)));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("the location update", () -> "51.5".equals(hidden().getString("CURRENTLAT", null)));

        wakeLoops();
        // Measles reaches 2 miles and near is 3 away, so only the carried flu, reaching 5, gets
        // through, and it lands in near's first slot.
        waitFor("near to catch the carried virus in its first slot", () -> slotsOf("near").contains("\"infectionname1\":\"farflu\""));
        assertFalse(slotsOf("near").contains("pzmeasles"));

        // The next round runs with the server gone, and its failed post is logged under the
        // infection tag.
        GameServer.stop();
        wakeLoops();
        waitFor("a round with the server gone", () -> ShadowLog.getLogsForTag("infection").stream()
                .anyMatch(l -> l.msg.startsWith("error during HTTP Post ")));
        // Runs any main-thread work the failed round posted before SLOT1 is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("farflu", hidden().getString("SLOT1", null));
        controller.pause().stop().destroy();
    }

    /** Gives AccountManagement's name dialog a new name; returns the toast that answers it. */
    private String rename(AccountManagement am, String newName) {
        // Reset first, so the wait below sees only the toast this rename brings.
        ShadowToast.reset();
        am.findViewById(R.id.bChangeplayername).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(newName);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the answer to " + newName, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void mainMenuShowsDbStatsAndOpensAccountManagement() throws Exception {
        oldPlayer("dee", "deecold", "Common Cold", "40.0", "-75.0");
        oldPlayer("eve", "evemeasles", "Measles", null, null);
        post("infect.php", "username", "eve", "infectionname", "deecold", "infectionslot", "infectionname2");
        storeOld("dee", "deecold", "Common Cold", true, true);
        // With the wakelock preference on, Main holds a wake lock while resumed; pausing releases
        // it and resuming takes it again.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wakelock", true).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(awake.isHeld());
        controller.pause();
        assertFalse("the screen may sleep once Main is left", awake.isHeld());
        controller.resume();
        assertTrue(awake.isHeld());
        // RoboMenu is an in-memory menu; filling it through onCreateOptionsMenu makes its items
        // findable by id.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);

        main.onOptionsItemSelected(menu.findItem(R.id.menuDbstats));
        waitFor("the database statistics", () -> dialogMessage().startsWith("Total Players"));
        // Two players exist, only the first has a location, and the one infection is the second
        // player carrying the first's cold in slot 2.
        assertEquals("Total Players: 2\nTotal playing now: 1\nTotal active infections: 1", dialogMessage());

        main.onOptionsItemSelected(menu.findItem(R.id.menuAccount));
        // The intent is kept and handed to AccountManagement below, as the system would pass it.
        Intent account = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagement.class.getName(), account.getComponent().getClassName());
        controller.pause().stop().destroy();

        AccountManagement am = Robolectric.buildActivity(AccountManagement.class, account).setup().get();
        TextView name = am.findViewById(R.id.tvPlayernameAM);
        assertEquals("dee", name.getText().toString());
        // The other existing player's name is refused; a free name is accepted, then shown, stored
        // and posted with the old name.
        assertEquals("That player name is already in use", rename(am, "eve"));
        assertEquals("Name change succeded", rename(am, "dora"));
        waitFor("the new name", () -> "dora".equals(name.getText().toString()));
        assertEquals("dora", hidden().getString("PLAYER_NAME", null));
        assertEquals("dee", server.lastPost("updateplayer.php").get("oldusername"));

        am.findViewById(R.id.bMutatevirus).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.rbMeasles).performClick();
        // Submits Measles from the type dialog.
        types.findViewById(R.id.bSubmitVirustype).performClick();
        waitFor("the mutation", () -> "Measles".equals(hidden().getString("VIRUS_TYPE", null)));
        assertEquals("Measles", ((TextView) am.findViewById(R.id.tvVirustypeAM)).getText().toString());
        // The type change is posted under the new name, so the rename holds for later requests.
        assertEquals("dora", server.lastPost("updatetype.php").get("username"));
        assertEquals("Mutation succeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountChangesTheServerRefusesAreNotSaved() {
        // Stored on the phone but never made on the server, so both changes below are refused.
        storeOld("ghost", "ghostcold", "Common Cold", true, true); // not on the server
        AccountManagement am = Robolectric.buildActivity(AccountManagement.class).setup().get();
        assertEquals("Network Error while changing your player name. Please try again.", rename(am, "gus"));
        // The refused rename leaves the name unchanged on screen and in storage.
        assertEquals("ghost", ((TextView) am.findViewById(R.id.tvPlayernameAM)).getText().toString());
        assertEquals("ghost", hidden().getString("PLAYER_NAME", null));

        // Reset so the wait below waits for the mutation's own toast.
        ShadowToast.reset();
        am.findViewById(R.id.bMutatevirus).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.rbMeasles).performClick();
        types.findViewById(R.id.bSubmitVirustype).performClick();
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network Error while mutating your virus. Please try again.", ShadowToast.getTextOfLatestToast());
        // VIRUS_TYPE keeps its stored value after the refusal.
        assertEquals("Common Cold", hidden().getString("VIRUS_TYPE", null));
    }
}
