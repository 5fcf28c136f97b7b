package com.raldelio.ondagocommon.ui.control;

/**
 * This interface is an implementation of the {@link NativeControl} interface
 * to control a native video control.
 * The video control is needed to load and start a video from a local file path.
 */
public interface VideoControl extends NativeControl {

    interface VideoListener {
        /**
         * initializeProgressBar receives the video's duration and updateProgressBar the current
         * position.
         */
        void initializeProgressBar(int selectedVideoDuration);
        void updateProgressBar(int curVideoPossition);

        void onVideoFinished();

        void onVideoTouch();
    }

    /**
     * Takes a full path to a local file; this interface offers no other source.
     */
    void loadFromLocalFile(String fullVideoPath);

    void play();

    void setVideoListener(VideoListener listener);

    void pause();

    boolean isPlaying();

    boolean isPrepared();
}
