/*
 * Declares the QueryFilterOperator comparisons, each noted with its symbol; the class has no other
 * members.
 */
package com.zaltavik.shared.service

class EvoualaRestAPIService {

    enum class QueryFilterOperator {
        EQUAL,  // =
        GREATER_THAN,  // >
        LESS_THAN,  // <
        GREATER_OR_EQUAL_THAN, // >=
        LESS_OR_EQUAL_THAN,  // <=
        LIKE // %
    }
}
