/*
 * Converts between a domain type and the JSON model types. Subclasses implement the two
 * single-object convert methods, and the list conversions call them once per element. The
 * protected helpers read typed fields out of a JSONMap or JSONList, and most fall back to the
 * caller's default when the container is null, the field is absent or the value has another shape.
 * The geometry and location readers accept both a keyed map and a positional list, while the
 * toJSON writers emit the map form with the companion keys, so values written here read back
 * through the matching getter. The class holds no state of its own.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.MultiLangAndResValue
import com.zaltavik.models.MultiValue
import com.zaltavik.models.Rect
import com.zaltavik.models.gps.Location
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.Point
import com.zaltavik.models.network.NetworkUrl

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDate

abstract class BaseConverter<TYPE> {
    /**
     * Elements that are not maps, or for which the subclass conversion returns null, are skipped.
     * The result can therefore be shorter than the input, and positions do not line up: for three
     * elements where the second is a string, two objects come back.
     */
    fun convert(jsonObjects: JSONList): List<TYPE> {
        val convertedObjects: MutableList<TYPE> = ArrayList()

        for (i in 0 until jsonObjects.size()) {
            val convertedObject = jsonObjects.getMap(i)?.let { convert(it) }
            if (convertedObject != null) {
                convertedObjects.add(convertedObject)
            }
        }
        return convertedObjects
    }

    /**
     * Each object goes through the subclass's convert(obj), and input order is kept.
     */
    fun convert(objects: List<TYPE>): JSONList {
        val jsonList: JSONList = SimpleJSONList()
        for (obj in objects) {
            jsonList.add(convert(obj))
        }
        return jsonList
    }

    /**
     * Subclasses supply both directions. The map-to-object direction may return null to reject an
     * entry, which the list conversion then drops.
     */
    abstract fun convert(obj: TYPE): JSONMap
    abstract fun convert(jsonObject: JSONMap): TYPE?

    fun merge(objectToMergeTo: TYPE, jsonToMerge: JSONMap) {
    }

    /**
     * A string value becomes a single MultiValue, and any other non-null value is cast to JSONMap.
     * A number or list stored under the key therefore throws ClassCastException instead of falling
     * back to the default. The default is kept only when the container is null, the key is absent
     * or the value is null.
     */
    protected fun getStringMultiValue(
        container: JSONMap?,
        key: String,
        defaultValue: MultiValue<String>? = null
    ): MultiValue<String>? {
        var result = defaultValue
        if (container != null) {
            if (container.hasValue(key)) {
                val o = container[key]
                if (o != null) {
                    if (o is String) {
                        result = MultiValue(o)
                    } else {
                        result = MultiValue(o as JSONMap)
                    }
                }
            }
        }

        return result
    }

    /**
     * The key must not be null, because it is forced non-null before lookup. The default is
     * returned only when no string MultiValue could be read.
     */
    protected open fun getUrlMultiValue(
        container: JSONMap?,
        key: String?,
        defaultValue: MultiValue<NetworkUrl>?
    ): MultiValue<NetworkUrl>? {
        val stringMultiValue = getStringMultiValue(container, key!!, null)
        return if (stringMultiValue != null) buildUrlMultiValue(
            stringMultiValue
        ) else defaultValue
    }

    /**
     * The list-indexed counterpart of the keyed version. It has the same string-or-map rule for
     * the element at the index.
     */
    protected open fun getUrlMultiValue(
        container: JSONList?,
        index: Int,
        defaultValue: MultiValue<NetworkUrl>?
    ): MultiValue<NetworkUrl>? {
        val stringMultiValue = getStringMultiValue(container, index, null)
        return if (stringMultiValue != null) buildUrlMultiValue(
            stringMultiValue
        ) else defaultValue
    }

    /**
     * Copies every key whose value is non-null, wrapping each string in a NetworkUrl. Keys with
     * null values are left out of the result.
     */
    private fun buildUrlMultiValue(values: MultiValue<String>): MultiValue<NetworkUrl> {
        val multiValue = MultiValue<NetworkUrl>()
        for (key in values.keySet()) {
            val value = values[key]
            if (value != null) {
                multiValue[key] = NetworkUrl(value)
            }
        }
        return multiValue
    }

    /**
     * The default is used only when the container is null or the value under the key is not a map.
     * An empty map yields an empty result, not the default.
     */
    protected open fun getUrlMultiLangAndResValue(
        container: JSONMap?,
        key: String,
        defaultValue: MultiLangAndResValue<NetworkUrl>?
    ): MultiLangAndResValue<NetworkUrl>? {
        if (container == null) {
            return defaultValue
        }

        val mapMap = container.getMap(key)
        return if (mapMap != null) buildUrlMultiLangAndResValue(
            mapMap
        ) else defaultValue
    }

    protected open fun getUrlMultiLangAndResValue(
        container: JSONList?,
        index: Int,
        defaultValue: MultiLangAndResValue<NetworkUrl>?
    ): MultiLangAndResValue<NetworkUrl>? {
        if (container == null) {
            return defaultValue
        }

        val mapMap = container.getMap(index)
        return if (mapMap != null) buildUrlMultiLangAndResValue(
            mapMap
        ) else defaultValue
    }

    /**
     * Treats each outer key as the first index and each inner key as the second. For example
     * {"en": {"hd": "u1"}} sets [en, hd] to NetworkUrl("u1"). An inner value that is a plain
     * string becomes whatever single MultiValue the String constructor builds.
     */
    private fun buildUrlMultiLangAndResValue(value: JSONMap): MultiLangAndResValue<NetworkUrl> {
        val multiLangAndResValue = MultiLangAndResValue<NetworkUrl>()
        for (key in value.keySet()) {
            // Runs the keyed string-or-map rule on each inner value, so an inner number or list
            // throws ClassCastException.
            val langMultiValue = getUrlMultiValue(value, key, null)
            if (langMultiValue != null) {
                for (resKey in langMultiValue.keySet()) {
                    multiLangAndResValue[key, resKey] = langMultiValue[resKey]
                }
            }
        }
        return multiLangAndResValue
    }

    /**
     * The default comes back both when the container is null and when the element at the index is
     * not a list.
     */
    protected fun getList(
        container: JSONList?,
        index: Int,
        defaultValue: JSONList
    ): JSONList? {
        var list: JSONList? = defaultValue

        if (container != null) {
            list = container.getList(index)
            if (list == null) {
                list = defaultValue
            }
        }

        return list
    }

    /**
     * Same fallback as the indexed version, but the default may be null here, so callers such as
     * getStringList can detect a missing list.
     */
    protected fun getList(
        container: JSONMap?,
        key: String,
        defaultValue: JSONList?
    ): JSONList? {
        var list: JSONList? = defaultValue

        if (container != null) {
            list = container.getList(key)
            if (list == null) {
                list = defaultValue
            }
        }

        return list
    }

    /**
     * Unlike the keyed version, this has no presence check: the element at the index is read
     * directly, and a non-null non-string element is cast to JSONMap.
     */
    protected fun getStringMultiValue(
        container: JSONList?,
        index: Int,
        defaultValue: MultiValue<String>?
    ): MultiValue<String>? {
        if (container == null) {
            return defaultValue
        }

        var result = defaultValue
        val o = container[index]
        if (o != null) {
            if (o is String) {
                result = MultiValue(o)
            } else {
                result = MultiValue(o as JSONMap)
            }
        }

        return result
    }

    /**
     * A null key returns null rather than the default. A value that is not a map leaves the
     * default in place.
     */
    protected fun getStringHashMap(
        container: JSONMap?,
        key: String?,
        defaultValue: HashMap<String, String>?
    ): HashMap<String, String>? {
        if (key == null) {
            return null
        }

        var result = defaultValue
        if (container != null) {
            if (container.hasValue(key)) {
                val o = container[key]

                // Only string entries are copied, and other entry types are skipped silently. A
                // map holding only numbers therefore yields an empty HashMap, not the default.
                if (o is JSONMap) {
                    result = HashMap()

                    for (k in o.keySet()) {
                        val value = o[k]
                        if (value is String) {
                            result[k] = value
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * The default covers both a null container and a field that getString reports as null.
     */
    protected fun getString(
        json: JSONMap?,
        fieldName: String,
        defaultValue: String? = null
    ): String? {
        if (json == null) {
            return defaultValue
        }

        val value = json.getString(fieldName)
        return value ?: defaultValue
    }

    /**
     * Identical lookup to getString, but both the default and the result are non-null, which saves
     * callers a null check.
     */
    protected fun getStringNotNull(
        json: JSONMap?,
        fieldName: String,
        defaultValue: String
    ): String {
        if (json == null) {
            return defaultValue
        }

        val value = json.getString(fieldName)
        return value ?: defaultValue
    }

    /**
     * The scalar getters below all follow one pattern: a null container or a null typed read
     * yields the default. Each type may have a non-null overload and a nullable one. Passing a
     * non-null default selects the non-null overload as the more specific match, and passing a
     * null default selects the nullable one.
     */
    protected fun getNumber(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Number
    ): Number {
        if (json == null) {
            return defaultValue
        }

        val value = json.getNumber(fieldName)
        return value ?: defaultValue
    }

    /**
     * Non-null default, so the result is never null.
     */
    protected fun getFloat(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Float
    ): Float {
        if (json == null) {
            return defaultValue
        }

        val value = json.getFloat(fieldName)
        return value ?: defaultValue
    }

    /**
     * Nullable counterpart, chosen when the default is null. The result is then null whenever the
     * field is missing.
     */
    protected fun getFloat(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Float?
    ): Float? {
        if (json == null) {
            return defaultValue
        }

        val value = json.getFloat(fieldName)
        return value ?: defaultValue
    }

    protected fun getDouble(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Double
    ): Double {
        if (json == null) {
            return defaultValue
        }

        val value = json.getDouble(fieldName)
        return value ?: defaultValue
    }

    protected fun getInt(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Int
    ): Int {
        if (json == null) {
            return defaultValue
        }

        val value = json.getInt(fieldName)
        return value ?: defaultValue
    }

    protected fun getInt(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Int?
    ): Int? {
        if (json == null) {
            return defaultValue
        }

        val value = json.getInt(fieldName)
        return value ?: defaultValue
    }

    protected fun getLong(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Long
    ): Long {
        if (json == null) {
            return defaultValue
        }

        val value = json.getLong(fieldName)
        return value ?: defaultValue
    }

    protected fun getBoolean(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Boolean
    ): Boolean {
        if (json == null) {
            return defaultValue
        }

        val value = json.getBoolean(fieldName)
        return value ?: defaultValue
    }

    protected fun getBoolean(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Boolean?
    ): Boolean? {
        if (json == null) {
            return defaultValue
        }

        val value = json.getBoolean(fieldName)
        return value ?: defaultValue
    }

    /**
     * Any map under the field produces a Size, and a missing width or height inside it becomes
     * 0.0. For example {"width": 10} yields Size(10.0, 0.0). Only a missing or non-map field
     * returns the default.
     */
    protected open fun getSize(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Size?
    ): Size? {
        if (json == null) {
            return defaultValue
        }

        val value = json.getMap(fieldName)
        return if (value != null) Size(
            getDouble(value, FIELD_WIDTH, 0.0),
            getDouble(value, FIELD_HEIGHT, 0.0)
        ) else defaultValue
    }

    /**
     * Accepts {"latitude": a, "longitude": b} or a two-element list [a, b] with latitude first.
     * For example [48.1, 11.5] yields Location(48.1, 11.5). Any other shape keeps the default.
     */
    protected open fun getLocation(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Location? = null
    ): Location? {
        if (json == null) {
            return defaultValue
        }

        var result = defaultValue

        val o = json[fieldName]
        if (o != null) {
            if (o is JSONMap) {
                val map = o

                // Both keys must be present, otherwise the default is kept. Once present, a value
                // that is not a number reads as 0.0 through getDouble.
                if (map.hasValue(FIELD_LATITUDE) && map.hasValue(FIELD_LONGITUDE)) {
                    val lat = getDouble(map, FIELD_LATITUDE, 0.0)
                    val lng = getDouble(map, FIELD_LONGITUDE, 0.0)
                    result = Location(lat, lng)
                }
            } else if (o is JSONList) {
                val list = o

                // Only exactly two elements are accepted. If either element is not a number, the
                // non-null assertion throws rather than falling back.
                if (list.size() == 2) {
                    val lat = list.getNumber(0)!!.toDouble()
                    val lng = list.getNumber(1)!!.toDouble()
                    result = Location(lat, lng)
                }
            }
        }

        return result
    }

    /**
     * A null location writes an explicit null under the field instead of leaving the field
     * untouched. A non-null one is written in the map form that getLocation reads.
     */
    protected open fun putLocation(
        json: JSONMap, fieldName: String, value: Location?
    ) {
        if (value == null) {
            json.put(fieldName, null)
        } else {
            json.put(
                fieldName, SimpleJSONMap(
                    FIELD_LATITUDE, value.latitude, FIELD_LONGITUDE, value.longitude
                )
            )
        }
    }

    /**
     * The container must be non-null here, unlike the other readers. The accepted shapes are {"x",
     * "y"} or a two-element list [x, y]. In the map form, a present but non-numeric x or y throws
     * because of the non-null assertion.
     */
    protected open fun getPoint(
        json: JSONMap,
        fieldName: String,
        defaultValue: Point?
    ): Point? {
        var result = defaultValue

        val o = json[fieldName]

        if (o != null) {
            if (o is JSONMap) {
                val map = o

                if (map.hasValue(FIELD_X) && map.hasValue(FIELD_Y)) {
                    val x = map.getNumber(FIELD_X)!!.toDouble()
                    val y = map.getNumber(FIELD_Y)!!.toDouble()
                    result = Point(x, y)
                }
            } else if (o is JSONList) {
                val list = o

                if (list.size() == 2) {
                    val x = list.getNumber(0)!!.toDouble()
                    val y = list.getNumber(1)!!.toDouble()
                    result = Point(x, y)
                }
            }
        }

        return result
    }

    /**
     * Expects a nested map and returns its "url" string as plain text. A map without "url" returns
     * null rather than the default, and the default is used only when the field is not a map.
     */
    protected fun getUrl(
        json: JSONMap?,
        fieldName: String,
        defaultValue: String?
    ): String? {
        if (json == null) {
            return defaultValue
        }
        val value = json.getMap(fieldName)
        return if (value != null) value.getString("url") else defaultValue
    }

    /**
     * A map always yields a Rect, even an empty one, which becomes Rect(0.0, 0.0, 0.0, 0.0),
     * because each missing side defaults to 0.0. A list must have exactly four numbers.
     */
    protected open fun getRect(
        json: JSONMap?,
        fieldName: String,
        defaultValue: Rect?
    ): Rect? {
        if (json == null) {
            return defaultValue
        }

        var result = defaultValue

        val o = json[fieldName]
        if (o != null) {
            if (o is JSONMap) {
                val map = o

                val topNumber = map.getNumber(FIELD_TOP)
                val rightNumber = map.getNumber(FIELD_RIGHT)
                val bottomNumber = map.getNumber(FIELD_BOTTOM)
                val leftNumber = map.getNumber(FIELD_LEFT)

                val top = topNumber?.toDouble() ?: 0.0
                val right = rightNumber?.toDouble() ?: 0.0
                val bottom = bottomNumber?.toDouble() ?: 0.0
                val left = leftNumber?.toDouble() ?: 0.0

                result = Rect(top, right, bottom, left)
            } else if (o is JSONList) {
                val list = o

                // Positional order is top, right, bottom, left. So [1, 2, 3, 4] gives top 1.0,
                // right 2.0, bottom 3.0 and left 4.0, matching the Rect constructor order.
                if (list.size() == 4) {
                    val top = list.getNumber(0)!!.toDouble()
                    val right = list.getNumber(1)!!.toDouble()
                    val bottom = list.getNumber(2)!!.toDouble()
                    val left = list.getNumber(3)!!.toDouble()

                    result = Rect(top, right, bottom, left)
                }
            }
        }

        return result
    }

    /**
     * The field name must not be null. The string is parsed with kotlinx.datetime's toLocalDate,
     * which expects the ISO year-month-day form. A missing field or a string that fails to parse
     * leaves the default.
     */
    protected open fun getDate(
        jsonObject: JSONMap?,
        fieldName: String?,
        defaultValue: LocalDate? = null,
    ): LocalDate? {
        var date = defaultValue
        val dateString = getString(jsonObject, fieldName!!, null)
        if (dateString != null) {
            // Every parse failure is caught and discarded, so bad input can never propagate out of
            // this getter.
            try {
                date = dateString.toLocalDate()
            } catch (t: Throwable) {
            }
        }
        return date
    }

    /**
     * Non-string elements are skipped. An empty or all-non-string list gives an empty list, and
     * the default is returned only when the field is not a list.
     */
    protected fun getStringList(
        jsonObject: JSONMap?, fieldName: String, defaultValue: List<String>? = null
    ): List<String>? {
        val list: JSONList? = getList(jsonObject, fieldName, null)

        return if (list != null) {
            val stringList: MutableList<String> = ArrayList()

            for (i in 0 until list.size()) {
                val s = list.getString(i)

                if (s != null) {
                    stringList.add(s)
                }
            }

            stringList
        } else {
            defaultValue
        }
    }

    /**
     * Writes the keyed map form that getRect reads, not the positional list. A null rect gives
     * null.
     */
    protected open fun toJSON(rect: Rect?): JSONMap? {
        if (rect == null) {
            return null
        }
        val json: JSONMap = SimpleJSONMap()
        json.put(FIELD_TOP, rect.top)
        json.put(FIELD_RIGHT, rect.right)
        json.put(FIELD_BOTTOM, rect.bottom)
        json.put(FIELD_LEFT, rect.left)
        return json
    }

    /**
     * Produces the {"x", "y"} shape that getPoint accepts.
     */
    protected open fun toJSON(point: Point?): JSONMap? {
        if (point == null) {
            return null
        }
        val json: JSONMap = SimpleJSONMap()
        json.put(FIELD_X, point.x)
        json.put(FIELD_Y, point.y)
        return json
    }

    /**
     * Writes width and height under the same keys getSize reads.
     */
    protected open fun toJSON(size: Size?): JSONMap? {
        if (size == null) {
            return null
        }
        val json: JSONMap = SimpleJSONMap()
        json.put(FIELD_WIDTH, size.width)
        json.put(FIELD_HEIGHT, size.height)
        return json
    }

    /**
     * Same map layout that putLocation stores and getLocation reads back.
     */
    protected open fun toJSON(location: Location?): JSONMap? {
        if (location == null) {
            return null
        }
        val json: JSONMap = SimpleJSONMap()
        json.put(FIELD_LATITUDE, location.latitude)
        json.put(FIELD_LONGITUDE, location.longitude)
        return json
    }

    /**
     * These keys are shared by the getters and the toJSON writers. Changing one changes both the
     * format that is written and the format that is read, so existing stored data would stop
     * matching.
     */
    companion object {
        const val FIELD_WIDTH = "width"
        const val FIELD_HEIGHT = "height"
        const val FIELD_LATITUDE = "latitude"
        const val FIELD_LONGITUDE = "longitude"
        const val FIELD_X = "x"
        const val FIELD_Y = "y"
        const val FIELD_TOP = "top"
        const val FIELD_RIGHT = "right"
        const val FIELD_BOTTOM = "bottom"
        const val FIELD_LEFT = "left"
        const val FIELD_CHOICE_VALUE = "value"
        const val FIELD_CHOICE_LABEL = "label"
        const val FIELD_CHOICE_DESCRIPTION = "description"
        const val FIELD_CHOICE_ID = "id"
    }
}
