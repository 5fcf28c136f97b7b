/*
 * Operations a view implements so ZOrderOrganizer can raise a map object and later reinsert it
 * next to a neighbour.
 */
package com.raldelio.ondagocommon.ui.map;

import com.raldelio.ondagocommon.model.MapObject;

public interface ZOrderedView {
    void bringToFront(MapObject mapObject);

    void sendAfter(MapObject mapObject, MapObject objectBelow, MapObject objectBelowNotBeingDragged);

    void sendBefore(MapObject mapObject, MapObject objectAbove, MapObject objectAboveNotBeingDragged);
}
