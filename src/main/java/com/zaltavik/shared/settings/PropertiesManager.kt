/*
 * Base for file-backed key/value stores: subclasses supply how a Props map is read from and
 * written to a file. This class holds that map in memory and offers typed getters and setters that
 * convert to and from strings. Setters only change memory, so saveValues must follow to persist
 * them, and loadValues replaces the whole in-memory map.
 */
package com.zaltavik.shared.settings

import com.zaltavik.shared.system.FileManager

import korlibs.io.util.Props

abstract class PropertiesManager(private val fileManager: FileManager) {
    private var values: Props = Props()

    fun setup() {
        loadValues()
    }

    fun loadValues() {
        // Clearing first drops any keys removed from the file since the last load.
        values.clear()
        getValuesFromFile(fileManager)?.let {
            values.putAll(it)
        }
    }

    fun saveValues() {
        setValuesToFile(values, fileManager)
    }

    protected abstract fun getValuesFromFile(fileManager: FileManager): Props?
    protected abstract fun setValuesToFile(values: Props, fileManager: FileManager)

    /**
     * Stored text that is not a number makes toInt throw NumberFormatException; the same holds for
     * the other numeric getters.
     */
    fun getInteger(key: String, defaultValue: Int): Int =
        values.getProperty(key, defaultValue.toString())!!.toInt()

    fun setInteger(key: String, value: Int) {
        values[key] = value.toString()
    }

    fun getFloat(key: String, defaultValue: Float): Float =
        values.getProperty(key, defaultValue.toString())!!.toFloat()

    fun setFloat(key: String, value: Float) {
        values[key] = value.toString()
    }

    fun getDouble(key: String, defaultValue: Double): Double =
        values.getProperty(key, defaultValue.toString())!!.toDouble()

    fun setDouble(key: String, value: Double) {
        values[key] = value.toString()
    }

    /**
     * A missing or empty entry yields defaultValue; otherwise only "true" in any letter case gives
     * true, and any other text gives false.
     */
    fun getBoolean(key: String, defaultValue: Boolean?): Boolean? =
        values.getProperty(key, "")!!.let { property ->
            if (property.isNotEmpty()) property.toBoolean() else defaultValue
        }

    fun setBoolean(key: String, value: Boolean) {
        values[key] = value.toString()
    }

    fun getString(key: String, defaultValue: String): String? =
        values.getProperty(key, defaultValue)

    fun getStringNotNull(key: String, defaultValue: String): String =
        values.getPropertyNoNull(key, defaultValue)



    /**
     * A null value deletes the key instead of storing it.
     */
    fun setString(key: String, value: String?) {
        value?.let {
            values[key] = it
        } ?: values.remove(key)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return values.getProperty(key, defaultValue.toString())!!.toLong()
    }

    fun setLong(key: String, value: Long) {
        values[key] = value.toString()
    }

    open fun removeProperty(key: String){
        values.remove(key)
    }

}
