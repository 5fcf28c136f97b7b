package com.raldelio.ondagocommon.gis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * R-tree spatial index of bounding boxes: items are grouped in nodes of at most MAX_ENTRIES
 * children, each node knowing the bounding box of its children, so a search only visits the nodes
 * whose box intersects the searched one.
 * <p>
 * Insertion chooses the subtree needing the least enlargement; a full node is split along the axis
 * and at the index giving the smallest overlap (then area) between the two halves.
 * <p>
 * The boxes of the items are read when they are inserted, searched and removed: an item whose box
 * changes must be removed and inserted again.
 *
 * @param <T> type of the indexed items
 */
public class RTree<T extends BBox> {

    private static final int MAX_ENTRIES = 9;
    private static final int MIN_ENTRIES = 4;

    /**
     * A node of the tree: either a leaf holding items, or an inner node holding nodes.
     */
    private static class Node implements BBox {
        private final List<Object> children = new ArrayList<>();
        private boolean leaf;
        private int height;
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;

        Node(boolean leaf, int height) {
            this.leaf = leaf;
            this.height = height;
        }

        @Override public double minX() { return minX; }
        @Override public double minY() { return minY; }
        @Override public double maxX() { return maxX; }
        @Override public double maxY() { return maxY; }
        @Override public void setMinX(double d) { minX = d; }
        @Override public void setMinY(double d) { minY = d; }
        @Override public void setMaxX(double d) { maxX = d; }
        @Override public void setMaxY(double d) { maxY = d; }

        void resetBounds() {
            minX = Double.POSITIVE_INFINITY;
            minY = Double.POSITIVE_INFINITY;
            maxX = Double.NEGATIVE_INFINITY;
            maxY = Double.NEGATIVE_INFINITY;
        }

        void extend(BBox b) {
            minX = Math.min(minX, b.minX());
            minY = Math.min(minY, b.minY());
            maxX = Math.max(maxX, b.maxX());
            maxY = Math.max(maxY, b.maxY());
        }

        void recalculateBounds() {
            recalculateBounds(0, children.size());
        }

        void recalculateBounds(int from, int to) {
            resetBounds();
            for (int i = from; i < to; i++) {
                extend((BBox) children.get(i));
            }
        }
    }

    private Node root;

    public RTree() {
        clear();
    }

    /**
     * Removes all the items.
     */
    public synchronized void clear() {
        root = new Node(true, 1);
    }

    /**
     * @return all the items of the tree
     */
    public synchronized List<T> all() {
        List<T> result = new ArrayList<>();
        collectAll(root, result);
        return result;
    }

    /**
     * @return the items whose box intersects the given box (borders included)
     */
    @SuppressWarnings("unchecked")
    public synchronized List<T> search(BBox bbox) {
        List<T> result = new ArrayList<>();
        if (bbox == null || !intersects(bbox, root)) {
            return result;
        }
        List<Node> nodesToSearch = new ArrayList<>();
        Node node = root;
        while (node != null) {
            for (Object child : node.children) {
                BBox childBBox = (BBox) child;
                if (intersects(bbox, childBBox)) {
                    if (node.leaf) {
                        result.add((T) child);
                    } else if (contains(bbox, childBBox)) {
                        collectAll((Node) child, result);
                    } else {
                        nodesToSearch.add((Node) child);
                    }
                }
            }
            node = nodesToSearch.isEmpty() ? null : nodesToSearch.remove(nodesToSearch.size() - 1);
        }
        return result;
    }

    public synchronized void insert(T item) {
        if (item == null) {
            return;
        }
        insert(item, root.height - 1);
    }

    /**
     * Removes the item equal to the given one, if the tree holds it.
     */
    public synchronized void remove(T item) {
        if (item == null) {
            return;
        }
        List<Node> path = new ArrayList<>();
        if (findAndRemove(root, item, path)) {
            condense(path);
        }
    }

    @SuppressWarnings("unchecked")
    private void collectAll(Node node, List<T> result) {
        if (node.leaf) {
            for (Object child : node.children) {
                result.add((T) child);
            }
        } else {
            for (Object child : node.children) {
                collectAll((Node) child, result);
            }
        }
    }

