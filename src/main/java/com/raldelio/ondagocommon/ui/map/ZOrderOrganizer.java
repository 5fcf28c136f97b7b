/*
 * Keeps track of the one map object currently raised to the top of a ZOrderedView, and puts it
 * back between its original neighbours when another object is raised or it is released. setup
 * records each object's position in the given list in two maps, one by index and one by id.
 * sendToOriginalPosition uses these maps to find the neighbours just below and above that
 * position. bringToFront and sendToOriginalPosition return without effect until setup has supplied
 * a non-null view, and again after cleanUp.
 */
package com.raldelio.ondagocommon.ui.map;

import com.raldelio.ondagocommon.model.MapObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for controlling object z ordering in "zOrderedView" view, either bringing an object to front or resetting it to its original position.
 */

public class ZOrderOrganizer {
    private ZOrderedView zOrderedView;
    private MapObject objectInFront;

    /**
     * Position in the list given to setup mapped to its object; index 0 is the first list element.
     */
    private Map<Integer, MapObject> mapObjectsPerIndexes;
    /**
     * Object id mapped to list position; if two objects share an id, the later position wins.
     */
    private Map<String, Integer> indexesPerMapObjects;

    /**
     * Builds new maps on every call, so positions from an earlier setup are discarded.
     */
    public void setup(List<MapObject> mapObjects, ZOrderedView zOrderedView) {
        mapObjectsPerIndexes = new HashMap<>();
        indexesPerMapObjects = new HashMap<>();

        int i = 0;
        for (MapObject mapObject : mapObjects) {
            mapObjectsPerIndexes.put(i, mapObject);
            indexesPerMapObjects.put(mapObject.getId(), i);
            i++;
        }

        this.zOrderedView = zOrderedView;
    }

    public void cleanUp() {
        if (mapObjectsPerIndexes != null) {
            mapObjectsPerIndexes.clear();
        }
        if (indexesPerMapObjects != null) {
            indexesPerMapObjects.clear();
        }
        this.zOrderedView = null;
        this.objectInFront = null;
    }


    public void bringToFront(MapObject mapObject) {
        if (zOrderedView == null) {
            return;
        }

        // Only one object is kept raised: the previous one is restored before the new one goes up.
        if (objectInFront != null) {
            sendToOriginalPosition(objectInFront);
        }

        zOrderedView.bringToFront(mapObject);

        this.objectInFront = mapObject;
    }

    public void sendToOriginalPosition(MapObject mapObject) {
        if (zOrderedView == null) {
            return;
        }

        // Cleared before the lookup, so an object whose id is unknown still stops being tracked as
        // in front.
        objectInFront = null;

        Integer index = indexesPerMapObjects.get(mapObject.getId());
        if (index == null || index < 0) {
            return;
        }

        // The immediate neighbours are taken whether hidden or not; the scans below look for the
        // nearest visible ones.
        MapObject objectBelow = null;
        if (index > 0) {
            objectBelow = mapObjectsPerIndexes.get(index - 1);
        }

        MapObject objectAbove = null;
        if (index < mapObjectsPerIndexes.size() - 1) {
            objectAbove = mapObjectsPerIndexes.get(index + 1);
        }

        MapObject objectBelowNotBeingDragged = null;
        // Walks downward to the nearest visible object, skipping direct children (parent ==
        // mapObject). For [A, B hidden, C] with C at index 2, objectBelow is B and
        // objectBelowNotBeingDragged is A.
        for (int i = index - 1; i >= 0; i--) {
            MapObject candidate = mapObjectsPerIndexes.get(i);
            if (candidate == mapObject) {
                // exclude current mapObject
                continue;
            }
            if (candidate.getParent() != null && candidate.getParent() == mapObject) {
                // exclude any of current mapObject's children
                continue;
            }

            if (!candidate.isHidden()) {
                // found it
                objectBelowNotBeingDragged = candidate;
                break;
            }
        }

        MapObject objectAboveNotBeingDragged = null;
        // Starts at index but reads i + 1, so it scans positions index+1 upward to the last one.
        for (int i = index; i < mapObjectsPerIndexes.size() - 1; i++) {
            MapObject candidate = mapObjectsPerIndexes.get(i + 1);
            if (candidate == mapObject) {
                // exclude current mapObject
                continue;
            }
            if (candidate.getParent() != null && candidate.getParent() == mapObject) {
                // exclude any of current mapObject's children
                continue;
            }

            if (!candidate.isHidden()) {
                // found it
                objectAboveNotBeingDragged = candidate;
                break;
            }
        }

        // The lower neighbour takes priority, so sendBefore is used only for the object at index
        // 0; with a single object neither call is made.
        if (objectBelow != null) {
            zOrderedView.sendAfter(mapObject, objectBelow, objectBelowNotBeingDragged);

        } else if (objectAbove != null) {
            zOrderedView.sendBefore(mapObject, objectAbove, objectAboveNotBeingDragged);
        }
    }
}
