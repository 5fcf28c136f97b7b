package com.raldelio.ondagocommon.gis.triangulation;

/**
 * A triangle of a {@link Delaunay_Triangulation}, with its neighbours across each of its edges.
 * <p>
 * A triangle built from two points only is a half plane: it stands for the outside of an edge of the
 * convex hull, with p3() null. Its next_12() is the triangle inside the hull along that edge.
 */
public class Triangle_dt {

    private final Point_dt a;
    private final Point_dt b;
    private final Point_dt c;

    // neighbours across the edges a-b, b-c and c-a
    Triangle_dt next12;
    Triangle_dt next23;
    Triangle_dt next31;

    public Triangle_dt(Point_dt a, Point_dt b, Point_dt c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * Creates the half plane outside the hull edge a-b.
     */
    public Triangle_dt(Point_dt a, Point_dt b) {
        this(a, b, null);
    }

    public Point_dt p1() {
        return a;
    }

    public Point_dt p2() {
        return b;
    }

    public Point_dt p3() {
        return c;
    }

    public Triangle_dt next_12() {
        return next12;
    }

    public Triangle_dt next_23() {
        return next23;
    }

    public Triangle_dt next_31() {
        return next31;
    }

    public boolean isHalfplane() {
        return a == null || b == null || c == null;
    }

    /**
     * @return true if the point is inside the triangle or on its border, whatever the order of its
     * vertices; always false for a half plane
     */
    public boolean contains(Point_dt p) {
        if (p == null || isHalfplane()) {
            return false;
        }
        double d1 = cross(a, b, p);
        double d2 = cross(b, c, p);
        double d3 = cross(c, a, p);
        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    /**
     * @return twice the signed area of o, a, b: positive when b is left of the line o-a
     */
    static double cross(Point_dt o, Point_dt a, Point_dt b) {
        return (a.x() - o.x()) * (b.y() - o.y()) - (a.y() - o.y()) * (b.x() - o.x());
    }

    @Override
    public String toString() {
        return "Triangle_dt(" + a + ", " + b + ", " + c + ")";
    }
}