    private boolean findAndRemove(Node node, T item, List<Node> path) {
        path.add(node);
        if (node.leaf) {
            int index = node.children.indexOf(item);
            if (index >= 0) {
                node.children.remove(index);
                return true;
            }
        } else {
            for (Object child : node.children) {
                // the box of the item is read again, so a moved item is looked for everywhere
                if (findAndRemove((Node) child, item, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * Removes the nodes left empty along the path and recalculates the boxes of the others.
     */
    private void condense(List<Node> path) {
        for (int i = path.size() - 1; i >= 0; i--) {
            Node node = path.get(i);
            if (node.children.isEmpty()) {
                if (i > 0) {
                    path.get(i - 1).children.remove(node);
                } else {
                    clear();
                }
            } else {
                node.recalculateBounds();
            }
        }
    }

    private void insert(BBox item, int level) {
        List<Node> insertPath = new ArrayList<>();

        // find the best node for accommodating the item, saving all nodes along the path too
        Node node = chooseSubtree(item, root, level, insertPath);

        node.children.add(item);
        node.extend(item);

        // split on node overflow; propagate upwards if necessary
        while (level >= 0) {
            if (insertPath.get(level).children.size() > MAX_ENTRIES) {
                split(insertPath, level);
                level--;
            } else {
                break;
            }
        }

        // adjust the boxes along the insertion path
        for (int i = level; i >= 0; i--) {
            insertPath.get(i).extend(item);
        }
    }

    private Node chooseSubtree(BBox bbox, Node node, int level, List<Node> path) {
        while (true) {
            path.add(node);
            if (node.leaf || path.size() - 1 == level) {
                break;
            }
            double minArea = Double.POSITIVE_INFINITY;
            double minEnlargement = Double.POSITIVE_INFINITY;
            Node targetNode = null;
            for (Object child : node.children) {
                Node childNode = (Node) child;
                double area = area(childNode);
                double enlargement = enlargedArea(bbox, childNode) - area;

                // choose the entry with the least area enlargement, then the smallest area
                if (enlargement < minEnlargement) {
                    minEnlargement = enlargement;
                    minArea = Math.min(area, minArea);
                    targetNode = childNode;
                } else if (enlargement == minEnlargement && area < minArea) {
                    minArea = area;
                    targetNode = childNode;
                }
            }
            node = targetNode != null ? targetNode : (Node) node.children.get(0);
        }
        return node;
    }

    private void split(List<Node> insertPath, int level) {
        Node node = insertPath.get(level);
        int count = node.children.size();

        chooseSplitAxis(node, count);
        int splitIndex = chooseSplitIndex(node, count);

        Node newNode = new Node(node.leaf, node.height);
        List<Object> moved = new ArrayList<>(node.children.subList(splitIndex, count));
        node.children.subList(splitIndex, count).clear();
        newNode.children.addAll(moved);

        node.recalculateBounds();
        newNode.recalculateBounds();

        if (level > 0) {
            insertPath.get(level - 1).children.add(newNode);
        } else {
            splitRoot(node, newNode);
        }
    }

    private void splitRoot(Node node, Node newNode) {
        root = new Node(false, node.height + 1);
        root.children.add(node);
        root.children.add(newNode);
        root.recalculateBounds();
    }

    private int chooseSplitIndex(Node node, int count) {
        int index = count - MIN_ENTRIES;
        double minOverlap = Double.POSITIVE_INFINITY;
        double minArea = Double.POSITIVE_INFINITY;

        for (int i = MIN_ENTRIES; i <= count - MIN_ENTRIES; i++) {
            Node bbox1 = distributionBounds(node, 0, i);
            Node bbox2 = distributionBounds(node, i, count);

            double overlap = intersectionArea(bbox1, bbox2);
            double area = area(bbox1) + area(bbox2);

            // choose the distribution with the minimum overlap, then the minimum area
            if (overlap < minOverlap) {
                minOverlap = overlap;
                index = i;
                minArea = Math.min(area, minArea);
            } else if (overlap == minOverlap && area < minArea) {
                minArea = area;
                index = i;
            }
        }
        return index;
    }

    /**
     * Sorts the children of the node along the axis whose distributions have the smallest margins.
     */
    private void chooseSplitAxis(Node node, int count) {
        Comparator<Object> compareMinX = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Double.compare(((BBox) a).minX(), ((BBox) b).minX());
            }
        };
        Comparator<Object> compareMinY = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Double.compare(((BBox) a).minY(), ((BBox) b).minY());
            }
        };
        double xMargin = allDistributionsMargin(node, count, compareMinX);
        double yMargin = allDistributionsMargin(node, count, compareMinY);

        // if the total distributions margin value is minimal for x, sort by minX, otherwise it's already sorted by minY
        if (xMargin < yMargin) {
            Collections.sort(node.children, compareMinX);
        }
    }

    /**
     * Sorts the children with the comparator and sums the margins of all the possible distributions.
     */
    private double allDistributionsMargin(Node node, int count, Comparator<Object> comparator) {
        Collections.sort(node.children, comparator);

        Node leftBBox = distributionBounds(node, 0, MIN_ENTRIES);
        Node rightBBox = distributionBounds(node, count - MIN_ENTRIES, count);
        double margin = margin(leftBBox) + margin(rightBBox);

        for (int i = MIN_ENTRIES; i < count - MIN_ENTRIES; i++) {
            leftBBox.extend((BBox) node.children.get(i));
            margin += margin(leftBBox);
        }
        for (int i = count - MIN_ENTRIES - 1; i >= MIN_ENTRIES; i--) {
            rightBBox.extend((BBox) node.children.get(i));
            margin += margin(rightBBox);
        }
        return margin;
    }

    private Node distributionBounds(Node node, int from, int to) {
        Node bounds = new Node(node.leaf, node.height);
        for (int i = from; i < to; i++) {
            bounds.extend((BBox) node.children.get(i));
        }
        return bounds;
    }

    private static double area(BBox a) {
        return (a.maxX() - a.minX()) * (a.maxY() - a.minY());
    }

    private static double margin(BBox a) {
        return (a.maxX() - a.minX()) + (a.maxY() - a.minY());
    }

    private static double enlargedArea(BBox a, BBox b) {
        return (Math.max(b.maxX(), a.maxX()) - Math.min(b.minX(), a.minX()))
                * (Math.max(b.maxY(), a.maxY()) - Math.min(b.minY(), a.minY()));
    }

    private static double intersectionArea(BBox a, BBox b) {
        double minX = Math.max(a.minX(), b.minX());
        double minY = Math.max(a.minY(), b.minY());
        double maxX = Math.min(a.maxX(), b.maxX());
        double maxY = Math.min(a.maxY(), b.maxY());
        return Math.max(0, maxX - minX) * Math.max(0, maxY - minY);
    }

    private static boolean contains(BBox a, BBox b) {
        return a.minX() <= b.minX() && a.minY() <= b.minY() && b.maxX() <= a.maxX() && b.maxY() <= a.maxY();
    }

    private static boolean intersects(BBox a, BBox b) {
        return b.minX() <= a.maxX() && b.minY() <= a.maxY() && b.maxX() >= a.minX() && b.maxY() >= a.minY();
    }
}
