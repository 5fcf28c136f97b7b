/*
 * Holds an optional override for each symbol style property, from icon and text settings to
 * placement and visibility, plus an isScalable flag that defaults to false; all other properties
 * default to null. Its nested enums give the fixed choices for anchors, justification, placement,
 * z-order, writing mode, alignment, icon-text fit and text case. The companion object offers
 * shared default values. equals, hashCode and toString are written out because a data class's
 * generated members treat Array properties by reference, and these versions compare, hash and
 * print the six array properties by their contents instead.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.graphics.Color
import com.zaltavik.models.map.engine.MapStyleTailor
import korlibs.image.bitmap.Bitmap
import korlibs.image.bitmap.Bitmap32

/**
 * The data class used to customize a [SymbolMapStyle].
 */
@Suppress("MemberVisibilityCanBePrivate")
data class SymbolMapStyleTailor(
        val iconAllowOverlap: Boolean? = null,
        val iconAnchor: AnchorType? = null,
        val iconColor: Color? = null,
        val iconHaloBlur: Number? = null,
        val iconHaloColor: Color? = null,
        val iconHaloWidth: Number? = null,
        val iconIgnorePlacement: Boolean? = null,
        val iconImage: Bitmap? = null,
        val iconSelectedImage: Bitmap? = null,
        val iconKeepUpright: Boolean? = null,
        val iconOffset: Array<Number>? = null,
        val iconOpacity: Number? = null,
        val iconOptional: Boolean? = null,
        val iconPadding: Number? = null,
        val iconPitchAlignment: Alignment? = null,
        val iconRotate: Number? = null,
        val iconRotationAlignment: Alignment? = null,
        val iconSize: Number? = null,
        val iconTextFit: IconTextFit? = null,
        val iconTextFitPadding: Array<Number>? = null,
        val iconTranslate: Array<Number>? = null,
        val iconTranslateAnchor: MapStyleTailor.MapStyleTranslate? = null,
        val symbolAvoidEdges: Boolean? = null,
        val symbolPlacement: SymbolPlacement? = null,
        val symbolSortKey: Number? = null,
        val symbolSpacing: Number? = null,
        val symbolZOrder: SymbolZOrder? = null,
        val textAllowOverlap: Boolean? = null,
        val textAnchor: AnchorType? = null,
        val textColor: Color? = null,
        val textFont: Array<String>? = null,
        val textHaloBlur: Number? = null,
        val textHaloColor: Color? = null,
        val textHaloWidth: Number? = null,
        val textIgnorePlacement: Boolean? = null,
        val textJustify: Justify? = null,
        val textKeepUpright: Boolean? = null,
        val textLetterSpacing: Number? = null,
        val textLineHeight: Number? = null,
        val textMaxAngle: Number? = null,
        val textMaxWidth: Number? = null,
        val textOffset: Array<Number>? = null,
        val textOpacity: Number? = null,
        val textOptional: Boolean? = null,
        val textPadding: Number? = null,
        val textPitchAlignment: Alignment? = null,
        val textRadialOffset: Number? = null,
        val textRotate: Number? = null,
        val textRotationAlignment: Alignment? = null,
        val textSize: Number? = null,
        val textTransform: TextTransform? = null,
        val textTranslate: Array<Number>? = null,
        val textTranslateAnchor: MapStyleTailor.MapStyleTranslate? = null,
        val textVariableAnchor: AnchorType? = null,
        val textWritingMode: Array<WritingMode>? = null,
        val isScalable: Boolean = false,
        override val visibility: MapStyleTailor.MapStyleVisibility? = null) : MapStyleTailor() {

    // Shared by iconAnchor, textAnchor and textVariableAnchor, so changing or reordering these
    // constants affects all three properties at once.
    enum class AnchorType {
        CENTER,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    // Type of textJustify; the companion's DEFAULT_TEXT_JUSTIFY picks CENTER from it.
    enum class Justify {
        AUTO,
        LEFT,
        CENTER,
        RIGHT
    }

    // Type of symbolPlacement; only one constant can be chosen per tailor, since the property is a
    // single nullable value rather than an array.
    enum class SymbolPlacement {
        POINT,
        LINE,
        LINE_CENTER
    }

    // Type of symbolZOrder; like every enum property here, it is compared by identity in equals
    // and hashed by the enum's own hashCode.
    enum class SymbolZOrder {
        AUTO,
        VIEWPORT_Y,
        SOURCE
    }

    // Used only as the element type of textWritingMode, an array, so a tailor can list several
    // modes; equals compares that list by content and in order, so [HORIZONTAL, VERTICAL] differs
    // from [VERTICAL, HORIZONTAL].
    enum class WritingMode {
        HORIZONTAL,
        VERTICAL
    }

    // Shared by four properties: iconPitchAlignment, iconRotationAlignment, textPitchAlignment and
    // textRotationAlignment.
    enum class Alignment {
        MAP,
        VIEWPORT,
        AUTO
    }

    // Type of iconTextFit; its padding is a separate array property, iconTextFitPadding, and
    // equals compares that array by content.
    enum class IconTextFit {
        NONE,
        WIDTH,
        HEIGHT,
        BOTH
    }

    // Type of textTransform; a null textTransform is a different value from NONE in equals and
    // hashCode.
    enum class TextTransform {
        NONE,
        UPPERCASE,
        LOWERCASE
    }


    // Default values kept outside the constructor, whose parameters all default to null, or to
    // false for isScalable; no member of this class reads them.
    companion object {
        /**
         * A zero-width, zero-height bitmap created once and shared by every reader of this field.
         */
        val DEFAULT_ICON_IMAGE = Bitmap32(0, 0)
        /**
         * A const Int, so after boxing it equals an iconOpacity of Int 1 but not of Double 1.0,
         * because Number equality also checks the runtime type.
         */
        const val DEFAULT_ICON_OPACITY = 1

        val DEFAULT_ICON_COLOR = Color.BLACK

        /**
         * Boxed Int elements [0, 0] in one shared, mutable array instance; a write such as
         * DEFAULT_ICON_OFFSET[0] = 5 would be seen by every reader.
         */
        val DEFAULT_ICON_OFFSET = arrayOf(0, 0)

        /**
         * A const Int; an Int textSize of 16 equals it after boxing, but a Double 16.0 does not.
         */
        const val DEFAULT_TEXT_SIZE = 16

        /**
         * A separate array from DEFAULT_ICON_OFFSET even though both hold [0, 0]; contentEquals
         * sees them as equal, while === does not.
         */
        val DEFAULT_TEXT_OFFSET = arrayOf(0, 0)

        val DEFAULT_TEXT_JUSTIFY = Justify.CENTER

        val DEFAULT_TEXT_COLOR = Color.BLACK
    }

    // Two tailors are equal only when every constructor property matches, including isScalable and
    // the inherited visibility override; a property added to the constructor has to be added here
    // and in hashCode, or equal objects could hash differently.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Returns false for null and for any object whose runtime class is not exactly this one.
        if (javaClass != other?.javaClass) return false

        // Smart-casts other, so the property reads below need no further casts.
        other as SymbolMapStyleTailor

        // Number-typed properties such as iconHaloBlur are compared with equals on the boxed
        // value, so an Int 2 and a Double 2.0 count as different.
        if (iconAllowOverlap != other.iconAllowOverlap) return false
        if (iconAnchor != other.iconAnchor) return false
        if (iconColor != other.iconColor) return false
        if (iconHaloBlur != other.iconHaloBlur) return false
        if (iconHaloColor != other.iconHaloColor) return false
        if (iconHaloWidth != other.iconHaloWidth) return false
        if (iconIgnorePlacement != other.iconIgnorePlacement) return false
        if (iconImage != other.iconImage) return false
        if (iconSelectedImage != other.iconSelectedImage) return false
        if (iconKeepUpright != other.iconKeepUpright) return false
        // Array pattern, repeated for all six arrays: both null is a match; only one null is a
        // mismatch; both non-null are compared element by element with contentEquals, so two
        // separate arrayOf(0, 0) instances are equal.
        if (iconOffset != null) {
            if (other.iconOffset == null) return false
            if (!iconOffset.contentEquals(other.iconOffset)) return false
        } else if (other.iconOffset != null) return false
        if (iconOpacity != other.iconOpacity) return false
        if (iconOptional != other.iconOptional) return false
        if (iconPadding != other.iconPadding) return false
        if (iconPitchAlignment != other.iconPitchAlignment) return false
        if (iconRotate != other.iconRotate) return false
        if (iconRotationAlignment != other.iconRotationAlignment) return false
        if (iconSize != other.iconSize) return false
        if (iconTextFit != other.iconTextFit) return false
        if (iconTextFitPadding != null) {
            if (other.iconTextFitPadding == null) return false
            if (!iconTextFitPadding.contentEquals(other.iconTextFitPadding)) return false
        } else if (other.iconTextFitPadding != null) return false
        if (iconTranslate != null) {
            if (other.iconTranslate == null) return false
            if (!iconTranslate.contentEquals(other.iconTranslate)) return false
        } else if (other.iconTranslate != null) return false
        if (iconTranslateAnchor != other.iconTranslateAnchor) return false
        if (symbolAvoidEdges != other.symbolAvoidEdges) return false
        if (symbolPlacement != other.symbolPlacement) return false
        if (symbolSortKey != other.symbolSortKey) return false
        if (symbolSpacing != other.symbolSpacing) return false
        if (symbolZOrder != other.symbolZOrder) return false
        if (textAllowOverlap != other.textAllowOverlap) return false
        if (textAnchor != other.textAnchor) return false
        if (textColor != other.textColor) return false
        // textFont is compared the same way; element order matters, so fonts listed in a different
        // order make the tailors unequal.
        if (textFont != null) {
            if (other.textFont == null) return false
            if (!textFont.contentEquals(other.textFont)) return false
        } else if (other.textFont != null) return false
        if (textHaloBlur != other.textHaloBlur) return false
        if (textHaloColor != other.textHaloColor) return false
        if (textHaloWidth != other.textHaloWidth) return false
        if (textIgnorePlacement != other.textIgnorePlacement) return false
        if (textJustify != other.textJustify) return false
        if (textKeepUpright != other.textKeepUpright) return false
        if (textLetterSpacing != other.textLetterSpacing) return false
        if (textLineHeight != other.textLineHeight) return false
        if (textMaxAngle != other.textMaxAngle) return false
        if (textMaxWidth != other.textMaxWidth) return false
        if (textOffset != null) {
            if (other.textOffset == null) return false
            if (!textOffset.contentEquals(other.textOffset)) return false
        } else if (other.textOffset != null) return false
        if (textOpacity != other.textOpacity) return false
        if (textOptional != other.textOptional) return false
        if (textPadding != other.textPadding) return false
        if (textPitchAlignment != other.textPitchAlignment) return false
        if (textRadialOffset != other.textRadialOffset) return false
        if (textRotate != other.textRotate) return false
        if (textRotationAlignment != other.textRotationAlignment) return false
        if (textSize != other.textSize) return false
        if (textTransform != other.textTransform) return false
        if (textTranslate != null) {
            if (other.textTranslate == null) return false
            if (!textTranslate.contentEquals(other.textTranslate)) return false
        } else if (other.textTranslate != null) return false
        if (textTranslateAnchor != other.textTranslateAnchor) return false
        if (textVariableAnchor != other.textVariableAnchor) return false
        if (textWritingMode != null) {
            if (other.textWritingMode == null) return false
            if (!textWritingMode.contentEquals(other.textWritingMode)) return false
        } else if (other.textWritingMode != null) return false
        // isScalable is non-null, so a plain comparison is enough.
        if (isScalable != other.isScalable) return false
        // The last check's result is returned directly; visibility is the property overridden from
        // MapStyleTailor.
        return visibility == other.visibility
    }

    // Follows the same property order as equals, folding each hash into the total as result = 31 *
    // result + hash. A null property adds 0, and arrays use contentHashCode, which keeps equal
    // tailors with separate but identical arrays at the same hash.
    override fun hashCode(): Int {
        // Seeds the hash with the first property; Boolean hashes are 1231 for true and 1237 for
        // false, so iconAllowOverlap = true starts at 1231 and the next step gives 31 * 1231 + the
        // hash of iconAnchor.
        var result = iconAllowOverlap?.hashCode() ?: 0
        result = 31 * result + (iconAnchor?.hashCode() ?: 0)
        result = 31 * result + (iconColor?.hashCode() ?: 0)
        result = 31 * result + (iconHaloBlur?.hashCode() ?: 0)
        result = 31 * result + (iconHaloColor?.hashCode() ?: 0)
        result = 31 * result + (iconHaloWidth?.hashCode() ?: 0)
        result = 31 * result + (iconIgnorePlacement?.hashCode() ?: 0)
        result = 31 * result + (iconImage?.hashCode() ?: 0)
        result = 31 * result + (iconSelectedImage?.hashCode() ?: 0)
        result = 31 * result + (iconKeepUpright?.hashCode() ?: 0)
        // contentHashCode matches the contentEquals used in equals; using hashCode on the array
        // here would give different hashes to arrays with equal contents.
        result = 31 * result + (iconOffset?.contentHashCode() ?: 0)
        result = 31 * result + (iconOpacity?.hashCode() ?: 0)
        result = 31 * result + (iconOptional?.hashCode() ?: 0)
        result = 31 * result + (iconPadding?.hashCode() ?: 0)
        result = 31 * result + (iconPitchAlignment?.hashCode() ?: 0)
        result = 31 * result + (iconRotate?.hashCode() ?: 0)
        result = 31 * result + (iconRotationAlignment?.hashCode() ?: 0)
        result = 31 * result + (iconSize?.hashCode() ?: 0)
        result = 31 * result + (iconTextFit?.hashCode() ?: 0)
        result = 31 * result + (iconTextFitPadding?.contentHashCode() ?: 0)
        // Int arithmetic wraps on overflow as the multiplications pile up over the properties; the
        // wrap is deterministic, so equal inputs still give equal hashes.
        result = 31 * result + (iconTranslate?.contentHashCode() ?: 0)
        result = 31 * result + (iconTranslateAnchor?.hashCode() ?: 0)
        result = 31 * result + (symbolAvoidEdges?.hashCode() ?: 0)
        result = 31 * result + (symbolPlacement?.hashCode() ?: 0)
        result = 31 * result + (symbolSortKey?.hashCode() ?: 0)
        result = 31 * result + (symbolSpacing?.hashCode() ?: 0)
        result = 31 * result + (symbolZOrder?.hashCode() ?: 0)
        result = 31 * result + (textAllowOverlap?.hashCode() ?: 0)
        result = 31 * result + (textAnchor?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (textFont?.contentHashCode() ?: 0)
        result = 31 * result + (textHaloBlur?.hashCode() ?: 0)
        result = 31 * result + (textHaloColor?.hashCode() ?: 0)
        result = 31 * result + (textHaloWidth?.hashCode() ?: 0)
        result = 31 * result + (textIgnorePlacement?.hashCode() ?: 0)
        result = 31 * result + (textJustify?.hashCode() ?: 0)
        result = 31 * result + (textKeepUpright?.hashCode() ?: 0)
        result = 31 * result + (textLetterSpacing?.hashCode() ?: 0)
        result = 31 * result + (textLineHeight?.hashCode() ?: 0)
        result = 31 * result + (textMaxAngle?.hashCode() ?: 0)
        result = 31 * result + (textMaxWidth?.hashCode() ?: 0)
        result = 31 * result + (textOffset?.contentHashCode() ?: 0)
        result = 31 * result + (textOpacity?.hashCode() ?: 0)
        result = 31 * result + (textOptional?.hashCode() ?: 0)
        result = 31 * result + (textPadding?.hashCode() ?: 0)
        result = 31 * result + (textPitchAlignment?.hashCode() ?: 0)
        result = 31 * result + (textRadialOffset?.hashCode() ?: 0)
        result = 31 * result + (textRotate?.hashCode() ?: 0)
        result = 31 * result + (textRotationAlignment?.hashCode() ?: 0)
        result = 31 * result + (textSize?.hashCode() ?: 0)
        result = 31 * result + (textTransform?.hashCode() ?: 0)
        // Enum hashCode is identity-based on the JVM, so the total can differ between process runs
        // even for equal tailors, though it stays consistent within one run.
        result = 31 * result + (textTranslate?.contentHashCode() ?: 0)
        result = 31 * result + (textTranslateAnchor?.hashCode() ?: 0)
        result = 31 * result + (textVariableAnchor?.hashCode() ?: 0)
        result = 31 * result + (textWritingMode?.contentHashCode() ?: 0)
        // No null fallback is needed, since isScalable is a non-null Boolean.
        result = 31 * result + isScalable.hashCode()
        // visibility comes last, matching its place in equals.
        result = 31 * result + (visibility?.hashCode() ?: 0)
        return result
    }


    // Prints every property in constructor order; arrays go through contentToString, so an
    // iconOffset of [0, 0] shows as "[0, 0]" rather than an array identity string, and a null
    // array shows as "null".
    override fun toString(): String {
        return "SymbolMapStyleTailor(iconAllowOverlap=$iconAllowOverlap, iconAnchor=$iconAnchor, iconColor=$iconColor, iconHaloBlur=$iconHaloBlur, iconHaloColor=$iconHaloColor, iconHaloWidth=$iconHaloWidth, iconIgnorePlacement=$iconIgnorePlacement, iconImage=$iconImage, iconSelectedImage=$iconSelectedImage, iconKeepUpright=$iconKeepUpright, iconOffset=${iconOffset?.contentToString()}, iconOpacity=$iconOpacity, iconOptional=$iconOptional, iconPadding=$iconPadding, iconPitchAlignment=$iconPitchAlignment, iconRotate=$iconRotate, iconRotationAlignment=$iconRotationAlignment, iconSize=$iconSize, iconTextFit=$iconTextFit, iconTextFitPadding=${iconTextFitPadding?.contentToString()}, iconTranslate=${iconTranslate?.contentToString()}, iconTranslateAnchor=$iconTranslateAnchor, symbolAvoidEdges=$symbolAvoidEdges, symbolPlacement=$symbolPlacement, symbolSortKey=$symbolSortKey, symbolSpacing=$symbolSpacing, symbolZOrder=$symbolZOrder, textAllowOverlap=$textAllowOverlap, textAnchor=$textAnchor, textColor=$textColor, textFont=${textFont?.contentToString()}, textHaloBlur=$textHaloBlur, textHaloColor=$textHaloColor, textHaloWidth=$textHaloWidth, textIgnorePlacement=$textIgnorePlacement, textJustify=$textJustify, textKeepUpright=$textKeepUpright, textLetterSpacing=$textLetterSpacing, textLineHeight=$textLineHeight, textMaxAngle=$textMaxAngle, textMaxWidth=$textMaxWidth, textOffset=${textOffset?.contentToString()}, textOpacity=$textOpacity, textOptional=$textOptional, textPadding=$textPadding, textPitchAlignment=$textPitchAlignment, textRadialOffset=$textRadialOffset, textRotate=$textRotate, textRotationAlignment=$textRotationAlignment, textSize=$textSize, textTransform=$textTransform, textTranslate=${textTranslate?.contentToString()}, textTranslateAnchor=$textTranslateAnchor, textVariableAnchor=$textVariableAnchor, textWritingMode=${textWritingMode?.contentToString()}, isScalable=$isScalable, visibility=$visibility)"
    }

}
