package com.raldelio.ondagocommon.ui.control;

/**
 * This interface is an implementation of the {@link NativeControl} interface
 * to control a native progress indicator.
 * Progress indicators can be of various types, but this interface allows to set the progress to a value between 0 and 1.
 */
public interface ProgressIndicatorControl extends NativeControl {

    /**
     * Sets the message to be displayed to the user while the progress indicator is active.
     * For example, the message could be "Downloading..." or "Saving...".
     *
     * @param message the message to be displayed
     */
    void setMessage(String message);

    /**
     * Sets the progress of the indicator, where the input value must be between 0 and 1,
     * with 0 meaning 0% and 1 meaning 100%.
     *
     * @param progressValue the progress value (>= 0 and <= 1)
     */
    void setProgress(float progressValue);
}
