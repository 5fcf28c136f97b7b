/*
 * Drives a ProgressBar as a loading indicator whose visibility follows a counter of nested show
 * and hide calls. show and hide post their visibility changes through AsyncUtils.runOnMainThread,
 * while forceHide and setProgress change the bar directly on the calling thread. setProgress also
 * switches the bar between determinate and indeterminate modes.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.widget.ProgressBar;

import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

public class ProgressBarLoadingIndicatorControlImpl extends BaseNativeControl implements LoadingIndicatorControl {
    private ProgressBar progressBar;
    private String id;
    /**
     * Number of show calls not yet matched by a hide. The bar is hidden only when this count falls
     * back to zero, and the count never goes below zero.
     */
    private int showHideCount = 0;

    public ProgressBarLoadingIndicatorControlImpl(ProgressBar bubbleSeekBar) {
        super(bubbleSeekBar);
        this.progressBar = bubbleSeekBar;
    }

    /* LoadingIndicatorControl */
    @Override
    public void reset() { }


    /* LoadingIndicatorControl */
    @Override
    public String getId() { return id; }


    /* LoadingIndicatorControl */
    @Override
    public void setId(String id) { this.id = id; }


    /* LoadingIndicatorControl */
    @Override
    public void show(boolean requestParamsChanged) {
        showHideCount++;
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            } }, progressBar.getContext());

    }


    /* LoadingIndicatorControl */
    @Override
    public void hide(boolean fullCoverage) {
        // Example: show, show, hide leaves the count at 1 and the bar visible; the next hide
        // brings it to 0 and posts INVISIBLE. A hide when the count is already 0 still posts
        // INVISIBLE.
        if (showHideCount > 0)
            showHideCount--;
        if (showHideCount == 0)
            AsyncUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                } }, progressBar.getContext());
    }

    /* LoadingIndicatorControl */
    @Override
    public void forceHide(boolean fullCoverage) {
        showHideCount = 0;
        progressBar.setVisibility(View.INVISIBLE);
    }

    /* LoadingIndicatorControl */
    @Override
    public void setProgress(float progress) {
        // Progress is a fraction scaled onto a 0–100 bar, so 0.375 rounds to 38. Zero or a
        // negative value puts the bar back into indeterminate mode and leaves the last numeric
        // progress as it was.
        if (progress > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            int intProgress = Math.round(progress * 100);
            progressBar.setProgress(intProgress);
            progressBar.invalidate();
        } else {
            progressBar.setIndeterminate(true);
        }
    }
}
