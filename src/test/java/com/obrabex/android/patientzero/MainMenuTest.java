/*
 * Runs MainMenu under Robolectric after player(), report() and signInAs() have set up accounts,
 * then checks its four stat labels, the request names in server.calls(), the alarm manager,
 * dialogs and the activities it starts. Stats are cached in the statsprefs preferences under a
 * timestamp in seconds, so a second menu within 60 s must add no call while an older timestamp
 * brings two more. drainTasks() lets a test wait for the menu's background tasks to finish before
 * it counts calls or checks labels.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** MainMenu's stats, their 60 s cache, the service alarm, the no-location dialog and the buttons. */
public class MainMenuTest extends GameTestBase {

    private void report(JSONObject p, String lat, String lng) throws Exception {
        // Sends a position for the player, identified by the user_id and login_key read from its
        // JSONObject.
        post("updateAndInfect.php", "user_id", p.getString("user_id"), "login_key", p.getString("login_key"), "lat", lat, "lng", lng);
    }

    private String stats(MainMenu menu) {
        // The order is total players, total infections, weekly reach and overall reach, so each
        // check compares one space-joined string.
        return text(menu, R.id.tvMMtotalplayersvalue) + " " + text(menu, R.id.tvMMtotalinfectionsvalue) + " "
                + text(menu, R.id.tvMMweeklyreachvalue) + " " + text(menu, R.id.tvMMoverallreachvalue);
    }

    private String text(MainMenu menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** Waits until every AsyncTask queued so far on the serial executor has run. */
    private void drainTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs one task at a time in the order queued, so this task runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("queued tasks", done::get);
    }

    @Test
    public void statsComeFromTheServerThenFromTheCacheFor60Seconds() throws Exception {
        JSONObject ann = player("ann", 1, "40.0", "-75.0");
        player("bob", 1, "40.01", "-75.0");                  // bob's cold infects ann
        player("cat", 3, "40.0", "-75.01");                  // cat's measles infects ann and bob
        report(ann, "40.0", "-75.0");                        // ann's cold infects bob and cat; bob's goes on to cat
        signInAs(ann, 1);

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // 3 active players, 6 active infections, ann's weekly and overall reach 2
        waitFor("stats", () -> stats(menu).equals("3 6 2 2"));
        // The menu's fetch shows up as the last two recorded calls, both getGameStats.php.
        assertEquals(Collections.nCopies(2, "getGameStats.php"), server.calls().subList(server.calls().size() - 2, server.calls().size()));

        int posts = server.calls().size();
        MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Drains before counting, so a cache miss would have made its calls by the time they are
        // compared.
        drainTasks();
        assertEquals("3 6 2 2", stats(again));
        assertEquals("no fetch within 60 s", posts, server.calls().size());

        SharedPreferences cache = app().getSharedPreferences("statsprefs", Context.MODE_MULTI_PROCESS);
        // The stored time is in seconds: now minus 61 is just past the 60 s limit, so the next
        // menu fetches again and adds two calls.
        cache.edit().putLong("LAST_MAINMENU_STATS", System.currentTimeMillis() / 1000 - 61).commit();
        Robolectric.buildActivity(MainMenu.class).setup();
        drainTasks();
        assertEquals(posts + 2, server.calls().size());
    }

    @Test
    public void serviceAlarmIsSetUnlessBackgroundServiceIsOff() throws Exception {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // With the preference off, building the menu and draining its tasks must leave no alarm
        // scheduled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("background service", false).commit();
        Robolectric.buildActivity(MainMenu.class).setup();
        drainTasks();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("background service", true).commit();
        Robolectric.buildActivity(MainMenu.class).setup();
        waitFor("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // 60 × 60000 ms = 3,600,000 ms, an hourly repeat.
        assertEquals(60 * 60000L, alarm.getIntervalMs());
        // shadowOf(alarm.operation) exposes the intent saved in the PendingIntent the alarm fires.
        assertEquals("com.obrabex.android.patientzero.PZSERVICE", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void noLocationProviderShowsTheDialogWhoseExitFinishes() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Robolectric.buildActivity(MainMenu.class).setup();
        // With the providers left as they are, no no-location message is shown.
        assertEquals("", dialogMessage());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertTrue(dialogMessage().startsWith("No location service was detected!"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void eachButtonOpensItsScreenAndQuitFinishes() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        int[] buttons = {R.id.ibHealth, R.id.ibViruslab, R.id.ibLiveview, R.id.ibInfectionmap, R.id.ibSettings};
        Class<?>[] screens = {YourHealth.class, VirusLab.class, MapsActivityLive.class, MapsActivity.class, ShowSettings.class};
        // buttons and screens pair by index; each getNextStartedActivity takes only that click's
        // intent, so a wrong screen fails at its own index.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        menu.findViewById(R.id.ibQuit).performClick();
        assertTrue(menu.isFinishing());
    }
}
