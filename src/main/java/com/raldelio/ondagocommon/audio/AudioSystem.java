/*
 * Platform audio player interface; play reports each file's end or a read failure through
 * AudioSystemCallback.
 */
package com.raldelio.ondagocommon.audio;

public interface AudioSystem {
    void play(String audioFileName, AudioSystemCallback callback);
    void pause();
    void resume();
    void stop();

    interface AudioSystemCallback {
        void handleAudioFileTerminated();
        void handleUnableToReadAudioFile(String fileName);
    }
}
