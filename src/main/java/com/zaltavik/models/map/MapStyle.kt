package com.zaltavik.models.map

import com.zaltavik.models.MultiValue
import com.zaltavik.models.graphics.Color
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.network.NetworkUrl
import java.util.Arrays

/**
 * Only id is a constructor property, so copy() builds a style from the id alone and every body
 * property returns to its default. equals and hashCode are written out below so they cover every
 * property, not just id.
 */
data class MapStyle(val id: String) {

    companion object {
        /**
         * Values accepted by the textAlign property.
         */
        const val TEXT_ALIGN_LEFT = "left"
        /**
         * textAlign is a plain String, so nothing in this class limits it to these three values.
         */
        const val TEXT_ALIGN_RIGHT = "right"
        const val TEXT_ALIGN_CENTER = "center"
    }

    /**
     * Tells the sdk how to tailor the features
     * associated with this style.
     */
    enum class TailorType {
        SYMBOL,
        LINE,
        FILL
    }

    /**
     * The scalable property defines what the zoom on symbols should be based on.
     * Depending on the other style properties assigned to this style, it can
     * cause different results.
     */
    enum class Scalable(val value: Int) {
        /**
         * -1 keeps NOT_SPECIFIED apart from the 0 and 1 of OFF and ON. The scalable property
         * defaults to OFF, not NOT_SPECIFIED.
         */
        NOT_SPECIFIED(-1),
        OFF(0),
        ON(1);

        companion object {
            /**
             * values() returns a fresh array on every call, so it is built once here for lookups.
             */
            private val VALUES = values()
            /**
             * Returns null for any integer other than -1, 0 or 1.
             */
            fun getByValue(value: Int) = VALUES.firstOrNull { it.value == value }
        }
    }

    /**
     * The opacity property defines how transparently your features are painted.
     * The lower this value, the more see-trhough they become.
     */
    var opacity: Number? = null

    /**
     * The strokeWidth defines the thickness of the stroke painted around lines or
     * polygons. This property does not affect symbols, as their size are defined using
     * the @see size property.
     */
    var strokeWidth: Number? = null

    /**
     * The strokeColor defines the color of the stroke painted around lines or
     * polygons. This property does not affect symbols, as the stroke is part the
     * symbol image.
     */
    var strokeColor: Color? = null

    /**
     * An array's == compares identity, so equals and hashCode compare this by content with
     * Arrays.equals and Arrays.hashCode.
     */
    var strokePattern: Array<Number>? = null

    /**
     * By using a fill color, you turn your pure lines into polygons. They wil become
     * filled with the color assigned to this property.
     */
    var fillColor: Color? = null

    /**
     * If the tailorType of your style is SYMBOL the radius property will
     * define the radius of the painted circels.
     */
    var radius: Number? = null

    /**
     * The origin offset can be used to displace symbol features, the value is expressed
     * in pixels. The origin of the image is the top-left corner (0, 0). To set the center
     * of the image to your point coordinates, you can use and offset of
     * (imageWidth/-2, imageHeight/-2).
     */
    var originOffset: Point? = null

    /**
     * The labelOriginOffset property can be used to displace the text after it has been
     * moved using originOffset, image size and scale. The value is equal to the shift that should be applied to
     * the text from its initial point. This shift is a translation vector.
     * Expressed in pixel units.
     */
    var labelOriginOffset: Point? = null

    /**
     * The imageFileName defines the name of the file to use as image for your style.
     */
    var imageFileName: String? = null

    /**
     * The selectedImageFileName defines the name of the file to use as image for your features
     * when they are selected.
     */
    var selectedImageFileName: String? = null

    /**
     * Instead of defining and static icon file, you can also use a dynamic image based on an web address.
     */
    var imageUrl: MultiValue<NetworkUrl>? = null

    /**
     * A "selected" imageUrl
     */
    var selectedImageUrl: MultiValue<NetworkUrl>? = null

    /**
     * Our vector styles allow you to embed your files into the layer definition file, using this emebdedId to reference
     * the wanted icon within the embedded storage.
     */
    var embeddedIconId: String? = null

    /**
     * The imageGlyph we want to show
     */
    var imageBitmap: GenericBitmap? = null

    /**
     * To indicate that the feature is currently selected (i.e. using a tap on
     * it on screen), the sdk will use this imageGlyph instead of the default one defined
     * under the imageBitmap property.
     */
    var selectedImageBitmap: GenericBitmap? = null

    /**
     * This size can be used to specify the size you would like your images to be, using
     * the provided imageFileName or imageUrl.
     */
    var size: Size? = null

