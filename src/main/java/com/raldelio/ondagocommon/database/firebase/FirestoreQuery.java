/*
 * Describes a Firestore query as a mutable, chainable value: a fixed path, an ordered list of
 * field filters, one ordering field with its direction, one start cursor and a result limit.
 * Instances come only from create or createFrom, because the constructor is private. Each setter
 * changes this instance and returns it. Later calls replace the ordering, cursor and limit, while
 * where calls add up. Getters expose the cursor as one value plus a flag, derived from which of
 * two stored values is non-null. Equality and hashing cover every stored field.
 */
package com.raldelio.ondagocommon.database.firebase;

import java.util.ArrayList;
import java.util.List;

/**
 * A class holding informations about a query to Firebase Firestore: filters, ordering, starting
 * point and maximum number of results.
 */
@Deprecated
public class FirestoreQuery {

    /**
     * Comparison kinds a QueryFilter can carry. QueryFilter.equals compares them by identity,
     * which holds for enum constants.
     */
    public enum Operator {
        EQUALS, LESS, GREATER, LESS_OR_EQUALS, GREATER_OR_EQUALS, ARRAY_CONTAINS;
    }

    /**
     * Final and never reassigned, so it is never null. Filters are kept in the order where was
     * called, and duplicates are kept.
     */
    private final List<QueryFilter> filters = new ArrayList<>();
    private String orderByFieldId;
    private boolean orderByAscending;
    private String startFieldId;

    /**
     * startAt and startAfter share startFieldId. startAt also clears any startAfter value, but
     * startAfter does not clear the value set by startAt.
     */
    private Object startAtValue;
    private Object startAfterValue;
    /**
     * Stays -1 until nbMaxResults is called. Any int passed is stored as given.
     */
    private int nbMaxResults = -1;

    /**
     * The only field fixed at construction. No setter changes it, so a query never moves to
     * another path.
     */
    private final String path;

    private FirestoreQuery(String path) { this.path = path; }

    public static FirestoreQuery create(String path) {
        return new FirestoreQuery(path);
    }
    /**
     * Copies every field into a new instance. The filters go into a fresh list, so a later where
     * or clearWhere on either query leaves the other unchanged. The QueryFilter objects themselves
     * are shared, and their fields are final.
     */
    public static FirestoreQuery createFrom(FirestoreQuery other) {
        FirestoreQuery query = new FirestoreQuery(other.getPath());
        query.filters.addAll(other.filters);
        query.orderByFieldId = other.orderByFieldId;
        query.orderByAscending = other.orderByAscending;
        query.startFieldId = other.startFieldId;
        query.startAtValue = other.startAtValue;
        query.startAfterValue = other.startAfterValue;
        query.nbMaxResults = other.nbMaxResults;
        return query;
    }

    /**
     * Appends rather than replaces, so where("a", EQUALS, 1).where("a", EQUALS, 1) holds two equal
     * filters.
     */
    public FirestoreQuery where(String field, Operator operator, Object value) {
        filters.add(new QueryFilter(field, operator, value));
        return this;
    }
    public FirestoreQuery clearWhere() {
        filters.clear();
        return this;
    }
    /**
     * Only one ordering is held, so a second call replaces both the field and the direction.
     */
    public FirestoreQuery orderBy(String fieldId, boolean ascending) {
        this.orderByFieldId = fieldId;
        this.orderByAscending = ascending;
        return this;
    }
    public FirestoreQuery startAt(String fieldId, Object value) {
        this.startFieldId = fieldId;
        this.startAtValue = value;
        this.startAfterValue = null;
        return this;
    }
    /**
     * Leaves startAtValue in place. For example, startAt("a", 1).startAfter("b", 2) gives
     * startFieldId "b", isStartAfter true and getStartValue 2. The stored 1 still counts in equals
     * and hashCode.
     */
    public FirestoreQuery startAfter(String fieldId, Object value) {
        this.startFieldId = fieldId;
        this.startAfterValue = value;
        return this;
    }
    /**
     * Overwrites any earlier limit. No range is enforced here.
     */
    public FirestoreQuery nbMaxResults(int nbMaxResults) {
        this.nbMaxResults = nbMaxResults;
        return this;
    }

