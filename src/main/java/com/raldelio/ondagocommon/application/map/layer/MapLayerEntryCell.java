/*
 * Defines a legend row: a title label and an icon image.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface MapLayerEntryCell extends ListControl.ListControlCell {
    LabelControl titleLabel();
    ImageControl iconImage();

}
