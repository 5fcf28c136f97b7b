/*
 * Converts a Datasource to and from a JSONMap, with the two convert overloads acting as inverse
 * mappings over the same key constants. Reading fills a new Datasource field by field and falls
 * back to defaults for absent or unrecognised values. It hands filter predicates, field mappings
 * and pictogram mappings to the three converters this instance holds. Writing omits each value
 * that equals its read-side default, so those keys read back as the same defaults. The nested
 * converters are created once per instance and reused by both directions.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.map.datasource.Datasource
import korlibs.io.util.UUID

class DatasourceConverter : BaseConverter<Datasource>() {

    /**
     * Both convert overloads use these keys, so changing one changes what is read and what is
     * written, and documents stored under the old key are no longer read for that field.
     */
    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_TYPE: String = "type"
        const val FIELD_GEOMETRY_TYPE: String = "geometryType"
        const val FIELD_URL: String = "url"
        const val FIELD_MBTILES_FILE_NAME = "mbtilesFileName"
        const val FIELD_TILE_SERVER_PROTOCOL: String = "tileServerProtocol"
        const val FIELD_TILE_SIZE: String = "tileSize"
        const val FIELD_IMAGE_FORMAT: String = "imageFormat"
        const val FIELD_FILTER_PREDICATE: String = "filterPredicate"
        const val FIELD_KEEP_LOCAL_COPY: String = "keepLocalCopy"
        const val FIELD_INTERACTIVE: String = "interactive"
        const val FIELD_FEATURE_TITLE_TEMPLATE: String = "featureTitleTemplate"
        const val FIELD_FEATURE_DESCRIPTION_TEMPLACE: String = "featureDescriptionTemplate"
        const val FIELD_FIELDS_MAPPING: String = "fieldsMapping"
        /**
         * The key string is "pictogramsPredicate", and both directions use this constant for the
         * pictogram mappings list.
         */
        const val FIELD_PICTOGRAMS_MAPPING: String = "pictogramsPredicate"
        const val FIELD_SHIELD_LABEL_ID: String = "shield_label"
    }

    private val predicateConverter = PredicateConverter()
    private val datasourceFieldMappingConverter = DatasourceFieldMappingConverter()
    private val pictogramsMappingConverter = PictogramsMappingConverter()

    override fun convert(jsonObject: JSONMap): Datasource {
        // A document without an id gets a fresh random UUID, so reading the same id-less JSON
        // twice gives two Datasources with different ids, and the write side then persists the
        // generated id.
        val datasource = Datasource(getStringNotNull(jsonObject, FIELD_ID, UUID.randomUUID().toString()))
        // The text is upper-cased before valueOf, so "abc" and "ABC" match the same constant. A
        // missing key and a name that valueOf rejects both end in DEFAULT_DATASOURCE_TYPE.
        datasource.type = getString(jsonObject, FIELD_TYPE, null)?.let {
            try {
                Datasource.DatasourceType.valueOf(it.uppercase())
            } catch (e: Exception) {
                Datasource.DEFAULT_DATASOURCE_TYPE
            }
        } ?: Datasource.DEFAULT_DATASOURCE_TYPE
        // Unlike type, an unknown or missing geometry name yields null rather than a default, and
        // the write side then leaves the key out.
        datasource.geometryType = getString(jsonObject, FIELD_GEOMETRY_TYPE, null)?.let {
            try {
                MapObject.GeometryType.valueOf(it.uppercase())
            } catch (e: Exception) {
                null
            }
        }
        datasource.url = getString(jsonObject, FIELD_URL, null)
        datasource.mbtilesFileName = getString(jsonObject, FIELD_MBTILES_FILE_NAME, null)
        // Works like type: a missing or unknown protocol becomes DEFAULT_TILE_SERVER_PROTOCOL,
        // which the write side does not emit.
        datasource.tileServerProtocol = getString(jsonObject, FIELD_TILE_SERVER_PROTOCOL, null)?.let {
            try {
                Datasource.TileServerProtocol.valueOf(it.uppercase())
            } catch (e: Exception) {
                Datasource.DEFAULT_TILE_SERVER_PROTOCOL
            }
        } ?: Datasource.DEFAULT_TILE_SERVER_PROTOCOL
        // The 256 and "png" defaults must match the literals checked on the write side. A tile
        // size of 512 is written and read back as 512, while 256 is omitted and restored here.
        datasource.tileSize = getInt(jsonObject, FIELD_TILE_SIZE, 256)
        datasource.imageFormat = getStringNotNull(jsonObject, FIELD_IMAGE_FORMAT, "png")
        // Only a present map replaces filterPredicate; otherwise the value the Datasource was
        // constructed with is kept.
        jsonObject.getMap(FIELD_FILTER_PREDICATE)?.let { predicateObject ->
            datasource.filterPredicate = predicateConverter.convert(predicateObject)
        }
        datasource.keepLocalCopy = getBoolean(jsonObject, FIELD_KEEP_LOCAL_COPY, false)
        datasource.interactive = getBoolean(jsonObject, FIELD_INTERACTIVE, true)
        datasource.titleTemplate = getStringMultiValue(jsonObject, FIELD_FEATURE_TITLE_TEMPLATE, null)
        datasource.descriptionTemplate = getStringMultiValue(jsonObject, FIELD_FEATURE_DESCRIPTION_TEMPLACE, null)
        // Each list is passed whole to its converter. A missing key leaves the field untouched,
        // and the write side likewise skips null lists.
        jsonObject.getList(FIELD_FIELDS_MAPPING)?.let { fields -> datasource.fieldsMapping = datasourceFieldMappingConverter.convert(fields) }
        jsonObject.getList(FIELD_PICTOGRAMS_MAPPING)?.let { fields -> datasource.pictogramsMappings = pictogramsMappingConverter.convert(fields) }
        datasource.shieldLabelId = getString(jsonObject, FIELD_SHIELD_LABEL_ID, null)
        return datasource
    }

    /**
     * Writes id and type in every case, and every other key only when it is set or differs from
     * the default the read side would apply.
     */
    override fun convert(obj: Datasource): JSONMap {
        val jsonObject: JSONMap = SimpleJSONMap()
        jsonObject.put(FIELD_ID, obj.id)
        // The enum name is written as it is, and the read side upper-cases before valueOf, so the
        // value round-trips.
        jsonObject.put(FIELD_TYPE, obj.type.toString())
        if (obj.geometryType != null) {
            jsonObject.put(FIELD_GEOMETRY_TYPE, obj.geometryType.toString())
        }
        if (obj.url != null) {
            jsonObject.put(FIELD_URL, obj.url)
        }
        if (obj.mbtilesFileName != null) {
            jsonObject.put(FIELD_MBTILES_FILE_NAME, obj.mbtilesFileName)
        }
        if (obj.tileServerProtocol != Datasource.DEFAULT_TILE_SERVER_PROTOCOL) {
            jsonObject.put(FIELD_TILE_SERVER_PROTOCOL, obj.tileServerProtocol)
        }
        if (obj.tileSize != 256) {
            jsonObject.put(FIELD_TILE_SIZE, obj.tileSize)
        }
        if (obj.imageFormat != "png") {
            jsonObject.put(FIELD_IMAGE_FORMAT, obj.imageFormat)
        }
        val filterPredicate = obj.filterPredicate
        if (filterPredicate != null) {
            jsonObject.put(FIELD_FILTER_PREDICATE, predicateConverter.convert(filterPredicate))
        }
        // Written only when true, matching the read default of false.
        if (obj.keepLocalCopy) {
            jsonObject.put(FIELD_KEEP_LOCAL_COPY, obj.keepLocalCopy)
        }
        // Only false is written, because an absent key reads back as true.
        if (!obj.interactive) {
            jsonObject.put(FIELD_INTERACTIVE, obj.interactive)
        }
        if (obj.titleTemplate != null) {
            jsonObject.put(FIELD_FEATURE_TITLE_TEMPLATE, obj.titleTemplate!!.toJSONMap())
        }
        if (obj.descriptionTemplate != null) {
            jsonObject.put(FIELD_FEATURE_DESCRIPTION_TEMPLACE, obj.descriptionTemplate!!.toJSONMap())
        }
        obj.fieldsMapping?.let { fields ->
            jsonObject.put(FIELD_FIELDS_MAPPING, datasourceFieldMappingConverter.convert(fields))
        }
        obj.pictogramsMappings?.let { pictograms ->
            jsonObject.put(FIELD_PICTOGRAMS_MAPPING, pictogramsMappingConverter.convert(pictograms))
        }
        if (obj.shieldLabelId != null) {
            jsonObject.put(FIELD_SHIELD_LABEL_ID, obj.shieldLabelId)
        }
        return jsonObject
    }
}
