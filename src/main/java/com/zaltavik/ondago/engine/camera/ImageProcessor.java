/*
 * Contract for consumers of raw frame buffers with their FrameMetadata; processing may throw
 * MlKitException, and stop ends it.
 */
package com.zaltavik.ondago.engine.camera;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public interface ImageProcessor {
    void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata) throws MlKitException;
    void stop();
}
