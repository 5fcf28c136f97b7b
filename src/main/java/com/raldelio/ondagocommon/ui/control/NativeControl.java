package com.raldelio.ondagocommon.ui.control;

/**
 * Base interface for native UI controls.
 *
 * Cross platform code can rely on these methods to control native UI controls.
 */
public interface NativeControl {

    /**
     * Sets the id of the native UI control. This allows retrieving the element based on its id later on.
     *
     * @param id the id of the native UI control
     */
    void setId(String id);

    /**
     * Returns the id of the native UI control. This allows retrieving the element based on its id later on.
     *
     * @return the id of the native UI control
     */
    String getId();

    /**
     * Displays the native UI control with or without an animation.
     *
     * @param animated whether the control should be animated
     */
    void show(boolean animated);

    /**
     * Hides the native UI control with or without an animation.
     *
     * @param animated whether the control is dismissed with an animation
     */
    void hide(boolean animated);

    /**
     * Resets all the properties of the native UI control to its default values
     */
    void reset();
}
