/*
 * Defines the views a map-layer row exposes: a title label, a three-state visibility switch and a
 * nested legend list of the layer's entries.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

public interface MapLayerCell extends ListControl.ListControlCell {
    LabelControl titleLabel();
    ThreeStateSwitchControl visibleSwitch();
    ListControl<MapLayerEntry> legendList();

}
