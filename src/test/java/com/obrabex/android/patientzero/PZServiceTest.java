/*
 * Runs PZService under Robolectric with a bound CbService and simulated GPS fixes, then checks
 * what a run leaves: stored coordinates, the position post, notifications, CbService settings and
 * measurement count, alarms, the wake lock, and whether the service stopped itself.
 * bindPressureNet() clears CbService's static fields and routes bindService for CbService to one
 * instance before each test. runCbStarts() then hands that instance the CbService starts queued on
 * the application. Most tests sign in a player, start the service, feed fixes through fix() and
 * poll with waitFor until the run ends.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obrabex.android.patientzero.general.Notifications;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import ca.cumulonimbus.pressurenetsdk.CbService;

/** PZService reports a location fix, infects, notifies; PressureNet; the alarm; boot. */
public class PZServiceTest extends GameTestBase {
    /**
     * Created in bindPressureNet before each test; every CbService start runCbStarts finds is
     * given to it.
     */
    private CbService cb;

    @Before
    public void bindPressureNet() {
        // Static, so cleared here so each test sees only its own settings and count.
        CbService.lastSettings = null;
        CbService.measurementsRequested = 0;
        cb = Robolectric.buildService(CbService.class).create().get();
        // bindService for this component now connects to cb's binder, as the system would connect
        // to a running CbService.
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CbService.class), cb.onBind(null));
        // HASGPS is set true for every test.
        hidden().edit().putBoolean("HASGPS", true).commit();
    }

    private PZService start() {
        // create, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(PZService.class).create().startCommand(0, 1).get();
    }

    private void fix(double lat, double lng) {
        fix(lat, lng, 0);
    }

    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Stamped with the current elapsed time, so the fix is zero seconds old when it arrives.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main looper so the listener has the fix before fix() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the starts of CbService to it, as the system would; returns how many there were. */
    private int runCbStarts() {
        // Runs pending main-thread work first so the starts it makes are queued before draining.
        shadowOf(Looper.getMainLooper()).idle();
        int starts = 0;
        Intent intent;
        // getNextStartedService takes each start off the queue; starts of other services are
        // dropped, and CbService ones get start ids 1, 2 and so on.
        while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
            if (CbService.class.getName().equals(intent.getComponent().getClassName())) {
                cb.onStartCommand(intent, 0, ++starts);
            }
        }
        return starts;
    }

    private String note(int id) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Formats "title: text", for example "New Infections: You infected bob"; null when no
        // notification has that id.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void locationFixIsPostedInfectsNotifiesSharesAndStops() throws Exception {
        JSONObject me = player("me", 3, null, null); // measles: 2 miles
        player("bob", 1, "40.01", "-75.0");  // 0.7 miles away
        player("carl", 1, "40.06", "-75.0"); // 4.1 miles away: only far's cold reaches
        player("far", 1, null, null);
        // far signs in to get its user_id, login key and current virus id, then infects me with
        // that virus as a primary infection.
        JSONObject far = post("signIn.php", "username", "far", "password", "hash-far", "request_info", "y");
        post("infectUser.php", "user_id", far.getString("user_id"), "login_key", far.getString("login_key"),
                "to_infect", me.getString("user_id"), "primary_infection", "y", "virus_id", far.getString("current_virus_id"));
        signInAs(me, 3);

        PZService service = start();
        fix(40.0, -75.0);
        waitFor("the run to end", () -> shadowOf(service).isStoppedBySelf());

        assertEquals("40.0", hidden().getString("CURRENTLAT", null));
        assertEquals("-75.0", hidden().getString("CURRENTLNG", null));
        assertEquals("40.0", server.lastPost("updateAndInfect.php").get("lat"));
        // Measles reaches 2 miles, so me infects only bob at 0.7; far's cold, which me now
        // carries, reaches both bob and carl at 4.1.
        assertEquals("New Infections: You infected bob", note(Notifications.NOTIFY_ID_INFECTED));
        assertEquals("Your Infections Spread: Viruses you carry spread to bob, carl", note(Notifications.NOTIFY_ID_SPREAD));
        runCbStarts();
        // CbService receives its settings only once runCbStarts hands it the queued start.
        assertEquals("Us, Researchers and Forecasters", CbService.lastSettings.getShareLevel());
        assertEquals(1, CbService.measurementsRequested);

        // A second start within 45 s does nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds have passed on the looper clock, inside the 45 s window.
        PZService again = start();
        assertTrue(shadowOf(again).isStoppedBySelf());
        // The second start asked nothing of CbService.
        assertEquals(0, runCbStarts());
    }

    @Test
    public void aRoughFixAndASecondStartLeaveTheRunGoing() throws Exception {
        signInAs(player("me", 1, null, null), 1);
        ServiceController<PZService> controller = Robolectric.buildService(PZService.class).create().startCommand(0, 1);
        PZService service = controller.get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // Kept before the fix so the test can tell when this particular wait ends, even after a
        // new one replaces it.
        AsyncTask<?, ?, ?> firstWait = service.locationwaittask;
        fix(40.01, -75.0, 200);     // worse than 90 m: the wait starts again
        waitFor("the first wait to end", () -> firstWait.getStatus() == AsyncTask.Status.FINISHED);
        // The service is still running after the rough fix.
        assertFalse(shadowOf(service).isStoppedBySelf());

        Thread.sleep(1100);         // the alarm's next start, a second or more into this run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // fixes come 1 s apart at least
        // A second start, id 2, while a run is under way does not stop it.
        controller.startCommand(0, 2);
        assertFalse(shadowOf(service).isStoppedBySelf());

        fix(40.0, -75.0);
        waitFor("the run to end", () -> shadowOf(service).isStoppedBySelf());
        assertEquals("40.0", server.lastPost("updateAndInfect.php").get("lat"));
        // The wake lock is released when the run ends.
        assertFalse(lock.isHeld());
        controller.destroy();
    }

    @Test
    public void jumpOfOverADegreeIsRefusedAndNobodyGetsNoPressureNet() throws Exception {
        signInAs(player("me", 1, null, null), 1);
        // OLDLAT 38.5 from 300000 ms (five minutes) ago; the fix at 40.0 is 1.5° away, over the
        // one-degree limit.
        hidden().edit().putFloat("OLDLAT", 38.5f).putFloat("OLDLNG", -75.0f)
                .putLong("OLDLOCTIME", System.currentTimeMillis() - 300000).commit();
        // With Nobody as the research preference, CbService is neither started nor sent settings.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("research preferences", "Nobody").commit();

        ServiceController<PZService> controller = Robolectric.buildService(PZService.class).create().startCommand(0, 1);
        fix(40.0, -75.0);
        assertEquals("Unusual Movement Detected: Your location was not updated due to unusual movement speed", note(1100));
        assertNull(hidden().getString("CURRENTLAT", null));
        assertEquals(0, runCbStarts());
        assertNull(CbService.lastSettings);
        controller.destroy(); // ends the wait for a location
        // The refused fix led to no position post.
        assertFalse(server.calls().contains("updateAndInfect.php"));
    }

    @Test
    public void backgroundServiceOffCancelsTheAlarmAndStops() {
        AlarmManager alarm = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // An hourly alarm for the PZSERVICE action is in place before the service runs.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 3600000, PendingIntent.getService(app(), 42,
                new Intent("com.obrabex.android.patientzero.PZSERVICE"), PendingIntent.FLAG_UPDATE_CURRENT));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("background service", false).commit();

        ServiceController<PZService> controller = Robolectric.buildService(PZService.class).create().startCommand(0, 1);
        // With the preference off, the run cancels that alarm and then stops itself.
        waitFor("the alarm to be cancelled", () -> alarms().getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy(); // ends the wait for a location
    }

    @Test
    public void bootStartsOnBootServiceWhichSetsTheAlarmAndStops() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast; the start of OnBootService it leads to is queued on the
        // application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) app()).getNextStartedService();
        assertEquals(OnBootService.class.getName(), started.getComponent().getClassName());

        OnBootService boot = Robolectric.buildService(OnBootService.class, started).create().startCommand(0, 1).get();
        waitFor("the PZSERVICE alarm", () -> alarms().peekNextScheduledAlarm() != null);
        // 3,600,000 ms, an hourly repeat.
        assertEquals(3600000, alarms().peekNextScheduledAlarm().getIntervalMs());
        // Besides setting the alarm, OnBootService also starts the PZSERVICE action once straight
        // away.
        waitFor("the first start of PZSERVICE", () -> shadowOf((Application) app()).getAllStartedServices().stream()
                .anyMatch(i -> "com.obrabex.android.patientzero.PZSERVICE".equals(i.getAction())));
        assertTrue(shadowOf(boot).isStoppedBySelf());
    }
}