    public String getPath() { return path; }
    /**
     * Returns the live list, so a caller adding or removing entries changes this query's filters
     * directly.
     */
    public List<QueryFilter> getFilters() { return filters; }
    public String getOrderByFieldId() { return orderByFieldId; }
    public boolean isOrderbyAscending() { return orderByAscending; }
    public String getStartFieldId() { return startFieldId; }
    /**
     * Driven only by whether startAfterValue is non-null. After startAfter("f", null), this
     * returns false and getStartValue falls back to startAtValue.
     */
    public boolean isStartAfter() { return startAfterValue != null; }
    /**
     * Picks startAfterValue when it is set and otherwise startAtValue, which may itself be null
     * when no cursor was given.
     */
    public Object getStartValue() { return startAfterValue == null ? startAtValue : startAfterValue; }
    public int getNbMaxResults() { return nbMaxResults; }

    @Override
    public int hashCode() {
        // Mixes all eight fields with the factor 31. The booleans use 1231 and 1237, the values
        // Boolean.hashCode gives, so queries that are equal under equals hash the same.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filters == null) ? 0 : filters.hashCode());
        result = prime * result + nbMaxResults;
        result = prime * result + (orderByAscending ? 1231 : 1237);
        result = prime * result + ((orderByFieldId == null) ? 0 : orderByFieldId.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((startAfterValue == null) ? 0 : startAfterValue.hashCode());
        result = prime * result + ((startAtValue == null) ? 0 : startAtValue.hashCode());
        result = prime * result + ((startFieldId == null) ? 0 : startFieldId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Compares each field null-aware. Both cursor values are compared, so two queries with the
        // same getStartValue can still differ.
        FirestoreQuery other = (FirestoreQuery) obj;
        if (filters == null) {
            if (other.filters != null) {
                return false;
            }
        } else if (!filters.equals(other.filters)) {
            return false;
        }
        if (nbMaxResults != other.nbMaxResults) {
            return false;
        }
        if (orderByAscending != other.orderByAscending) {
            return false;
        }
        if (orderByFieldId == null) {
            if (other.orderByFieldId != null) {
                return false;
            }
        } else if (!orderByFieldId.equals(other.orderByFieldId)) {
            return false;
        }
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        if (startAfterValue == null) {
            if (other.startAfterValue != null) {
                return false;
            }
        } else if (!startAfterValue.equals(other.startAfterValue)) {
            return false;
        }
        if (startAtValue == null) {
            if (other.startAtValue != null) {
                return false;
            }
        } else if (!startAtValue.equals(other.startAtValue)) {
            return false;
        }
        if (startFieldId == null) {
            if (other.startFieldId != null) {
                return false;
            }
        } else if (!startFieldId.equals(other.startFieldId)) {
            return false;
        }
        return true;
    }

    /**
     * An immutable field, operator and value triple. It is value-compared so that filter lists of
     * two queries can be checked for equality.
     */
    public static class QueryFilter {
        private final String field;
        private final Operator operator;
        private final Object value;
        public QueryFilter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
        public String getField() { return this.field; }
        public Operator getOperator() { return this.operator; }
        public Object getValue() { return this.value; }
        @Override public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((field == null) ? 0 : field.hashCode());
            result = prime * result + ((operator == null) ? 0 : operator.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }
        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            QueryFilter other = (QueryFilter) obj;
            if (field == null) {
                if (other.field != null) {
                    return false;
                }
            } else if (!field.equals(other.field)) {
                return false;
            }
            // Reference comparison is enough because each Operator constant exists once.
            if (operator != other.operator) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return true;
        }

    }
}
