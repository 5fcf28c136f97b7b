/*
 * start opens the back camera under cameraLock and sets the preview size, NV21 format and
 * continuous focus when offered. It turns the display to match the screen and starts the preview
 * with a single reusable callback buffer. Each frame is copied, and the buffer goes straight back
 * to the camera before the copy reaches the ImageProcessor with the frame's size and rotation.
 * stop closes the camera so start can open it again, and release also stops the processor.
 * getPreviewSize and getRotationDegrees report the values set by the last start.
 */
package com.zaltavik.ondago.engine.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the back camera, shows its preview on a surface and hands every preview frame (NV21) with
 * its FrameMetadata to the ImageProcessor. The frame is copied, so the processor may keep it while
 * the camera fills its buffer again.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";
    private static final int REQUESTED_PREVIEW_WIDTH = 1280;
    private static final int REQUESTED_PREVIEW_HEIGHT = 960;

    private final Activity activity;
    private final ImageProcessor imageProcessor;
    private final Object cameraLock = new Object();

    private Camera camera;
    private Camera.Size previewSize;
    private int rotationDegrees;

    public CameraSource(Activity activity, ImageProcessor imageProcessor) {
        this.activity = activity;
        this.imageProcessor = imageProcessor;
    }

    /**
     * Opens the camera and starts the preview on the given surface. Does nothing when already
     * started.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int cameraId = backCameraId();
            Camera openedCamera = Camera.open(cameraId);
            if (openedCamera == null) {
                throw new IOException("Unable to open the camera");
            }
            try {
            Camera.Parameters parameters = openedCamera.getParameters();
            previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            openedCamera.setParameters(parameters);
            // Read back from the camera so previewSize and the frame metadata match the size
            // actually applied, including when no supported sizes were listed and the default
            // stayed.
            previewSize = openedCamera.getParameters().getPreviewSize();

            rotationDegrees = frameRotation(cameraId);
            openedCamera.setDisplayOrientation(rotationDegrees);

            // Copied into finals so every frame of this session carries the size and rotation set
            // here.
            final int width = previewSize.width;
            final int height = previewSize.height;
            final int rotation = rotationDegrees;
            // NV21 uses 12 bits per pixel, so for 1280 x 960 the buffer is 1280 * 960 * 12 / 8 + 1
            // = 1,843,201 bytes.
            int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            openedCamera.addCallbackBuffer(new byte[bufferSize]);
            openedCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera previewCamera) {
                    // The copy lets the processor keep the frame. Returning the original buffer at
                    // once lets the camera fill it again, since with only one buffer, frames
                    // arriving while it is out are dropped.
                    ByteBuffer frame = ByteBuffer.wrap(data.clone());
                    previewCamera.addCallbackBuffer(data);
                    // Exceptions are logged and swallowed so one bad frame does not break the
                    // preview callback.
                    try {
                        imageProcessor.processByteBuffer(frame, new FrameMetadata(width, height, rotation));
                    } catch (Exception e) {
                        Log.e(TAG, "Frame processing failed", e);
                    }
                }
            });
            openedCamera.setPreviewDisplay(surfaceHolder);
            openedCamera.startPreview();
            camera = openedCamera;
            return this;
            } finally {
                // camera is set only after startPreview succeeds, so any exception above leaves it
                // unequal to openedCamera, and the opened camera is released instead of leaked.
                if (camera != openedCamera) {
                    openedCamera.release();
                }
            }
        }
    }

    /**
     * Stops the preview and closes the camera; start can open it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                // Clearing the callback means no frame reaches the processor once the camera is
                // released.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview", e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and the frame processor for good.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            imageProcessor.stop();
        }
    }

    /**
     * previewSize is null before the first start and keeps its last value after stop.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    private static int backCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Falls back to camera 0 when no camera faces back.
        return 0;
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size bestSize = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of the width and height differences, and ties keep the
                // earlier size. 1280x720 scores 240 and 1920x1080 scores 760, so 1280x720 wins,
                // while an exact 1280x960 scores 0. A null or empty list gives null.
                int diff = Math.abs(size.width - REQUESTED_PREVIEW_WIDTH) + Math.abs(size.height - REQUESTED_PREVIEW_HEIGHT);
                if (diff < minDiff) {
                    bestSize = size;
                    minDiff = diff;
                }
            }
        }
        return bestSize;
    }

    /**
     * Degrees the back camera image must turn to be upright for the current display rotation.
     */
    private int frameRotation(int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Adding 360 keeps the result non-negative: a sensor orientation of 90 gives 90 at
        // ROTATION_0, 0 at ROTATION_90 and (90 - 270 + 360) % 360 = 180 at ROTATION_270.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }
}
