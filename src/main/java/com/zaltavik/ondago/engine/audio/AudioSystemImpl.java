/*
 * Plays one file at a time: play stops and releases any current player, then prepares a new
 * MediaPlayer synchronously and starts it. pause, resume and stop act only on the player held in
 * mediaPlayer, and each does nothing when no player is held. The callback hears either that
 * playback ended, from the completion listener, or that the file could not be read, from the error
 * listener or from a failure during setup.
 */
package com.zaltavik.ondago.engine.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.raldelio.ondagocommon.audio.AudioSystem;

import java.io.IOException;

/**
 * Plays one audio file at a time with a MediaPlayer. The callback hears when the file ends or
 * cannot be read, so AudioManager can go on with its playlist.
 */
public class AudioSystemImpl implements AudioSystem {

    private final Context context;
    private MediaPlayer mediaPlayer;

    public AudioSystemImpl(Context context) {
        this.context = context;
    }

    @Override
    public void play(final String audioFileName, final AudioSystemCallback callback) {
        stop();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(audioFileName);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (callback != null) {
                        callback.handleAudioFileTerminated();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (callback != null) {
                        callback.handleUnableToReadAudioFile(audioFileName);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and the callback hears only one outcome.
                    return true;
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            Log.w("AudioSystemImpl", "Unable to play " + audioFileName, e);
            // A player whose setup failed is released and dropped here, so later pause, resume or
            // stop calls find no player.
            player.release();
            mediaPlayer = null;
            if (callback != null) {
                callback.handleUnableToReadAudioFile(audioFileName);
            }
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared first, so later calls find no player while this one is being
            // stopped and released.
            mediaPlayer = null;
            try {
                // stop() throws IllegalStateException in states such as idle or error; release
                // below runs either way.
                player.stop();
            } catch (IllegalStateException e) {
                // Not prepared yet: there is nothing to stop.
            }
            player.release();
        }
    }
}
