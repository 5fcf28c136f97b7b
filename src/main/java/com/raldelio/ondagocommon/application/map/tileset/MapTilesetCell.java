/*
 * Contract for one row of the tileset list: a label showing the tileset's name and a button that
 * deletes it.
 */
package com.raldelio.ondagocommon.application.map.tileset;

import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public interface MapTilesetCell extends ListControl.ListControlCell {

    LabelControl mapTilesetNameLabel();

    ButtonControl deleteButton();

}
