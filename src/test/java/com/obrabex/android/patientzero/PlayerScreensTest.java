/*
 * Drives the player-facing screens under Robolectric against the server the base class provides,
 * whose received posts the tests read back. Each test seeds players with the base helpers, signs
 * one in through the hidden preferences and builds an activity. It then polls with waitFor until
 * the asynchronous reply has reached the views or the map. report and locatedAt set up server-side
 * infections and the stored device position that the map screens read. texts and markers flatten
 * views and map markers into single strings, so a whole screen is checked with one equality.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** YourHealth, Leaderboard, the leader's map, the infection map and the live map. */
public class PlayerScreensTest extends GameTestBase {

    /**
     * Posts one location update for p to updateAndInfect.php. It authenticates with the user_id
     * and login_key from the JSON that player() returned, so the server spreads p's virus from
     * that point.
     */
    private void report(JSONObject p, String lat, String lng) throws Exception {
        post("updateAndInfect.php", "user_id", p.getString("user_id"), "login_key", p.getString("login_key"), "lat", lat, "lng", lng);
    }

    /**
     * Stores the position the map screens read, as strings. commit() is synchronous, so the values
     * are already written when the next activity is built.
     */
    private void locatedAt(String lat, String lng) {
        hidden().edit().putString("CURRENTLAT", lat).putString("CURRENTLNG", lng).commit();
    }

