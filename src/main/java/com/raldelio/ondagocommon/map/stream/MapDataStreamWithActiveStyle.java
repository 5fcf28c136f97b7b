/*
 * Lets a map data stream report the list of map control styles currently active.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;

import java.util.List;

public interface MapDataStreamWithActiveStyle {

    List<NewMapControlStyle> getActiveStyles();
}
