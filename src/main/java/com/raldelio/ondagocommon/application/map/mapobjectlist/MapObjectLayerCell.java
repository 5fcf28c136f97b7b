/*
 * Describes a layer header row: a name label, a three-state visibility switch, and show and hide
 * for the whole row.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

public interface MapObjectLayerCell extends ListControl.ListControlCell {

    LabelControl nameLabel();
    ThreeStateSwitchControl visibleSwitch();

    void show();
    void hide();

}
