/*
 * Bundles reference pairs, nested reference areas, and shape data as map points and as earth
 * locations. Each constructor copies the four lists into new ArrayLists, so the object owns its
 * lists while the elements stay shared. The copy constructor therefore reaches nested areas only
 * through that shallow list copy. Getters return the owned lists directly.
 */
package com.raldelio.ondagocommon.model.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

import java.util.ArrayList;
import java.util.List;

public class ReferenceArea {

    private ArrayList<Reference> referencePoints;
    private ArrayList<ReferenceArea> referenceAreas;
    private ArrayList<Point> shapePoints;
    private ArrayList<Location> shapeLocations;

    /**
     * A null list argument makes the ArrayList copy throw NullPointerException, so pass an empty
     * list for absent data.
     */
    public ReferenceArea(List<ReferenceArea> referenceAreas, List<Reference> referencePoints, List<Point> shapePoints, List<Location> shapeLocations) {
        this.referencePoints = new ArrayList<Reference>(referencePoints);
        this.referenceAreas = new ArrayList<ReferenceArea>(referenceAreas);
        this.shapePoints = new ArrayList<Point>(shapePoints);
        this.shapeLocations = new ArrayList<Location>(shapeLocations);
    }
    
    public ReferenceArea(ReferenceArea referenceArea) {
       this(referenceArea.referenceAreas, referenceArea.referencePoints, referenceArea.shapePoints, referenceArea.shapeLocations);
    }

    public ArrayList<Reference> getReferencePoints() {
        return referencePoints;
    }

    public ArrayList<ReferenceArea> getReferenceAreas() {
        return referenceAreas;
    }

    public ArrayList<Point> getShapePoints() {
        return shapePoints;
    }

    public ArrayList<Location> getShapeLocations() {
        return shapeLocations;
    }
}
