/*
 * Defines a row that shows a single label about available trails.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface MapLayerExtraCell extends ListControl.ListControlCell {
    LabelControl availableTrailsLabel();
}
