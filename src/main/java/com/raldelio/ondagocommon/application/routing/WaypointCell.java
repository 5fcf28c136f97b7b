/*
 * A list cell for one waypoint, exposing its name label and icon, plus a drag handle and a delete
 * button, as ListControl cell controls.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface WaypointCell extends ListControl.ListControlCell {

    LabelControl nameLabel();
    ImageControl iconImage();

    ButtonControl dragHandle();
    ButtonControl deleteButton();

}
