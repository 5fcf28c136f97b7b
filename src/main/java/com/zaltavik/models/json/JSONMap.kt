/*
 * Contract for a keyed JSON object that is also an ObservableObject of ObjectData and a
 * FormModelObject. Typed getters return nullable values, and date reads take an optional format.
 * Entries are edited through put, remove, removeAll and mergeJSONMap. The contents can be exported
 * as a plain Kotlin map or a kotlinx JsonObject.
 */
package com.zaltavik.models.json

import com.zaltavik.models.controller.form.FormModelObject
import com.zaltavik.models.reactive.ObjectData
import com.zaltavik.models.reactive.ObservableObject
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.JsonObject

interface JSONMap : JSON, ObservableObject<ObjectData<*, *>>, FormModelObject {

    fun getNumber(key: String): Number?
    fun getInt(key: String): Int?
    fun getFloat(key: String): Float?
    fun getDouble(key: String): Double?
    fun getLong(key: String): Long?
    fun getBoolean(key: String): Boolean?
    fun getString(key: String): String?
    fun getList(key: String): JSONList?
    fun getMap(key: String): JSONMap?
    fun getDate(key: String, dateFormat: String?): LocalDateTime?
    
    fun put(key: String, value: Any?)
    fun mergeJSONMap(json: JSONMap)
    fun hasValue(key: String): Boolean
    fun removeAll()
    fun remove(key: String)
    fun keySet(): Set<String>

    fun toMap(): Map<String, Any?>

    fun getOptBoolean(key: String, default: Boolean): Boolean

    fun toJsonObject(): JsonObject
}
