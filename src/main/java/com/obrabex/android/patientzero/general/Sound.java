/*
 * Plays a looping theme track through static state shared by every caller: the backgroundSound
 * task and BackgroundSound's static player. The first start creates the task, which builds and
 * starts the player in doInBackground, and later starts resume the existing player. stop releases
 * the player and drops the task, so the next start creates both again.
 */
package com.obrabex.android.patientzero.general;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.obrabex.android.patientzero.R;

public class Sound {
    private static BackgroundSound backgroundSound;

    public static void startBackgroundMusic(Activity activity) {
        if(backgroundSound == null) {
            backgroundSound = new BackgroundSound(activity);
            backgroundSound.execute();
        } else {
            // An AsyncTask can be executed only once, so every start after the first goes through
            // resume instead.
            backgroundSound.resume();
        }
    }

    public static void pauseBackgroundMusic() {
        if(backgroundSound != null) {
            backgroundSound.pause();
        }
    }

    public static void stopBackgroundMusic() {
        if(backgroundSound != null) {
            backgroundSound.stop();
            // Clearing the task means the next startBackgroundMusic builds and executes a fresh
            // one.
            backgroundSound = null;
        }
    }

    public static boolean isPlaying() {
        return (backgroundSound != null && backgroundSound.isPlaying());
    }

    static class BackgroundSound extends AsyncTask<Void, Void, Void> {
        Activity activity;
        static MediaPlayer player;

        public BackgroundSound(Activity contextActivity) {
            attach(contextActivity);
        }

        void attach(Activity activity) {
            this.activity = activity;
        }

        void detach() {
            this.activity = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The attached activity serves as the Context for loading the raw resource, so it must
            // not be detached before this runs.
            player = MediaPlayer.create(activity, R.raw.pz_theme);
            player.setLooping(true);
            player.setVolume(100,100);
            player.start();
            return null;
        }

        public static boolean isPlaying() {
            return player != null && player.isPlaying();
        }

        public static void pause() {
            if(player != null) {
                Log.d("BackgroundSound", "Pausing music");
                player.pause();
            }
        }

        /**
         * If no player exists once this task has run, one is created synchronously on the calling
         * thread; while the task is still pending or running it creates the player itself. Nothing
         * happens while it is already playing.
         */
        public void resume() {
            if(player == null) {
                if(getStatus() == Status.FINISHED) {
                    Log.d("BackgroundSound", "Cannot resume. Creating new music");
                    // A finished AsyncTask cannot be executed again, so doInBackground is called
                    // directly as a plain method.
                    doInBackground((Void) null);
                }
            } else if(!player.isPlaying()) {
                Log.d("BackgroundSound", "Resuming music");
                player.start();
            }
        }

        public static void stop() {
            if(player != null) {
                Log.d("BackgroundSound", "Stopping music and clearing object");
                player.stop();
                // release frees the player's resources, and nulling it makes isPlaying false and
                // lets resume or a new task rebuild the player.
                player.release();
                player = null;
            }
        }
    }
}
