/*
 * Adapts a JSONMap to TokenDataObject. Descriptive properties are read straight from the json.
 * Token lookups check fixed names answered by constructor fields first, then fall back to json
 * keys. The public constructors supply only json, so those fields stay null there.
 */
package com.zaltavik.models.token

import com.zaltavik.models.MultiValue
import com.zaltavik.models.form.Info
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

class JSONMapTokenDataObject internal constructor(
    private val publisherId: String?,
    private val mapBundleId: String?,
    private val mapId: String?,
    private val mapObjectId: String?,
    private val json: JSONMap?,
    private val dataId: String?
) : TokenDataObject {
    /**
     * With dataId null, the "id" token falls through to the id property and so comes from json.
     */
    constructor(json: JSONMap?) : this(null, null, null, null, json, null)

    constructor(map: Map<String, Any?>) : this(SimpleJSONMap(map))

    // The json value takes precedence over dataId when json is present
    override val id: String?
        get() {
            var id: String? = dataId
            if (json != null) {
                id = json.getString("id")
            }
            return id
        }
    /**
     * Reads the "type" key; it is null when there is no json.
     */
    override val type: String?
        get() = json?.getString("type")
    /**
     * Wraps the "name" sub-map in a MultiValue; it is null when there is no json or getMap yields
     * no map.
     */
    override val name: MultiValue<String>?
        get() {
            val map = json?.getMap("name")
            return if (map != null) MultiValue(map) else null
        }
    /**
     * Same pattern as name, using the "summary" key.
     */
    override val summary: MultiValue<String>?
        get() {
            val map = json?.getMap("summary")
            return if (map != null) MultiValue(map) else null
        }
    override val label: MultiValue<String>?
        get() {
            val map = json?.getMap("label")
            return if (map != null) MultiValue(map) else null
        }

    /**
     * Branch order decides the result. For token "id" with dataId "d1" and json id "j1", this
     * returns "d1", although the id property returns "j1". The map tokens and publisherId return
     * their fields even when null and never consult json. Any other non-null name is looked up in
     * json, and a null name gives null.
     */
    override fun getTokenValue(tokenName: String?): Any? {
        return if (dataId != null && TOKEN_ID == tokenName) {
            dataId
        } else if (TOKEN_MAP_BUNDLE_ID == tokenName) {
            mapBundleId
        } else if (TOKEN_MAP_ID == tokenName) {
            mapId
        } else if (TOKEN_MAP_OBJECT_ID == tokenName) {
            mapObjectId
        } else if (TOKEN_PUBLISHER_ID == tokenName) {
            publisherId
        } else if (TOKEN_ID.contentEquals(tokenName)) {
            id
        } else if (tokenName != null) {
            json?.get(tokenName)
        } else null
    }

    /**
     * Stringifies whatever getTokenValue found, and null stays null.
     */
    override fun getTokenStringValue(tokenName: String?): String? {
        return getTokenValue(tokenName)?.toString()
    }

    /**
     * This source holds no Info, so the result is always null.
     */
    override fun getInfoById(id: String?): Info? {
        return null
    }

    /**
     * Token names answered from constructor fields rather than from json keys.
     */
    companion object {
        const val TOKEN_ID = "id"
        const val TOKEN_MAP_BUNDLE_ID = "mapBundleId"
        const val TOKEN_MAP_ID = "mapId"
        const val TOKEN_MAP_OBJECT_ID = "mapObjectId"
        const val TOKEN_PUBLISHER_ID = "publisherId"
    }
}
