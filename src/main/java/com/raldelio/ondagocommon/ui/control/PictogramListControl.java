/*
 * Declares a native control showing a list of pictogram bitmaps.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

public interface PictogramListControl extends NativeControl {

    void addPictogram(GenericBitmap icon);
    void clearPictograms();
}
