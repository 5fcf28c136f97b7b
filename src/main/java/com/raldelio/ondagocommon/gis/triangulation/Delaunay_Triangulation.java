package com.raldelio.ondagocommon.gis.triangulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Delaunay triangulation of a set of points (Bowyer-Watson): no point lies inside the circumcircle of
 * a triangle. Each edge of the convex hull also gets a half plane {@link Triangle_dt} (two points,
 * p3() null) standing for the outside of the hull, so that every point of the plane is covered.
 * Duplicate points are used once. Fewer than three points, or points all on one line, give no
 * triangle.
 */
public class Delaunay_Triangulation {

    private final List<Point_dt> points;
    private final List<Triangle_dt> triangles = new ArrayList<>();
    private final List<Triangle_dt> halfplanes = new ArrayList<>();

    public Delaunay_Triangulation(Point_dt[] points) {
        LinkedHashSet<Point_dt> distinctPoints = new LinkedHashSet<>();
        if (points != null) {
            for (Point_dt point : points) {
                if (point != null) {
                    distinctPoints.add(point);
                }
            }
        }
        this.points = new ArrayList<>(distinctPoints);
        triangulate();
    }

    /**
     * @return the triangles, then the half planes outside the hull
     */
    public Iterator<Triangle_dt> trianglesIterator() {
        List<Triangle_dt> all = new ArrayList<>(triangles);
        all.addAll(halfplanes);
        return Collections.unmodifiableList(all).iterator();
    }

