/*
 * Platform interface that reports whether recording is possible and resets the recorder.
 */
package com.raldelio.ondagocommon.audio;

public interface RecordingSystem {
    boolean canRecord();
    void reset();
}