    /**
     * This property indicates whether the stroke width of the feature is expressed in pixel units or
     * geographic units. If true, the stroke width will be transformed to pixels when the style is parsed and
     * will be considered expressed in pixel units.
     */
    var isScalableStrokeWidth: Boolean = false

    /**
     * With this property you can choose to not let the sdk scale your symbol to keep it the
     * same size relative to the map sizes. You would want to do this with png images, as
     * they do not have a scalable representation like svg vectors have.
     */
    var scalable: Scalable = Scalable.OFF

    /**
     * Defines the alignement of the text tag,
     */
    var textAlign: String? = null

    /**
     * Defines the color of the text
     */
    var textColor: Color? = null

    /**
     * Defines the color of the text outline
     */
    var textOutlineColor: Color? = null

    /**
     * Defines the width of the text outline
     */
    var textOutlineWidth: Number? = null

    /**
     * Defines the size of the text when the map is at 100% scale
     */
    var fontSize: Number? = null

    /**
     * The minimum value of the zoom to display the layer's features.
     * Expressed as a zoom scale. 0 is equivalent to no value.
     */
    var minZoom: Float = 0F

    /**
     * The maximum vlue of the zoom to display the layer's features.
     * Expressed as a zoom scale. 0 is equivalent to no value.
     */
    var maxZoom: Float = 0F

    /**
     * The minimum value of the zoom to display the layer's features.
     * Expressed as an OSM zoom. 0 is equivalent to no value.
     * If this value is present, it trumps minZoom.
     */
    var minOSMZoom: Float = 0F

    /**
     * The maximum value of the zoom to display the layer's features.
     * Expressed as an OSM zoom. 0 is equivalent to no value.
     * If this value is present, it trumps maxZoom.
     */
    var maxOSMZoom: Float = 0F

    /**
     * Defines the stroke color of the overlay pulse.
     */
    var pulseStrokeColor: Color? = null

    /**
     * Defines the width of the stroke associated to the overlay pulse.
     */
    var pulseStrokeWidth: Number? = null

    /**
     * Defines the fill color of the overlay pulse.
     */
    var pulseStrokeFill: Color? = null

    /**
     * Whether the feature is chipstatus or normal symbol
     */
    var isChipStatus: Boolean = false

    /**
     * Returns the most logical type based on the properties set on this style.
     */
    fun getTailorType(): TailorType {
        // Order matters: fillColor wins even when symbol properties are also set, so a style with
        // both fillColor and imageUrl is FILL.
        return when {
            fillColor != null -> TailorType.FILL
            // isChipStatus alone is enough to make a symbol. labelOriginOffset, embeddedIconId and
            // strokeWidth play no part here. A style with none of these properties set, including
            // one with nothing set, is LINE.
            radius != null || imageFileName != null || imageBitmap != null || imageUrl != null
                    || selectedImageFileName != null || selectedImageBitmap != null || selectedImageUrl != null
                    || originOffset != null || size != null || isChipStatus -> TailorType.SYMBOL
            else -> TailorType.LINE
        }
    }