    /**
     * @return the triangle containing the point, or when the point is outside the hull the half plane
     * of the nearest hull edge it lies beyond; null if there is no triangle
     */
    public Triangle_dt find(Point_dt p) {
        if (p == null) {
            return null;
        }
        for (Triangle_dt triangle : triangles) {
            if (triangle.contains(p)) {
                return triangle;
            }
        }
        Triangle_dt nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Triangle_dt halfplane : halfplanes) {
            // the inside of the hull is left of p1-p2, so the half plane is right of it
            if (Triangle_dt.cross(halfplane.p1(), halfplane.p2(), p) < 0) {
                double distance = distanceToSegment(p, halfplane.p1(), halfplane.p2());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = halfplane;
                }
            }
        }
        return nearest;
    }

    public int size() {
        return points.size();
    }

    private void triangulate() {
        int n = points.size();
        if (n < 3) {
            return;
        }

        // a super triangle containing every point
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Point_dt p : points) {
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
        }
        double delta = Math.max(Math.max(maxX - minX, maxY - minY), 1e-9) * 100;
        double midX = (minX + maxX) / 2;
        double midY = (minY + maxY) / 2;
        List<Point_dt> vertices = new ArrayList<>(points);
        vertices.add(new Point_dt(midX - 2 * delta, midY - delta));
        vertices.add(new Point_dt(midX + 2 * delta, midY - delta));
        vertices.add(new Point_dt(midX, midY + 2 * delta));

        List<int[]> work = new ArrayList<>();
        work.add(ccw(vertices, n, n + 1, n + 2));

        for (int i = 0; i < n; i++) {
            Point_dt p = vertices.get(i);
            List<int[]> bad = new ArrayList<>();
            for (int[] t : work) {
                if (inCircumcircle(vertices, t, p)) {
                    bad.add(t);
                }
            }
            // the border of the hole: the edges of the bad triangles not shared by two of them
            Map<Long, int[]> borderEdges = new HashMap<>();
            for (int[] t : bad) {
                for (int e = 0; e < 3; e++) {
                    int u = t[e];
                    int v = t[(e + 1) % 3];
                    long key = edgeKey(u, v);
                    if (borderEdges.containsKey(key)) {
                        borderEdges.put(key, null);
                    } else {
                        borderEdges.put(key, new int[]{u, v});
                    }
                }
            }
            work.removeAll(bad);
            for (int[] edge : borderEdges.values()) {
                if (edge != null) {
                    work.add(ccw(vertices, edge[0], edge[1], i));
                }
            }
        }

        // keep the triangles that do not touch the super triangle, and link the neighbours
        Map<Long, Triangle_dt> trianglesByEdge = new HashMap<>();
        Map<Long, int[]> openEdges = new HashMap<>();
        for (int[] t : work) {
            if (t[0] >= n || t[1] >= n || t[2] >= n) {
                continue;
            }
            if (Triangle_dt.cross(vertices.get(t[0]), vertices.get(t[1]), vertices.get(t[2])) == 0) {
                continue;
            }
            Triangle_dt triangle = new Triangle_dt(vertices.get(t[0]), vertices.get(t[1]), vertices.get(t[2]));
            triangles.add(triangle);
            for (int e = 0; e < 3; e++) {
                int u = t[e];
                int v = t[(e + 1) % 3];
                long key = edgeKey(u, v);
                Triangle_dt other = trianglesByEdge.remove(key);
                if (other != null) {
                    setNeighbour(triangle, e, other);
                    setNeighbour(other, edgeIndex(other, vertices.get(u), vertices.get(v)), triangle);
                    openEdges.remove(key);
                } else {
                    trianglesByEdge.put(key, triangle);
                    openEdges.put(key, new int[]{u, v, e});
                }
            }
        }

        // the remaining edges are on the hull: add their half planes
        Map<Point_dt, Triangle_dt> halfplanesByStart = new HashMap<>();
        Map<Point_dt, Triangle_dt> halfplanesByEnd = new HashMap<>();
        for (Map.Entry<Long, int[]> entry : openEdges.entrySet()) {
            int[] edge = entry.getValue();
            Triangle_dt inner = trianglesByEdge.get(entry.getKey());
            Point_dt start = vertices.get(edge[0]);
            Point_dt end = vertices.get(edge[1]);
            Triangle_dt halfplane = new Triangle_dt(start, end);
            halfplane.next12 = inner;
            setNeighbour(inner, edge[2], halfplane);
            halfplanes.add(halfplane);
            halfplanesByStart.put(start, halfplane);
            halfplanesByEnd.put(end, halfplane);
        }
        for (Triangle_dt halfplane : halfplanes) {
            halfplane.next23 = halfplanesByStart.get(halfplane.p2());
            halfplane.next31 = halfplanesByEnd.get(halfplane.p1());
        }
    }

    private static void setNeighbour(Triangle_dt triangle, int edge, Triangle_dt neighbour) {
        if (edge == 0) {
            triangle.next12 = neighbour;
        } else if (edge == 1) {
            triangle.next23 = neighbour;
        } else if (edge == 2) {
            triangle.next31 = neighbour;
        }
    }

    private static int edgeIndex(Triangle_dt triangle, Point_dt u, Point_dt v) {
        if (isEdge(triangle.p1(), triangle.p2(), u, v)) return 0;
        if (isEdge(triangle.p2(), triangle.p3(), u, v)) return 1;
        if (isEdge(triangle.p3(), triangle.p1(), u, v)) return 2;
        return -1;
    }

    private static boolean isEdge(Point_dt a, Point_dt b, Point_dt u, Point_dt v) {
        return (a.equals(u) && b.equals(v)) || (a.equals(v) && b.equals(u));
    }

    private static long edgeKey(int u, int v) {
        int min = Math.min(u, v);
        int max = Math.max(u, v);
        return ((long) min << 32) | (max & 0xffffffffL);
    }

    /**
     * @return the vertices in counter-clockwise order
     */
    private static int[] ccw(List<Point_dt> vertices, int a, int b, int c) {
        if (Triangle_dt.cross(vertices.get(a), vertices.get(b), vertices.get(c)) < 0) {
            return new int[]{a, c, b};
        }
        return new int[]{a, b, c};
    }

    private static boolean inCircumcircle(List<Point_dt> vertices, int[] t, Point_dt p) {
        Point_dt a = vertices.get(t[0]);
        Point_dt b = vertices.get(t[1]);
        Point_dt c = vertices.get(t[2]);
        double ax = a.x() - p.x(), ay = a.y() - p.y();
        double bx = b.x() - p.x(), by = b.y() - p.y();
        double cx = c.x() - p.x(), cy = c.y() - p.y();
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det > 0;
    }

    private static double distanceToSegment(Point_dt p, Point_dt a, Point_dt b) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        double projX = a.x() + t * dx - p.x();
        double projY = a.y() + t * dy - p.y();
        return Math.sqrt(projX * projX + projY * projY);
    }
}
