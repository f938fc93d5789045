/*
 * Keeps the sound button's icon in step with playback and toggles the music on each click, saving
 * the choice as BG_MUSIC_ON in the default shared preferences. The constructor sets the starting
 * icon. registerSoundButton must come after construction and needs the button to exist, because it
 * uses soundButton without a null check.
 */
package com.obrabex.android.patientzero.general;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.obrabex.android.patientzero.R;

public class SoundController {
    int sound_icon = R.drawable.ic_action_volume_on;
    int muted_icon = R.drawable.ic_action_volume_muted;
    ImageButton soundButton;
    Activity activity;

    public SoundController(Activity contextActivity) {
        activity = contextActivity;

        soundButton = (ImageButton)activity.findViewById(R.id.soundIcon);

        // A layout without a soundIcon view yields null, and the icon is then left alone.
        if(soundButton != null) {
            // if sound is on...
            if(Sound.isPlaying()) {
                soundButton.setImageResource(sound_icon);
            } else {
                soundButton.setImageResource(muted_icon);
            }
        }
    }

    public void registerSoundButton() {
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                
                if(Sound.isPlaying()) {
                    // Pausing rather than stopping keeps the player, so the next click resumes it
                    // instead of rebuilding it.
                    Sound.pauseBackgroundMusic();
                    soundButton.setImageResource(muted_icon);
                    prefsEditor.putBoolean("BG_MUSIC_ON", false);
                } else {
                    Sound.startBackgroundMusic(activity);
                    soundButton.setImageResource(sound_icon);
                    prefsEditor.putBoolean("BG_MUSIC_ON", true);
                }
                
                // apply writes the preference asynchronously, so the click handler does not wait
                // on storage.
                prefsEditor.apply();
            }
        });
    }
}
