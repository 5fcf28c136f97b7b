// Stand-in for com.google.firebase.firestore.Query of the unserved firebase-firestore library: a query
// over one collection of the local Firestore (see FirebaseFirestore), evaluated as Firestore does:
// filters (==, <, <=, >, >=, array-contains; range filters only match values of the same type), then
// ordering (documents lacking an ordered field are left out; without an explicit orderBy a range
// filter orders by its field; ties by document id), then the startAt/startAfter cursor on the ordered
// fields, then the limit. Values order as null < booleans < numbers < dates < strings < lists < maps.
// Field names may be dotted paths into nested maps.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.local.LocalFirebase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    enum Operator {
        EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL, ARRAY_CONTAINS
    }

    static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    private static final Object MISSING = new Object();

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final List<Object> cursor;
    private final boolean cursorInclusive;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
          List<Object> cursor, boolean cursorInclusive, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.cursor = cursor;
        this.cursorInclusive = cursorInclusive;
        this.limit = limit;
    }

    /**
     * Nothing is validated when a filter is added. A range filter on null is accepted here and
     * then matches no document, while Firestore throws IllegalArgumentException because null
     * supports only equality comparisons.
     */
    private Query where(String field, Operator operator, Object value) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, operator, LocalFirebase.normalize(value)));
        return new Query(firestore, collectionPath, newFilters, orders, cursor, cursorInclusive, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Operator.EQUAL, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, Operator.LESS, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, Operator.LESS_OR_EQUAL, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, Operator.GREATER, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, Operator.GREATER_OR_EQUAL, value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, Operator.ARRAY_CONTAINS, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, collectionPath, filters, newOrders, cursor, cursorInclusive, limit);
    }

    public Query startAt(Object... fieldValues) {
        return withCursor(fieldValues, true);
    }

    public Query startAfter(Object... fieldValues) {
        return withCursor(fieldValues, false);
    }

    /**
     * Any number of values is accepted, and values beyond the effective orderings are ignored by
     * compareToCursor. Firestore throws IllegalArgumentException when startAt or startAfter gets
     * more values than there are orderBy clauses.
     */
    private Query withCursor(Object[] fieldValues, boolean inclusive) {
        List<Object> values = new ArrayList<>();
        for (Object value : fieldValues) {
            values.add(LocalFirebase.normalize(value));
        }
        return new Query(firestore, collectionPath, filters, orders, values, inclusive, limit);
    }

    /**
     * Every value is kept, and a negative one means no limit in evaluate. Firestore throws
     * IllegalArgumentException for a limit of zero or less.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, cursor, cursorInclusive, limit);
    }

    /**
     * As with document reads, the returned task has already succeeded when it is returned, while
     * Firestore runs the query asynchronously.
     */
    public Task<QuerySnapshot> get() {
        return firestore.runQuery(this);
    }

    /** Runs the query over the documents of the collection (document id to fields). */
    List<DocumentSnapshot> evaluate(Map<String, Map<String, Object>> documents) {
        final List<Order> effectiveOrders = new ArrayList<>(orders);
        if (effectiveOrders.isEmpty()) {
            for (Filter filter : filters) {
                if (filter.operator != Operator.EQUAL && filter.operator != Operator.ARRAY_CONTAINS) {
                    effectiveOrders.add(new Order(filter.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        final Direction idDirection = effectiveOrders.isEmpty() ? Direction.ASCENDING
                : effectiveOrders.get(effectiveOrders.size() - 1).direction;

        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : new TreeMap<>(documents).entrySet()) {
            if (matchesFilters(document.getValue()) && hasFields(document.getValue(), effectiveOrders)) {
                matches.add(document);
            }
        }
        Collections.sort(matches, new Comparator<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public int compare(Map.Entry<String, Map<String, Object>> a, Map.Entry<String, Map<String, Object>> b) {
                for (Order order : effectiveOrders) {
                    int result = compareValues(field(a.getValue(), order.field), field(b.getValue(), order.field));
                    if (result != 0) {
                        return order.direction == Direction.ASCENDING ? result : -result;
                    }
                }
                int result = a.getKey().compareTo(b.getKey());
                return idDirection == Direction.ASCENDING ? result : -result;
            }
        });
        if (cursor != null) {
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = matches.iterator();
            while (iterator.hasNext()) {
                int position = compareToCursor(iterator.next().getValue(), effectiveOrders);
                if (position < 0 || (position == 0 && !cursorInclusive)) {
                    iterator.remove();
                }
            }
        }
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> match : matches) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(new DocumentSnapshot(match.getValue()));
        }
        return result;
    }

    private boolean matchesFilters(Map<String, Object> data) {
        for (Filter filter : filters) {
            Object value = field(data, filter.field);
            if (value == MISSING) {
                return false;
            }
            boolean matches;
            switch (filter.operator) {
                case EQUAL:
                    matches = sameType(value, filter.value) && compareValues(value, filter.value) == 0;
                    break;
                case ARRAY_CONTAINS:
                    matches = false;
                    if (value instanceof List) {
                        for (Object item : (List<?>) value) {
                            if (sameType(item, filter.value) && compareValues(item, filter.value) == 0) {
                                matches = true;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    if (!sameType(value, filter.value) || value == null) {
                        matches = false;
                        break;
                    }
                    int comparison = compareValues(value, filter.value);
                    matches = filter.operator == Operator.LESS ? comparison < 0
                            : filter.operator == Operator.LESS_OR_EQUAL ? comparison <= 0
                            : filter.operator == Operator.GREATER ? comparison > 0
                            : comparison >= 0;
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    private int compareToCursor(Map<String, Object> data, List<Order> effectiveOrders) {
        for (int i = 0; i < cursor.size() && i < effectiveOrders.size(); i++) {
            Order order = effectiveOrders.get(i);
            int result = compareValues(field(data, order.field), cursor.get(i));
            if (result != 0) {
                return order.direction == Direction.ASCENDING ? result : -result;
            }
        }
        return 0;
    }

    private static boolean hasFields(Map<String, Object> data, List<Order> orders) {
        for (Order order : orders) {
            if (field(data, order.field) == MISSING) {
                return false;
            }
        }
        return true;
    }

    private static Object field(Map<String, Object> data, String fieldPath) {
        Object node = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(part)) {
                return MISSING;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Date) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof List) {
            return 8;
        }
        return 9;
    }

    private static boolean sameType(Object a, Object b) {
        return rank(a) == rank(b);
    }

    static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) {
            return result;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        } else if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            for (int i = 0; i < la.size() && i < lb.size(); i++) {
                result = compareValues(la.get(i), lb.get(i));
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(la.size(), lb.size());
        } else if (a instanceof Map) {
            Iterator<? extends Map.Entry<?, ?>> ia = new TreeMap<Object, Object>((Map<?, ?>) a).entrySet().iterator();
            Iterator<? extends Map.Entry<?, ?>> ib = new TreeMap<Object, Object>((Map<?, ?>) b).entrySet().iterator();
            while (ia.hasNext() && ib.hasNext()) {
                Map.Entry<?, ?> ea = ia.next();
                Map.Entry<?, ?> eb = ib.next();
                result = String.valueOf(ea.getKey()).compareTo(String.valueOf(eb.getKey()));
                if (result == 0) {
                    result = compareValues(ea.getValue(), eb.getValue());
                }
                if (result != 0) {
                    return result;
                }
            }
            return Boolean.compare(ia.hasNext(), ib.hasNext());
        }
        return 0;
    }
}
