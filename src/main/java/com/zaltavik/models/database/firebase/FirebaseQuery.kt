/*
 * Carries the settings of one database operation: a read path with once, local-copy and
 * cache-bypass flags, keyed writes, a delete path, and an orderBy/equalTo filter. Values are fixed
 * at construction.
 */
package com.zaltavik.models.database.firebase

import com.zaltavik.models.json.JSON

data class FirebaseQuery(
    private val readPath: List<String>?,
    private val readOnce: Boolean,
    private val keepLocalCopy: Boolean,
    private val bypassLocalCache: Boolean,
    private val writes: Map<String, JSON?>?,
    private val deletePath: List<String>?,
    private val orderBy: String?,
    private val equalTo: String?
) {
    /**
     * The fields are private, so these getters are the only read access outside the generated
     * data-class members.
     */
    fun getReadPath(): List<String>? = readPath
    fun isReadOnce(): Boolean = readOnce
    fun isKeepLocalCopy(): Boolean = keepLocalCopy
    fun isBypassLocalCache(): Boolean = bypassLocalCache
    fun getWrites(): Map<String, JSON?>? = writes
    fun getDeletePath(): List<String>? = deletePath
    fun getOrderBy(): String? = orderBy
    fun getEqualTo(): String? = equalTo
}
