package com.allalin.singleissuelibrary.UIBase;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.model.Sound;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one shared player and the sound it belongs to. Both are static, so starting a different
 * sound replaces whatever was loaded before.
 */
public class UISound {

    public static MediaPlayer audiostream;
    public static Sound mSound;

    // UISOUND CREATION
    // ====================================================================================================================================================

    /**
     * Creates the sound - which is indeed just a mediaplayer, so listeneres and other stuff is needed to be handled.
     *
     * @param activity activity
     * @param s         sound
     * @param delay     delay in seconds before the sound starts
     */
    public static void createAudio(final TwixlReaderAndroidActivity activity, Sound s, final int delay) {
        TMLog.ed(UISound.class, "createAudio");

        activity.stopMovieBecauseSoundStarted(0);

        // Calling again with the id of the current sound acts as a play/pause toggle instead of
        // reloading.
        if (mSound != null && s.getId() == mSound.getId()) {
            if (audiostream != null) {
                if (audiostream.isPlaying()) {
                    // Pause the sound, the sound is playing but the user wants to stop the sound.
                    audiostream.pause();
                    UIBackgroundMusic.otherAudioStopped();
                } else {
                    // same sound, not playing: resume it
                    UIBackgroundMusic.otherAudioStarted();
                    if (delay > 0) {
                        // The delay is given in seconds and Timer takes milliseconds, e.g. a delay
                        // of 3 schedules the start after 3000 ms on the timer's own thread. It
                        // starts this player only while it still holds this sound.
                        final MediaPlayer player = audiostream;
                        final Sound sound = mSound;
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (audiostream == player && mSound == sound) {
                                    player.start();
                                }
                            }
                        }, delay * 1000);
                    } else {
                        audiostream.start();
                    }
                }
            }
        } else {
            mSound = s;
            // Only a playing stream is discarded. A paused one is kept and reset below so it can
            // be reused.
            if (audiostream != null && audiostream.isPlaying()) {
                audiostream.stop();
                audiostream.release();
                audiostream = null;
            }

            if (audiostream == null) {
                audiostream = new MediaPlayer();
            } else {
                audiostream.reset();
            }

            try {
                loadSoundFromStorage(activity, s);
                audiostream.prepare();

                // Background music is notified before playback begins, even when a start delay is
                // pending.
                UIBackgroundMusic.otherAudioStarted();
                trackAnalytics(s);

                audiostream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {
                        if (delay > 0) {
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // Only this player, and only while it still holds this
                                        // sound: it may have been stopped or given another one
                                        // by the time the timer fires.
                                        if (audiostream == player && mSound == s) {
                                            player.start();
                                        }
                                    } catch (IllegalStateException ex) {
                                        // magazine was closed before delay has accured.
                                    }
                                }
                            }, delay * 1000);
                        } else {
                            try {
                                audiostream.start();
                            } catch (IllegalStateException ex) {
                                // magazine was closed before delay has accured.
                            }
                        }
                        // Looping is applied after start is requested, and its value decides
                        // whether completion below ends the sound.
                        player.setLooping(s.isLoop());
                    }

                });
                audiostream.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // Background music is only told the sound stopped when it does not loop.
                        if (!player.isLooping()) {
                            UIBackgroundMusic.otherAudioStopped();
                        }
                    }

                });
            } catch (Exception e) {
                // Failures are only logged. mSound already holds s, so a later call with the same
                // id takes the pause/resume branch.
                TMLog.e(UISound.class, "Error in creating audio stream");
            }
        }
    }

    /**
     * Only a playing stream is released. A paused stream keeps both the player and mSound, so the
     * same id can still resume it.
     */
    public static void stopSound() {
        if (audiostream != null && audiostream.isPlaying()) {
            audiostream.stop();
            audiostream.release();
            audiostream = null;
            mSound = null;
        }
    }


    /**
     * Track the analytics
     *
     * @param s sound
     */
    private static void trackAnalytics(Sound s) {
        TMLog.ed(UISound.class, "trackAnalytics");

        // The sound id is the fallback when the analytics name is empty.
        String name = s.getAnalyticsName();
        String sid = Integer.toString(s.getId());
        Analytics.trackPageView(false, new String[]{
                "sound",
                !name.equals("") ? name : sid});
    }

    // STORAGE METHODS
    // ====================================================================================================================================================

    private static void loadSoundFromStorage(TwixlReaderAndroidActivity activity, Sound s) throws IOException {
        TMLog.ed(UISound.class, "loadSoundFromStorage");
        // Magazine apps read the sound from bundled assets under "magazine/". Other app types use
        // the path resolved by FileLocator.
        if (ReaderApplication.appType == Publication.Type.magazine) {
            AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + s.getUrl());
            audiostream.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } else {
            audiostream.setDataSource(FileLocator.getPathForUrl(s.getUrl(), activity, 0, 0, 0, false).toString());
        }
    }

}
