/*
 * Operations for a stream that can take new map elements, with a callback once they have been
 * added.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.map.model.MapElement;

import java.util.List;

public interface EditableMapDataStream
{
    boolean isAcceptingAnnotation();
    boolean isAcceptingShape();

    void addMapElementsIfEligible(List<MapElement> shapes);
    void addNewMapElements(List<MapElement> shapes, NewMapElementsAddedCallback callback);

    interface NewMapElementsAddedCallback
    {
        void handleNewMapElementsAdded();
    }
}
