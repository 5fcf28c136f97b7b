/*
 * Contract for an ordered, mutable JSON array: typed reads by index, in-place edits, and
 * conversion to Kotlin arrays, plain lists, string lists and kotlinx JsonArray trees.
 */
package com.zaltavik.models.json

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.JsonArray

interface JSONList : JSON, Iterable<Any?> {

    override fun iterator(): Iterator<Any?>

    fun getString(index: Int): String?
    fun getNumber(index: Int): Number?
    fun getDate(index: Int, dateFormat: String?): LocalDateTime?

    fun getList(index: Int): JSONList?
    fun getMap(index: Int): JSONMap?

    operator fun get(index: Int): Any?
    fun add(value: Any?)
    fun addAll(values: Collection<Any?>)
    fun addAll(values: Array<Any?>)
    fun addAll(values: JSONList)
    /**
     * With an Int argument, Kotlin overload resolution picks this index overload, so removing a
     * stored Int by value needs the argument typed as Any.
     */
    fun remove(index: Int) : Any?
    fun remove(value: Any): Any?
    fun toStringList(): List<String>

    fun contains(value: Any?): Boolean
    fun clear()
    fun size(): Int

    fun toArray(): Array<Any?>
    fun toList(): List<Any?>
    fun toJsonArray() : JsonArray
}
