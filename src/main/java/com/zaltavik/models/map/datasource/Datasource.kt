package com.zaltavik.models.map.datasource

import com.zaltavik.models.MultiValue
import com.zaltavik.models.PictogramsMapping
import com.zaltavik.models.Predicate
import com.zaltavik.models.map.MapObject

/**
 * Datasource class.
 *
 * Use this class to configure a Datasource whose features will be displayed on your map.
 *
 * To configure the appearance of your features, you will need
 * to create Style objects that apply to one or more datasources.
 */
data class Datasource(
    var id: String,

    /** Type of the datasource, must be set accordingly to one of the [DatasourceType] values */
    var type: DatasourceType = DEFAULT_DATASOURCE_TYPE,

    var geometryType: MapObject.GeometryType? = null,

    /**
     * Valid URL to the datasource source. Use accordingly to [type]:
     * * [DatasourceType.EMPTY]: this should stay null.
     * * [DatasourceType.WMS_SERVICE]: this should be a valid query template that produces map images corresponding
     *   to the bounding box given in the query parameters of the request.
     * * [DatasourceType.RASTER_TILE_SERVICE]: this should be a valid query template that produces map images
     *   according the x, y, and z parameters of the request (or s, x, y and z parameters for TMS services).
     * * [DatasourceType.MAPBOX_STYLE]: this should be the URL to a Mapbox style. The URL format should be
     *   `mapbox://styles/<username>/<styleId>`. Must not be null if type is [DatasourceType.MAPBOX_STYLE].
     *   **Note**: the style id must match one of the Mapbox source styles, used to determine which layers are
     *   below the data layers, and which layers are above.
     * * [DatasourceType.GEOJSON]: this should be an URL to a file following the GeoJSON standard.
     *   Must not be null if type is [DatasourceType.GEOJSON].
     * * [DatasourceType.EVOUALAJSON]: this should be an URL to a file following the Evouala standard.
     *   Must not be null if type is [DatasourceType.EVOUALAJSON]
     * * [DatasourceType.EVOUALA_DATASOURCE]: this should be a datasource id. The datasource id must be
     *   authorized for the application.
     *   Must not be null if type is [DatasourceType.EVOUALA_DATASOURCE]
     */
    var url: String? = null,

    var mbtilesFileName: String? = null,

    /** Only applies to datasources of type [DatasourceType.RASTER_TILE_SERVICE]. You can use this to switch
     * from the default Y coordinate system to the TMS one.
     * **Note**: the switch can just as well be done directly at the URL level; you should use whichever is
     * the most simple in your case. */
    var tileServerProtocol: TileServerProtocol = DEFAULT_TILE_SERVER_PROTOCOL,

    /** Only applies to datasources of type [DatasourceType.RASTER_TILE_SERVICE]. You can use this to switch
     * from the standard 256 tile size to the retina one choosing 512. */
    var tileSize: Int = DEFAULT_TILE_SIZE,

    /** Only applies to datasources of type [DatasourceType.RASTER_TILE_SERVICE]. Represents the image format
     * of the returned tile files. You should only change this if you know if the service returns other than
     * `png`-type image files. */
    var imageFormat: String = DEFAULT_IMAGE_FORMAT,

    /** Filter predicate for GEOJSON, EVOUALAJSON, EVOUALA_DATASOURCE datasources */
    var filterPredicate: Predicate? = null,

    /** Only applies to datasources of type [DatasourceType.EVOUALA_DATASOURCE]. If set to true, download all datasource items on the device. */
    var keepLocalCopy: Boolean = DEFAULT_KEEP_LOCAL_COPY,

    /** Used to set the title of the [MapObject]s representing features of the datasource,
     * required for [DatasourceType.GEOJSON], [DatasourceType.EVOUALA_DATASOURCE],
     * [DatasourceType.EVOUALAJSON] and [DatasourceType.VECTOR_TILES].
     * If the template uses Evouala field placeholders, a [DatasourceFieldMapping] must be created
     * using the same datasourceId and field key. */
    var titleTemplate: MultiValue<String>? = null,

    /** Used to set the description of the [MapObject]s representing features of the datasource. */
    var descriptionTemplate: MultiValue<String>? = null,

    /** List of [DatasourceFieldMapping] instances to match this datasource's fields to the data model ones. */
    var fieldsMapping: List<DatasourceFieldMapping>? = null,

    /** List of [PictogramsMapping] instances to handle conditional icon images. */
    var pictogramsMappings: List<PictogramsMapping>? = null,

    var shieldLabelId: String? = null,

    /**
     * Set to false in order to disable touch on the layer.
     */
    var interactive: Boolean = DEFAULT_INTERACTIVE
) {

    // interactive is left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Datasource

        // Compares every constructor property except interactive. Two datasources differing only
        // in touch enablement are equal, so sets and map keys treat them as one.
        if (id != other.id) return false
        if (type != other.type) return false
        if (geometryType != other.geometryType) return false
        if (url != other.url) return false
        if (mbtilesFileName != other.mbtilesFileName) return false
        if (tileServerProtocol != other.tileServerProtocol) return false
        if (tileSize != other.tileSize) return false
        if (imageFormat != other.imageFormat) return false
        if (filterPredicate != other.filterPredicate) return false
        if (keepLocalCopy != other.keepLocalCopy) return false
        if (titleTemplate != other.titleTemplate) return false
        if (descriptionTemplate != other.descriptionTemplate) return false
        if (fieldsMapping != other.fieldsMapping) return false
        if (pictogramsMappings != other.pictogramsMappings) return false
        if (shieldLabelId != other.shieldLabelId) return false

        return true
    }

    /**
     * Must hash exactly the fields that equals compares. Adding a property to one without the
     * other breaks hashed collections. Each step multiplies by 31; a null property adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + (geometryType?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (mbtilesFileName?.hashCode() ?: 0)
        result = 31 * result + tileServerProtocol.hashCode()
        // The Int is added as is. For example, tileSize 512 adds 512 after the multiply.
        result = 31 * result + tileSize
        result = 31 * result + imageFormat.hashCode()
        result = 31 * result + (filterPredicate?.hashCode() ?: 0)
        // On the JVM, a Boolean hashes to 1231 for true and 1237 for false.
        result = 31 * result + keepLocalCopy.hashCode()
        result = 31 * result + (titleTemplate?.hashCode() ?: 0)
        result = 31 * result + (descriptionTemplate?.hashCode() ?: 0)
        // List hashing and equality depend on element order, so the same mappings in another order
        // give an unequal datasource.
        result = 31 * result + (fieldsMapping?.hashCode() ?: 0)
        result = 31 * result + (pictogramsMappings?.hashCode() ?: 0)
        result = 31 * result + (shieldLabelId?.hashCode() ?: 0)
        return result
    }

    enum class TileServerProtocol {
        XYZ, TMS
    }

    enum class DatasourceType {
        EMPTY,
        WMS_SERVICE,
        RASTER_TILE_SERVICE,
        MAPBOX_STYLE,
        GEOJSON,
        EVOUALAJSON,
        EVOUALA_DATASOURCE,
        VECTOR_TILES
    }

    /**
     * The enum defaults are plain val because const only accepts primitives and String.
     */
    companion object {
        /**
         * With the EMPTY default, a datasource built from an id alone keeps url null, which that
         * type requires.
         */
        val DEFAULT_DATASOURCE_TYPE = DatasourceType.EMPTY

        const val DEFAULT_TILE_SIZE = 256

        const val DEFAULT_IMAGE_FORMAT = "png"

        val DEFAULT_TILE_SERVER_PROTOCOL = TileServerProtocol.XYZ

        const val DEFAULT_KEEP_LOCAL_COPY = false

        const val DEFAULT_INTERACTIVE = true

        /**
         * Returns a datasource with all defaults: EMPTY type, XYZ protocol, 256 tile size, "png"
         * format, no local copy, and interactive true.
         */
        fun instantiate(id: String): Datasource = Datasource(id)
    }
}
