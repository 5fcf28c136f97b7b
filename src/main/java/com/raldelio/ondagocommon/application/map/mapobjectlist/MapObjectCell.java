/*
 * Describes the view parts of one list row for a map object: icon and arrow images, name, distance
 * and summary labels, a status display and a three-state visibility switch.
 * MapObjectCellController fills these parts in.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.application.mapobject.MapObjectStatusController;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

public interface MapObjectCell extends ListControl.ListControlCell {

    ImageControl iconImage();
    ImageControl arrowImage();
    LabelControl nameLabel();
    LabelControl distanceLabel();
    LabelControl summaryLabel();

    MapObjectStatusController mapObjectStatusController();

    ThreeStateSwitchControl visibleSwitch();

}
