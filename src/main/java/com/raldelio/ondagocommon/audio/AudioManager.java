/*
 * Plays an AudioPlaylist one file at a time through an AudioSystem, choosing files in order or at
 * random and taking each file's name for the current locale from the Environment. Each file's
 * termination callback calls playNext again, so playback advances as a chain of callbacks rather
 * than a loop. The played-index list, the current playlist and the paused flag are shared by every
 * method and are reset together whenever playback stops. At the end of a pass a looping playlist
 * starts over unless the caller's callback returns false; any other playlist stops.
 */
package com.raldelio.ondagocommon.audio;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.model.AudioPlaylist;
import com.raldelio.ondagocommon.model.MultiValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AudioManager {
    private final AudioSystem audioSystem;
    private final Environment environment;
    /**
     * Indexes already played in the current pass; its size is the count of files played, and in
     * sequential order it is also the next index to play.
     */
    private ArrayList<Integer> playedFilesIndexes;
    /**
     * Null whenever nothing is playing, which is exactly what isStopped reports.
     */
    private AudioPlaylist playingPlaylist;
    private boolean paused;

    public AudioManager(AudioSystem audioSystem, Environment environment) {
        this.audioSystem = audioSystem;
        this.environment = environment;
        playedFilesIndexes = new ArrayList<>();
    }

    public void play(AudioPlaylist playlist, AudioManagerCallback callback) {
        // The playlist is compared by identity, so only the same paused instance resumes; any
        // other call restarts and drops the played-index list.
        if(paused && playingPlaylist == playlist) {
            resume();
        } else {
            audioSystem.stop();
            reset();
            // An empty playlist leaves the manager stopped, and no callback is invoked.
            if (!playlist.isEmpty()) {
                playingPlaylist = playlist;
                playNext(callback);
            }
        }
    }

    public void pause() {
        // With no current playlist this does nothing, so paused stays false.
        if(playingPlaylist != null) {
            audioSystem.pause();
            paused = true;
        }
    }

    public void resume() {
        paused = false;
        audioSystem.resume();
    }

    public void stop() {
        audioSystem.stop();
        reset();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return playingPlaylist == null;
    }

    private void playNext(AudioManagerCallback callback) {
        List<MultiValue<String>> fileNames = playingPlaylist.getFileNames();
        int nextFileToPlay = nextFileToPlay();
        if(nextFileToPlay != -1) {
            String fileName = fileNames.get(nextFileToPlay).get(environment.currentLocale());
            audioSystem.play(fileName, new AudioSystem.AudioSystemCallback() {
                @Override
                public void handleAudioFileTerminated() {
                    playNext(callback);
                }

                @Override
                public void handleUnableToReadAudioFile(String fileName) {
                    // This handler does not call playNext, so the next file is not started from
                    // here.
                    if(callback != null) {
                        callback.handleUnableToReadAudioFile(playingPlaylist, fileName);
                    }
                }
            });
        } else {
            if(playingPlaylist.isLoop()) {
                // The callback may stop a looping playlist by returning false
                if(callback == null || callback.handlePlaylistTerminated(playingPlaylist)) {
                    playedFilesIndexes.clear();
                    // If the manager is paused at this point, for example by the callback, the new
                    // pass is not started here.
                    if(!isPaused()) {
                        playNext(callback);
                    }
                } else {
                    audioSystem.stop();
                    reset();
                }
            } else {
                // For a non-looping playlist the callback's return value is ignored and playback
                // stops either way.
                if(callback != null) {
                    callback.handlePlaylistTerminated(playingPlaylist);
                }
                audioSystem.stop();
                reset();
            }
        }
    }

    private void reset() {
        playingPlaylist = null;
        playedFilesIndexes.clear();
        paused = false;
    }

    /**
     * Returns and records the index of the next unplayed file, or -1 once the pass is complete.
     * Sequential example with three files: played [] gives 0, [0] gives 1, [0,1] gives 2, [0,1,2]
     * gives -1.
     */
    private int nextFileToPlay() {
        if(playedFilesIndexes.size() < playingPlaylist.getFileNames().size()) {
            int index;
            if (playingPlaylist.isRandom()) {
                Random random = new Random();
                if (playingPlaylist.getFileNames().size() == 1) {
                    index = 0;
                } else {
                    // Pick random indexes until one that has not been played yet
                    index = random.nextInt(playingPlaylist.getFileNames().size());
                    // The retry loop ends because the size check above leaves at least one
                    // unplayed index.
                    while (playedFilesIndexes.contains(index)) {
                        index = random.nextInt(playingPlaylist.getFileNames().size());
                    }
                }
            } else {
                index = playedFilesIndexes.size();
            }
            playedFilesIndexes.add(index);
            return index;
        }
        return -1;
    }

    /**
     * The boolean from handlePlaylistTerminated decides only whether a looping playlist starts
     * another pass: true continues, false stops.
     */
    public interface AudioManagerCallback {
        void handleUnableToReadAudioFile(AudioPlaylist playlist, String fileName);
        boolean handlePlaylistTerminated(AudioPlaylist playlist);
    }
}
