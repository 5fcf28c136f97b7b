/*
 * Immutable 2D point whose equality and hash follow the coordinates' bit patterns, so the
 * triangulation can drop duplicate points through a set and key maps by point.
 */
package com.raldelio.ondagocommon.gis.triangulation;

/**
 * A point of a {@link Delaunay_Triangulation}. Equality is by coordinates, so points can be used as
 * keys of maps.
 */
public class Point_dt {

    private final double x;
    private final double y;

    public Point_dt(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Point_dt other = (Point_dt) o;
        // Double.compare treats NaN as equal to itself and 0.0 as unlike -0.0, which agrees with
        // the bit-based hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit pattern to 32 bits by xoring its halves, as Double.hashCode does.
        long bits = Double.doubleToLongBits(x);
        int result = (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(y);
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "Point_dt(" + x + ", " + y + ")";
    }
}