    /***
     * Returns the zoom boundaries expressed in "OSM Zoom".
     *
     * minZoom and maxZooms are converted to their OSM
     * equivalents based on the baseOSMZoom. if minOSMZoom
     * and maxOSMZoom exist, their values are used instead.
     *
     * @param baseOSMZoom
     *      If the zooms are found in the minZoom and maxZoom
     *      attributes of MapStyle, those are actually not OSM zooms.
     *      This baseOSMZoom argument sais what should be considered
     *      as an OSM Zoom of 0 so we can convert the other values to their
     *      OSM equivalents.
     */
    fun osmZoom(baseOSMZoom: Int): OSMZoom {
        // Prefer osm zooms if they are defined
        val min = if (minOSMZoom == 0F) {
            // With both the OSM zoom and the scale zoom at 0, this side becomes -1, which OSMZoom
            // treats as unbounded.
            if (minZoom == 0F) {
                -1F
            } else
                OSMZoom.zoomFromZoomScale(minZoom, baseOSMZoom)
        } else {
            // A negative value or one above 25.5 is ignored by OSMZoom, so that side stays at -1.
            minOSMZoom
        }
        val max = if (maxOSMZoom == 0F) {
            if (maxZoom == 0F) {
                -1F
            } else
                OSMZoom.zoomFromZoomScale(maxZoom, baseOSMZoom)
        } else {
            // A maxOSMZoom of exactly 25.5 is stored by OSMZoom as -1, the same as having no upper
            // limit.
            maxOSMZoom
        }
        // For example, minZoom 0.25 with baseOSMZoom 18 gives min 16, and maxZoom 0 with
        // maxOSMZoom 0 leaves max unbounded.
        return OSMZoom(min, max)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as MapStyle
        if (id != other.id) return false
        // Number equality follows the boxed type, so an opacity of Int 1 and one of Double 1.0 are
        // unequal.
        if (opacity != other.opacity) return false
        if (strokeWidth != other.strokeWidth) return false
        if (strokeColor != other.strokeColor) return false
        // Both null counts as equal. Exactly one null does not.
        if (strokePattern != null) {
            if (other.strokePattern == null) return false
            // Compares contents, so two distinct arrays holding the same numbers are equal.
            if (!Arrays.equals(strokePattern, other.strokePattern)) return false
        } else if (other.strokePattern != null) return false
        if (fillColor != other.fillColor) return false
        if (radius != other.radius) return false
        if (originOffset != other.originOffset) return false
        if (labelOriginOffset != other.labelOriginOffset) return false
        if (imageFileName != other.imageFileName) return false
        if (selectedImageFileName != other.selectedImageFileName) return false
        if (imageUrl != other.imageUrl) return false
        if (selectedImageUrl != other.selectedImageUrl) return false
        if (embeddedIconId != other.embeddedIconId) return false
        if (imageBitmap != other.imageBitmap) return false
        if (selectedImageBitmap != other.selectedImageBitmap) return false
        if (size != other.size) return false
        if (isScalableStrokeWidth != other.isScalableStrokeWidth) return false
        if (scalable != other.scalable) return false
        if (textAlign != other.textAlign) return false
        if (textColor != other.textColor) return false
        if (textOutlineColor != other.textOutlineColor) return false
        if (textOutlineWidth != other.textOutlineWidth) return false
        if (fontSize != other.fontSize) return false
        if (minZoom != other.minZoom) return false
        if (maxZoom != other.maxZoom) return false
        if (minOSMZoom != other.minOSMZoom) return false
        if (maxOSMZoom != other.maxOSMZoom) return false
        if (pulseStrokeColor != other.pulseStrokeColor) return false
        if (pulseStrokeWidth != other.pulseStrokeWidth) return false
        if (pulseStrokeFill != other.pulseStrokeFill) return false
        if (isChipStatus != other.isChipStatus) return false
        return true
    }

    override fun hashCode(): Int {
        // This must hash the same fields that equals compares. strokePattern uses Arrays.hashCode
        // to match the content comparison there.
        var result = id.hashCode()
        result = 31 * result + (opacity?.hashCode() ?: 0)
        result = 31 * result + (strokeWidth?.hashCode() ?: 0)
        result = 31 * result + (strokeColor?.hashCode() ?: 0)
        result = 31 * result + (strokePattern?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (fillColor?.hashCode() ?: 0)
        result = 31 * result + (radius?.hashCode() ?: 0)
        result = 31 * result + (originOffset?.hashCode() ?: 0)
        result = 31 * result + (labelOriginOffset?.hashCode() ?: 0)
        result = 31 * result + (imageFileName?.hashCode() ?: 0)
        result = 31 * result + (selectedImageFileName?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (selectedImageUrl?.hashCode() ?: 0)
        result = 31 * result + (embeddedIconId?.hashCode() ?: 0)
        result = 31 * result + (imageBitmap?.hashCode() ?: 0)
        result = 31 * result + (selectedImageBitmap?.hashCode() ?: 0)
        result = 31 * result + (size?.hashCode() ?: 0)
        result = 31 * result + isScalableStrokeWidth.hashCode()
        result = 31 * result + scalable.hashCode()
        result = 31 * result + (textAlign?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (textOutlineColor?.hashCode() ?: 0)
        result = 31 * result + (textOutlineWidth?.hashCode() ?: 0)
        result = 31 * result + (fontSize?.hashCode() ?: 0)
        result = 31 * result + minZoom.hashCode()
        result = 31 * result + maxZoom.hashCode()
        result = 31 * result + minOSMZoom.hashCode()
        result = 31 * result + maxOSMZoom.hashCode()
        result = 31 * result + (pulseStrokeColor?.hashCode() ?: 0)
        result = 31 * result + (pulseStrokeWidth?.hashCode() ?: 0)
        result = 31 * result + (pulseStrokeFill?.hashCode() ?: 0)
        result = 31 * result + isChipStatus.hashCode()
        return result
    }

    /**
     * Only the id is printed, so two styles with the same text can still be unequal.
     */
    override fun toString(): String {
        return "MapStyle(id=$id)"
    }
}
