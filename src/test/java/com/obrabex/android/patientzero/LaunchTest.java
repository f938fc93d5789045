/*
 * Checks, under Robolectric, that Splash shows its version label and then moves on to StartPoint,
 * after a wait or at once when the showsplash preference is off. It also checks that StartPoint
 * picks its next screen from what the hidden() preferences hold about the player. Each test builds
 * fresh activities, so the preferences written just before decide what they do.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash shows the version, then StartPoint; StartPoint routes the player. */
public class LaunchTest extends GameTestBase {

    @Test
    public void splashShowsVersionThenStartPointAfterTheWait() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("VERSION: 1.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        // Right after setup nothing has been started yet, so the move on to StartPoint is delayed
        // rather than immediate.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // peek leaves the intent queued, so the get on the next line can still take it.
        waitFor("StartPoint", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(StartPoint.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.0", hidden().getString("APPVERSION", null));
    }

    @Test
    public void splashGoesOnAtOnceWithShowsplashOff() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("showsplash", false).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(StartPoint.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A new StartPoint on each call, so each call sees the preferences as they stand at that
     * moment; null means it started nothing.
     */
    private Intent routed() {
        StartPoint start = Robolectric.buildActivity(StartPoint.class).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void startPointRoutesEachKindOfPlayer() {
        assertNull("a new player gets the buttons", routed());

        hidden().edit().putString("PLAYER_NAME", "ann").putString("OLD_PLAYER", "no").commit();
        assertEquals(Signin.class.getName(), routed().getComponent().getClassName());

        hidden().edit().putString("VIRUS_NAME", "flu").remove("OLD_PLAYER").commit();
        assertEquals(Portal.class.getName(), routed().getComponent().getClassName());
    }

    @Test
    public void startPointButtonsOpenCreateAccountAndSignin() {
        StartPoint start = Robolectric.buildActivity(StartPoint.class).setup().get();
        start.findViewById(R.id.bCreatenew).performClick();
        assertEquals(CreateAccount.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumed the first click's intent, so this assertion sees only
        // the second click's.
        start.findViewById(R.id.bExisting).performClick();
        assertEquals(Signin.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
