/*
 * Static sound helper built on AsyncPlayer. init stores the shared player, a resource URI and a
 * context. play restarts that sound looping on the music stream and can raise the volume to
 * maximum first. When AUTO_STOP is set, play also stops the sound from a sleeping thread after
 * AUTO_STOP_SECONDS. playOnce plays a resource once through its own new player.
 */
package com.brarotro.android.alarm;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;

import com.brarotro.android.logger.Logger;

public class Player {
    private static AsyncPlayer sAsyncPlayer;
    private static Uri sUri;
    private static Context sContex;
    private static boolean sLooping = true;
    private static Logger logger = Logger.getLogger();
    public static boolean AUTO_STOP = false;
    public static long AUTO_STOP_SECONDS = 100;

    private static Thread autoStopThread = null;
    public static final String MP3_URI_PREFIX = "android.resource://com.brarotro.android.alarm/raw/";
    public static boolean AUTO_MAXIMIZE_SOUND_VOLUME = true;

    public static void init(Context ctx, int resId) {
        sAsyncPlayer = new AsyncPlayer("DoggyPlayer");
        sUri = Uri.parse(MP3_URI_PREFIX + resId);
        sContex = ctx;
    }

    public static void play() {
        // Does nothing until init has run.
        if (sAsyncPlayer == null || sContex == null || sUri == null) {
            return;
        }
        stop();
        // Interrupting the previous timer ends its sleep with an exception, so it never stops the
        // new playback.
        if (autoStopThread != null) {
            try {
                autoStopThread.interrupt();
            } catch (Exception e) {
                logger.error("interrupt", e);
            }
        }
        adjustSoundVolume();
        sAsyncPlayer.play(sContex, sUri, sLooping, AudioManager.STREAM_MUSIC);
        if (AUTO_STOP) {
            autoStopThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The default of 100 seconds sleeps 100,000 ms.
                        Thread.sleep(AUTO_STOP_SECONDS * 1000);
                        Player.stop();
                    } catch (Exception e) {
                        logger.error("interrupt",e);
                    }
                }
            };
            autoStopThread.start();
        }
    }

    private static void adjustSoundVolume() {
        if (AUTO_MAXIMIZE_SOUND_VOLUME) {
            AudioManager audioManager = (AudioManager) sContex.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
    }

    public static void stop() {
        if (sAsyncPlayer != null) {
            try {
                sAsyncPlayer.stop();
            } catch (Exception e) {
                logger.error("stop", e);
            }
        }
    }

    /**
     * Replaces the URI used by later play calls; a later init sets it again.
     */
    public static void setMelody(Uri uri) {
        sUri = uri;
    }

    public static void playOnce(Context context, int resId) {
        AsyncPlayer asyncPlayer = new AsyncPlayer("Doggy Player");
        Uri uri = Uri.parse(MP3_URI_PREFIX + resId);
        boolean looping = false;
        // The volume change uses the context saved by init, not the one passed here.
        adjustSoundVolume();
        asyncPlayer.play(context, uri, looping, AudioManager.STREAM_MUSIC);
    }
}
