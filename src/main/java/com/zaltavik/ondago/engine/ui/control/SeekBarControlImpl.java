/*
 * Adapts an Android SeekBar to the SeekBarControl interface. The constructor installs one platform
 * listener, which forwards each progress change to whichever control listener is set at the time
 * and passes this control instead of the raw bar. The setters write to the bar directly, and
 * getProgress always reads the bar, including after readOnly.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.widget.SeekBar;

import com.raldelio.ondagocommon.ui.control.SeekBarControl;

/**
 * Wraps a SeekBar. After readOnly the bar no longer takes touches and ignores progress, maximum and
 * visibility changes made through this control.
 */
public class SeekBarControlImpl extends BaseNativeControl implements SeekBarControl {

    private final SeekBar seekBar;
    private String id;
    private OnSeekBarChangeListener listener;
    private boolean readOnly;

    public SeekBarControlImpl(SeekBar seekBar) {
        super(seekBar);
        this.seekBar = seekBar;

        // Registered once here; setOnSeekBarChangeListener only swaps the forwarded listener.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // With no listener, for example after reset, changes are dropped. fromUser is
                // passed on so a listener can tell a drag from a setProgress call.
                if (listener != null) {
                    listener.onProgressChanged(SeekBarControlImpl.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void show(boolean animated) {
        if (!readOnly) {
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide(boolean animated) {
        if (!readOnly) {
            seekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only detaches the listener. Progress and visibility stay as they are.
     */
    @Override
    public void reset() {
        listener = null;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgressMax(int progressMax) {
        if (!readOnly) {
            seekBar.setMax(progressMax);
        }
    }

    @Override
    public void setProgress(int progress) {
        // SeekBar.setProgress reports a change through onProgressChanged with fromUser false, so
        // the forwarded listener also hears changes made in code.
        if (!readOnly) {
            seekBar.setProgress(progress);
        }
    }

    @Override
    public int getProgress() {
        return seekBar.getProgress();
    }

    @Override
    public void readOnly() {
        readOnly = true;
        // Disabling the bar stops touch input. The flag only blocks the setters of this class.
        seekBar.setEnabled(false);
    }
}
