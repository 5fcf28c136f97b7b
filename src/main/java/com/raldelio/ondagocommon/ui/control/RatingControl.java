/*
 * Declares a native control displaying a numeric rating as a double.
 */
package com.raldelio.ondagocommon.ui.control;

public interface RatingControl extends NativeControl {
    void setRating(double rating);
}
