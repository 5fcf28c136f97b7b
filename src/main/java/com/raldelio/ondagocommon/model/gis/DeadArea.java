/*
 * Holds a shape as a list of points, stored in a list of its own apart from the caller's list.
 */
package com.raldelio.ondagocommon.model.gis;

import com.raldelio.ondagocommon.model.Point;

import java.util.ArrayList;

public class DeadArea {
    private ArrayList<Point> shapePoints;

    public DeadArea(ArrayList<Point> shapePoints) {
        this.shapePoints = new ArrayList<Point>(shapePoints);
    }
    
    public DeadArea(DeadArea deadArea) {
        this(deadArea.shapePoints);
    }
    
    public ArrayList<Point> getShapePoints() {
        // Returns the stored list itself, so edits by a caller change this area.
        return shapePoints;
    }
}
