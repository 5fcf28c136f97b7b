/*
 * Holds one SurfaceView filling the view and starts the CameraSource only once start() has been
 * called and the surface exists; start, surfaceCreated and onLayout each check this through
 * startIfReady. Each start request is tried once. stop closes the camera but keeps the source for
 * a later start, while release frees the source and forgets it.
 */
package com.zaltavik.ondago.engine.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Layout holding the SurfaceView a CameraSource draws its preview on. The source starts as soon as
 * both the surface exists and start was called, in whichever order.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRequested = false;
        surfaceAvailable = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) {
        // A null source first stops the current one, then replaces it, leaving nothing to start.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() {
        if (startRequested && surfaceAvailable) {
            try {
                cameraSource.start(surfaceView.getHolder());
                requestLayout();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
            // Cleared even after a failure, so later layout or surface events do not retry a
            // failed start until start is called again.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes here; the camera keeps running until stop or release.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        for (int i = 0; i < getChildCount(); ++i) {
            // Every child fills the whole view, with no adjustment for the preview's aspect ratio.
            getChildAt(i).layout(0, 0, layoutWidth, layoutHeight);
        }
        startIfReady();
    }
}
