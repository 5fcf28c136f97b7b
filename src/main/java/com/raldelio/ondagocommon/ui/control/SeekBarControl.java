package com.raldelio.ondagocommon.ui.control;

/**
 * This interface is an implementation of the {@link NativeControl} interface
 * to control a native seek bar control.
 */
public interface SeekBarControl extends NativeControl {

    interface OnSeekBarChangeListener {
        /**
         * fromUser tells changes made by the user apart from ones set in code, for example through
         * setProgress.
         */
        void onProgressChanged(SeekBarControl seekBarControl, int progress, boolean fromUser);
    }

    void setOnSeekBarChangeListener(OnSeekBarChangeListener listener);

    /**
     * Sets the upper bound of the range that setProgress and getProgress work in.
     */
    void setProgressMax(int progressMax);
    void setProgress(int progress);
    int getProgress();

    /**
     * None of the seek bar control operations that change the seek bar control state (such as {@link #setProgress(int)},
     * {@link #setProgressMax(int)}, setting the seek bar control <code>visible</code>, ...) should impact the seek bar after this is called.
     */
    void readOnly();
}
