/*
 * Covers two settings paths under Robolectric. In the first, the units preference is turned on in
 * ShowSettings, reached from MainMenu's settings button, and VirusLab then shows its radius in
 * kilometres. In the second, the StartPoint sound icon starts, pauses and resumes background music
 * through the static Sound calls, swapping its icon and storing BG_MUSIC_ON in the default
 * preferences. The second test also holds back the music AsyncTask to show that two quick presses
 * still create just one MediaPlayer.
 */
package com.obrabex.android.patientzero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrabex.android.patientzero.general.Sound;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The settings screen changes what the screens read; the sound icon toggles the music. */
public class SettingsTest extends GameTestBase {

    @Test
    public void unitsSetInSettingsSwitchVirusLabToKm() throws Exception {
        signInAs(player("ann", 2, null, null).put("username", "ann"), 2);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.ibSettings).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowSettings.class.getName(), intent.getComponent().getClassName());

        ShowSettings settings = Robolectric.buildActivity(ShowSettings.class, intent).setup().get();
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        // The list is searched by preference key, so the test doesn't depend on where the units
        // item sits. Clicking that item flips the stored value.
        for (int i = 0; i < items.getCount(); i++) {
            if ("units".equals(((Preference) items.getItem(i)).getKey())) {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The default here is false, so passing shows the click stored true.
        assertTrue(prefs.getBoolean("units", false));

        ActivityController<VirusLab> lab = Robolectric.buildActivity(VirusLab.class).setup();
        String radius = ((TextView) lab.get().findViewById(R.id.tvVLinfoRadius)).getText().toString();
        String base = ((TextView) lab.get().findViewById(R.id.tvVLmodradbase)).getText().toString();
        // The lab is torn down before the assertions, so a failed match doesn't leave it running.
        lab.pause().stop().destroy();
        // Influenza's 5-mile radius times 1.609344 is 8.04672 km. The regex accepts any digits
        // after 8.04, so the exact rounding doesn't matter.
        assertTrue(radius, radius.matches("Radius: 8\\.04\\d* km"));
        assertTrue(base, base.matches("Base: 8\\.04\\d* km"));
    }

    @Test
    public void soundIconTogglesTheMusicAndItsIcon() {
        // Gives ShadowMediaPlayer media info for the theme's resource URI: a 1000 ms track with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.pz_theme),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Sound is used only through static calls, so the finally block stops the music even on
        // failure, keeping it from outlasting the test.
        try {
            StartPoint start = Robolectric.buildActivity(StartPoint.class).setup().get();
            ImageButton icon = start.findViewById(R.id.soundIcon);
            // Music starts off, so the icon shows the muted drawable.
            assertEquals(R.drawable.ic_action_volume_muted, shadowOf(icon.getDrawable()).getCreatedFromResId());

            icon.performClick();
            // Playback begins asynchronously after the press, hence the wait.
            waitFor("music", Sound::isPlaying);
            assertEquals(R.drawable.ic_action_volume_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertTrue(prefs.getBoolean("BG_MUSIC_ON", false));

            icon.performClick();
            // The second press pauses at once, with no wait, and clears BG_MUSIC_ON.
            assertFalse(Sound.isPlaying());
            assertEquals(R.drawable.ic_action_volume_muted, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertFalse(prefs.getBoolean("BG_MUSIC_ON", true));

            icon.performClick();
            assertTrue("a paused track resumes", Sound.isPlaying());

            // A full stop means the next press has to create a player again, which the listener
            // below counts.
            Sound.stopBackgroundMusic();
            List<MediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            List<Runnable> musicTask = new ArrayList<>();
            // The music task is queued instead of run, so both presses happen before any player
            // exists.
            ShadowPausedAsyncTask.overrideExecutor(musicTask::add);
            icon.performClick();
            icon.performClick();    // pressed again before the music task has made its player
            // Runs the queued work, then checks that the press sequence ended with music playing
            // from one player.
            musicTask.forEach(Runnable::run);
            waitFor("music", Sound::isPlaying);
            assertEquals("one player, the one pause and stop reach", 1, players.size());
        } finally {
            Sound.stopBackgroundMusic();
        }
    }
}