    /** The texts of every TextView (and Button) inside view, space-separated. */
    private static String texts(View view) {
        // A TextView ends the recursion, and Buttons count too because they are subclasses. Each
        // text gets a trailing space, which is why every expected string below ends in a space.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        // Walks the children depth-first in child order. A view that is neither a TextView nor a
        // ViewGroup fails the loop condition at once and contributes an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** "title|snippet|lat,lng" of each marker, in the order added. */
    private static String markers(GoogleMap map) {
        StringBuilder all = new StringBuilder();
        for (Marker m : map.getMarkers()) {
            // Coordinates use Java's default double formatting, so -75.0 prints as "-75.0" and
            // 40.01 as "40.01", exactly as the expected strings spell them.
            all.append(m.getTitle()).append('|').append(m.getSnippet()).append('|')
                    .append(m.getPosition().latitude).append(',').append(m.getPosition().longitude).append('\n');
        }
        return all.toString();
    }

    private static String today() {
        // This pattern gives the full weekday name, the abbreviated month and the day without a
        // leading zero, the form the infection snippets use. Locale.US keeps the names English
        // whatever the JVM's locale is.
        return new SimpleDateFormat("EEEE, MMM d", Locale.US).format(new Date());
    }

    @Test
    public void aRefusedLoginKeySignsBackInOrOpensSignin() throws Exception {
        signInAs(player("ann", 1, "40.0", "-75.0"), 1);
        // Plants a key the server won't accept, while REMEMBER keeps the value signInAs gave it.
        hidden().edit().putString("LOGIN_KEY", "stale").commit();
        Robolectric.buildActivity(YourHealth.class).setup();
        // The wait ends once the stored key differs from the planted one, meaning a fresh key came
        // back from a silent sign-in.
        waitFor("the silent re-sign", () -> !hidden().getString("LOGIN_KEY", "stale").equals("stale"));
        // Appending "" turns the stored int into the string form the recorded post parameters
        // hold.
        assertEquals(hidden().getInt("USER_ID", 0) + "", server.lastPost("signIn.php").get("user_id"));

        // With REMEMBER false, the same refused key can't be renewed silently, so YourHealth is
        // expected to open Signin instead.
        hidden().edit().putString("LOGIN_KEY", "stale").putBoolean("REMEMBER", false).commit();
        Robolectric.buildActivity(YourHealth.class).setup();
        // peekNextStartedActivity leaves the intent queued, so the condition can read it twice in
        // one poll.
        waitFor("Signin", () -> shadowOf(app()).peekNextStartedActivity() != null
                && shadowOf(app()).peekNextStartedActivity().getComponent().getClassName().equals(Signin.class.getName()));
    }

    @Test
    public void yourHealthListsInfectionsCarriedOrGoodHealth() throws Exception {
        JSONObject ann = player("ann", 1, "40.0", "-75.0");
        signInAs(ann, 1);
        YourHealth healthy = Robolectric.buildActivity(YourHealth.class).setup().get();
        // Nobody is near ann yet, so the carrier list holds only the good-health line.
        waitFor("good health", () -> texts(healthy.findViewById(R.id.carrierStatusContent)).equals("You're in good health! "));

        player("bob", 1, "40.01", "-75.0");      // bob's cold and cat's measles infect ann
        player("cat", 3, "40.0", "-75.01");
        YourHealth ill = Robolectric.buildActivity(YourHealth.class).setup().get();
        // Each carried virus is listed as name, type, PZ and recovery hours: 24 for the cold (type
        // 1) and 72 for measles (type 3).
        waitFor("infections", () -> texts(ill.findViewById(R.id.carrierStatusContent)).equals(
                "bob-virus Type:  Common Cold PZ:  bob Recovery in:  24 hours "
                        + "cat-virus Type:  Measles PZ:  cat Recovery in:  72 hours "));

        ill.findViewById(R.id.ibLeaderboard).performClick();
        // getNextStartedActivity removes the intent from the queue as it returns it.
        assertEquals(Leaderboard.class.getName(), shadowOf(ill).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leaderboardRowsByTypeOpenTheLeadersMap() throws Exception {
        post("newAccount.php", "username", "eve", "password", "x", "opt_in", "n", "email", "");  // user ids now differ from virus ids
        JSONObject ann = player("ann", 1, "40.0", "-75.0");
        JSONObject bob = player("bob", 2, "40.01", "-75.0");   // bob's influenza (virus 2) infects ann
        player("cat", 1, "40.0", "-75.01");                    // cat's cold infects ann and bob
        signInAs(ann, 1);

        Leaderboard board = Robolectric.buildActivity(Leaderboard.class).setup().get();
        ViewGroup rows = board.findViewById(R.id.llLeadercontent);
        // Rows are grouped by virus type. The cold leads with 2 infections (ann and bob, both
        // caught cat's), and influenza has 1 (ann, from bob).
        waitFor("leaderboard", () -> texts(rows).equals("Common Cold Map 2 cat-virus Influenza Map 1 bob-virus "));
        ((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
        // The Map click, taken on child 3, the influenza row, stores the leader's user id, virus
        // id and virus name for the map. Virus id 2 differs from bob's user id because of eve's
        // extra account.
        assertEquals(bob.getInt("user_id"), hidden().getInt("LEADERUSERID", 0));
        assertEquals(2, hidden().getInt("LEADERVIRUSID", 0));
        assertEquals("bob-virus", hidden().getString("LEADERVIRUSNAME", null));
        Intent leaderMap = shadowOf(board).getNextStartedActivity();
        assertEquals(MapsActivityLeader.class.getName(), leaderMap.getComponent().getClassName());

        // The intent that Leaderboard started is handed to the builder, so the map gets the same
        // extras the app would pass.
        MapsActivityLeader map = Robolectric.buildActivity(MapsActivityLeader.class, leaderMap).setup().get();
        assertEquals("Showing active locations for: bob-virus", ((TextView) map.findViewById(R.id.tvLeadername)).getText().toString());
        // Sites arrive from an asynchronous fetch, so the test waits for the first marker before
        // comparing the whole list.
        waitFor("the leader's sites", () -> !map.maplive.getMarkers().isEmpty());
        // Bob's virus infected only ann, at her position, so exactly one site is shown, dated
        // today.
        assertEquals("Infection Site|User ann was infected here on " + today() + "|40.0,-75.0\n", markers(map.maplive));

        // Points the leader at ann, whose virus infected nobody, so the next map has no sites to
        // show.
        hidden().edit().putInt("LEADERUSERID", ann.getInt("user_id")).putString("LEADERVIRUSNAME", "ann-virus").commit();
        MapsActivityLeader none = Robolectric.buildActivity(MapsActivityLeader.class).setup().get();
        // With no sites the map toasts and finishes itself; isFinishing serves as the polled
        // condition.
        waitFor("no sites", none::isFinishing);
        assertEquals("No active infection sites for ann-virus to show.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infectionMapMarksWhereTheVirusSpreadAndYouAreHere() throws Exception {
        signInAs(player("cy", 2, null, null), 2);   // spread nowhere, no stored place
        MapsActivity empty = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // With no marker to wait for, the sign that the reply was handled is the "Parsing
        // Infections" log under tag "map".
        waitFor("the empty reply", () -> ShadowLog.getLogsForTag("map").stream().anyMatch(l -> l.msg.equals("Parsing Infections")));
        // An empty reply leaves the map blank but, unlike the leader's map, keeps the screen open.
        assertTrue(empty.maplive.getMarkers().isEmpty());
        assertFalse(empty.isFinishing());

        JSONObject ann = player("ann", 1, "40.0", "-75.0");
        player("bob", 3, "40.01", "-75.0");
        report(ann, "40.0", "-75.0");               // ann's cold infects bob where he is
        signInAs(ann, 1);
        locatedAt("40.0", "-75.0");

        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // One marker is bob's infection site at his own position, the other is the user's marker
        // at the stored CURRENTLAT/CURRENTLNG. Their order isn't fixed here, so each is checked
        // with contains.
        waitFor("two markers", () -> map.maplive.getMarkers().size() == 2);
        String all = markers(map.maplive);
        assertTrue(all, all.contains("Infection Site|User bob was infected here on " + today() + "|40.01,-75.0\n"));
        assertTrue(all, all.contains("You Are Here|At least I think so...|40.0,-75.0\n"));
    }

    @Test
    public void liveMapMarksNearbyPlayersTheClosestAndTheUserCircle() throws Exception {
        JSONObject ann = player("ann", 1, "40.0", "-75.0");
        player("bob", 3, "40.03", "-75.0");         // 2.07 miles away
        player("dave", 3, "40.2", "-75.0");         // 13.8 miles away, out of ann's 10-mile cold
        report(ann, "40.0", "-75.0");               // ann's cold infects bob only
        signInAs(ann, 1);
        locatedAt("40.0", "-75.0");

        MapsActivityLive live = Robolectric.buildActivity(MapsActivityLive.class).setup().get();
        // Opening the live map also starts PZService.
        assertEquals(PZService.class.getName(), shadowOf(live).getNextStartedService().getComponent().getClassName());
        TextView closest = live.findViewById(R.id.closestPlayerText);
        waitFor("closest player", () -> closest.getText().toString().startsWith("The closest"));
        // 2.07 miles is shown as "about 2". The virus named is bob's own type 3, Measles, not the
        // cold he caught from ann.
        assertEquals("The closest player, bob, is about 2 miles away with the virus Measles", closest.getText().toString());
        // Bob, inside ann's radius, is marked infected and dave, outside it, uninfected.
        assertEquals("Infected Player|Player name: bob|40.03,-75.0\nUninfected Player|Player name: dave|40.2,-75.0\n",
                markers(live.maplive));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the location poll finds CURRENTLAT
        // The user circle is centred on the stored position read by the poll.
        assertEquals(40.0, live.userCircle.getCenter().latitude, 0);
        assertEquals(-75.0, live.userCircle.getCenter().longitude, 0);
        assertEquals(16093.44, live.userCircle.getRadius(), 0.01);          // ann's 10 miles in metres
        // The camera zoom is expected to be 10 once the user's position is known.
        assertEquals(10, live.maplive.getCameraPosition().zoom, 0);

        // A hand-built nearby entry carrying the fields handleNearby reads: position, distance,
        // name, virus, type id and infection state.
        JSONObject bob = new JSONObject().put("lat", 40.03).put("lng", -75.0).put("distance", 2.07).put("username", "bob")
                .put("virus_name", "bob-virus").put("virus_type_id", "3").put("type", "infected");
        live.handleNearby(new JSONArray().put(bob).put(new JSONObject().put("username", "eve")));   // eve's entry lacks her place
        live.handleNearby(new JSONArray().put(bob));
        // After both calls only one bob marker remains. Dave's earlier marker is gone, and eve's
        // entry without a place added none.
        assertEquals("Infected Player|Player name: bob|40.03,-75.0\n", markers(live.maplive));
    }
}
