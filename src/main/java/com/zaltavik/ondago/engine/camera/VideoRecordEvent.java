/*
 * Immutable EventBus message carrying the file path of a recorded video, read by CameraSystemImpl.
 */
package com.zaltavik.ondago.engine.camera;

public class VideoRecordEvent {

    private final String videoPath;

    public VideoRecordEvent(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

}
