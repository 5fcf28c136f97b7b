/*
 * Holds the drawing settings for one map element as a mutable bean: stroke, fill, radius and
 * offsets, image sources by file name, URL, embedded icon or in-memory bitmap plus their selected
 * variants, text appearance, zoom limits and a pulse outline. Callers fill it through setters and
 * read it back through getters, and no setter checks or converts its input. isImageStyle uses
 * three image fields and the radius to tell whether the style is image based. equals and hashCode
 * both cover every instance field, so styles compare and hash by value, and any field added later
 * must go into both.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.network.NetworkUrl;

import java.io.Serializable;
import java.util.Arrays;

public class MapStyle implements Serializable {

    /**
     * Three states for the scalable field: not specified, off and on. The field itself starts at
     * 0, which is SCALABLE_OFF, so a style that never had setScalable called reads as off, not as
     * unspecified.
     */
    public static final int SCALABLE_NOT_SPECIFIED = -1;
    public static final int SCALABLE_OFF = 0;
    public static final int SCALABLE_ON = 1;

    /**
     * Values expected for textAlign; setTextAlign accepts any string and nothing here checks it
     * against these three.
     */
    public static final String TEXT_ALIGN_CENTER = "center";
    public static final String TEXT_ALIGN_LEFT = "left";
    public static final String TEXT_ALIGN_RIGHT = "right";

    /**
     * Fixed stream version; since no field is transient, default serialization writes every
     * instance field, the two bitmaps included.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Starts at 1.0f rather than 0, unlike the other float fields.
     */
    private float opacity = 1.0f;

    private int strokeWidth;
    private Color strokeColor;

    /**
     * Compared by content in equals and hashed with Arrays.hashCode, so two styles holding
     * different arrays with the same values are equal; two null patterns also count as equal.
     */
    private float[] strokePattern;

    private Color fillColor;

    private float radius;
    private Point originOffset;

    private Point labelOriginOffset;

    private String imageFileName;
    private MultiValue<NetworkUrl> imageUrl;

    private String selectedImageFileName;
    private MultiValue<NetworkUrl> selectedImageUrl;

    private String embeddedIconId;

    private Size size;

    /**
     * A plain flag, separate from the three-state scalable field below; isScalable does not look
     * at it.
     */
    private boolean scalableStrokeWidth;
    private int scalable;

    /**
     * Defaults to TEXT_ALIGN_CENTER, and fontSize below defaults to 10; these defaults take part
     * in equals and hashCode like any value set later.
     */
    private String textAlign = TEXT_ALIGN_CENTER;

    private Color textColor;

    private Color textOutlineColor;
    private float textOutlineWidth;

    private int fontSize = 10;

    /**
     * Two zoom ranges kept side by side with no link between them; all four start at 0 and nothing
     * here checks that a minimum stays below its maximum.
     */
    private float minZoom;
    private float maxZoom;
    private float minOSMZoom;
    private float maxOSMZoom;

    private Color pulseStrokeColor;
    private int pulseStrokeWidth;
    private Color pulseStrokeFill;

    private boolean isChipStatus;

    /**
     * Compared in equals and hashed in hashCode like the other fields, so the bitmap's own equals
     * and hashCode take part in style comparison.
     */
    private GenericBitmap imageBitmap;
    private GenericBitmap selectedImageBitmap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float[] getStrokePattern() {
        return strokePattern;
    }

    public void setStrokePattern(float[] strokePattern) {
        this.strokePattern = strokePattern;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public Point getOriginOffset() {
        return originOffset;
    }

    public void setOriginOffset(Point originOffset) {
        this.originOffset = originOffset;
    }

    public Point getLabelOriginOffset() {
        return labelOriginOffset;
    }

    public void setLabelOriginOffset(Point labelOriginOffset) {
        this.labelOriginOffset = labelOriginOffset;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public MultiValue<NetworkUrl> getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(MultiValue<NetworkUrl> imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSelectedImageFileName() {
        return selectedImageFileName;
    }

    public void setSelectedImageFileName(String selectedImageFileName) {
        this.selectedImageFileName = selectedImageFileName;
    }

    public MultiValue<NetworkUrl> getSelectedImageUrl() {
        return selectedImageUrl;
    }

    public void setSelectedImageUrl(MultiValue<NetworkUrl> selectedImageUrl) {
        this.selectedImageUrl = selectedImageUrl;
    }

    public GenericBitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(GenericBitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public GenericBitmap getSelectedImageBitmap() {
        return selectedImageBitmap;
    }

    public void setSelectedImageBitmap(GenericBitmap selectedImageBitmap) {
        this.selectedImageBitmap = selectedImageBitmap;
    }

    public String getEmbeddedIconId() {
        return embeddedIconId;
    }

    public void setEmbeddedIconId(String embeddedIconId) {
        this.embeddedIconId = embeddedIconId;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public boolean isScalableStrokeWidth() {
        return scalableStrokeWidth;
    }

    public void setScalableStrokeWidth(boolean scalableStrokeWidth) {
        this.scalableStrokeWidth = scalableStrokeWidth;
    }

    /**
     * Returns the raw three-state value; isScalable gives only a yes/no answer.
     */
    public int getScalable() {
        return scalable;
    }

    public void setScalable(int scalable) {
        this.scalable = scalable;
    }

    /**
     * True only for SCALABLE_ON (1); SCALABLE_OFF and SCALABLE_NOT_SPECIFIED both give false, so a
     * caller that must tell those two apart has to read getScalable.
     */
    public boolean isScalable() {
        return scalable == 1;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Color getTextOutlineColor() {
        return textOutlineColor;
    }

    public void setTextOutlineColor(Color textOutlineColor) {
        this.textOutlineColor = textOutlineColor;
    }

    public float getTextOutlineWidth() {
        return textOutlineWidth;
    }

    public void setTextOutlineWidth(float textOutlineWidth) {
        this.textOutlineWidth = textOutlineWidth;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinOSMZoom() {
        return minOSMZoom;
    }

    public void setMinOSMZoom(float minOSMZoom) {
        this.minOSMZoom = minOSMZoom;
    }

    public float getMaxOSMZoom() {
        return maxOSMZoom;
    }

    public void setMaxOSMZoom(float maxOSMZoom) {
        this.maxOSMZoom = maxOSMZoom;
    }

    public Color getPulseStrokeColor() {
        return pulseStrokeColor;
    }

    public void setPulseStrokeColor(Color pulseStrokeColor) {
        this.pulseStrokeColor = pulseStrokeColor;
    }

    public int getPulseStrokeWidth() {
        return pulseStrokeWidth;
    }

    public void setPulseStrokeWidth(int pulseStrokeWidth) {
        this.pulseStrokeWidth = pulseStrokeWidth;
    }

    public Color getPulseStrokeFill() {
        return pulseStrokeFill;
    }

    public void setPulseStrokeFill(Color pulseStrokeFill) {
        this.pulseStrokeFill = pulseStrokeFill;
    }

    public boolean isChipStatus() {
        return isChipStatus;
    }

    public void setChipStatus(boolean chipStatus) {
        isChipStatus = chipStatus;
    }

    /**
     * True when any of imageFileName, imageUrl or imageBitmap is set, or when radius is positive.
     * The selected-image fields and embeddedIconId are not consulted, so a style with only
     * selectedImageFileName set gives false. Example: radius 4 with no image gives true; radius 0
     * or negative with no image gives false.
     */
    public boolean isImageStyle() {
        return imageFileName != null
                || imageUrl != null
                || imageBitmap != null
                || radius > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test, rather than instanceof, means an instance of a subclass is never
        // equal to a plain MapStyle, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        MapStyle mapStyle = (MapStyle) o;

        // Primitive fields are checked first, so a mismatch there returns before any object equals
        // call. Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
        // ==.
        if (Float.compare(mapStyle.opacity, opacity) != 0) return false;
        if (strokeWidth != mapStyle.strokeWidth) return false;
        if (Float.compare(mapStyle.radius, radius) != 0) return false;
        if (scalableStrokeWidth != mapStyle.scalableStrokeWidth) return false;
        if (scalable != mapStyle.scalable) return false;
        if (Float.compare(mapStyle.textOutlineWidth, textOutlineWidth) != 0) return false;
        if (fontSize != mapStyle.fontSize) return false;
        if (Float.compare(mapStyle.minZoom, minZoom) != 0) return false;
        if (Float.compare(mapStyle.maxZoom, maxZoom) != 0) return false;
        if (Float.compare(mapStyle.minOSMZoom, minOSMZoom) != 0) return false;
        if (Float.compare(mapStyle.maxOSMZoom, maxOSMZoom) != 0) return false;
        if (pulseStrokeWidth != mapStyle.pulseStrokeWidth) return false;
        if (isChipStatus != mapStyle.isChipStatus) return false;
        // Each reference field follows the same pattern: two nulls match, one null fails,
        // otherwise the field's own equals decides.
        if (id != null ? !id.equals(mapStyle.id) : mapStyle.id != null) return false;
        if (strokeColor != null ? !strokeColor.equals(mapStyle.strokeColor) : mapStyle.strokeColor != null)
            return false;
        if (!Arrays.equals(strokePattern, mapStyle.strokePattern)) return false;
        if (fillColor != null ? !fillColor.equals(mapStyle.fillColor) : mapStyle.fillColor != null)
            return false;
        if (originOffset != null ? !originOffset.equals(mapStyle.originOffset) : mapStyle.originOffset != null)
            return false;
        if (labelOriginOffset != null ? !labelOriginOffset.equals(mapStyle.labelOriginOffset) : mapStyle.labelOriginOffset != null)
            return false;
        if (imageFileName != null ? !imageFileName.equals(mapStyle.imageFileName) : mapStyle.imageFileName != null)
            return false;
        if (selectedImageFileName != null ? !selectedImageFileName.equals(mapStyle.selectedImageFileName) : mapStyle.selectedImageFileName != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(mapStyle.imageUrl) : mapStyle.imageUrl != null)
            return false;
        if (selectedImageUrl != null ? !selectedImageUrl.equals(mapStyle.selectedImageUrl) : mapStyle.selectedImageUrl != null)
            return false;
        if (embeddedIconId != null ? !embeddedIconId.equals(mapStyle.embeddedIconId) : mapStyle.embeddedIconId != null)
            return false;
        if (imageBitmap != null ? !imageBitmap.equals(mapStyle.imageBitmap) : mapStyle.imageBitmap != null)
            return false;
        if (selectedImageBitmap != null ? !selectedImageBitmap.equals(mapStyle.selectedImageBitmap) : mapStyle.selectedImageBitmap != null)
            return false;
        if (size != null ? !size.equals(mapStyle.size) : mapStyle.size != null) return false;
        if (textAlign != null ? !textAlign.equals(mapStyle.textAlign) : mapStyle.textAlign != null)
            return false;
        if (textColor != null ? !textColor.equals(mapStyle.textColor) : mapStyle.textColor != null)
            return false;
        if (textOutlineColor != null ? !textOutlineColor.equals(mapStyle.textOutlineColor) : mapStyle.textOutlineColor != null)
            return false;
        if (pulseStrokeColor != null ? !pulseStrokeColor.equals(mapStyle.pulseStrokeColor) : mapStyle.pulseStrokeColor != null)
            return false;
        return pulseStrokeFill != null ? pulseStrokeFill.equals(mapStyle.pulseStrokeFill) : mapStyle.pulseStrokeFill == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields equals uses, each step multiplying by 31 and adding the next
        // field's hash; int overflow simply wraps around. Null references contribute 0.
        int result = id != null ? id.hashCode() : 0;
        // A float hashes as its bit pattern unless it compares equal to +0.0f. Because -0.0f !=
        // +0.0f is false, -0.0f also contributes 0 here even though equals treats the two as
        // different, which still keeps equal styles at equal hashes. Example: opacity 1.0f
        // contributes Float.floatToIntBits(1.0f), while 0.0f or -0.0f contributes 0.
        result = 31 * result + (opacity != +0.0f ? Float.floatToIntBits(opacity) : 0);
        result = 31 * result + strokeWidth;
        result = 31 * result + (strokeColor != null ? strokeColor.hashCode() : 0);
        // Matches the content comparison in equals, so the hash depends on the pattern's values; a
        // null array hashes to 0.
        result = 31 * result + Arrays.hashCode(strokePattern);
        result = 31 * result + (fillColor != null ? fillColor.hashCode() : 0);
        result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
        result = 31 * result + (originOffset != null ? originOffset.hashCode() : 0);
        result = 31 * result + (labelOriginOffset != null ? labelOriginOffset.hashCode() : 0);
        result = 31 * result + (imageFileName != null ? imageFileName.hashCode() : 0);
        result = 31 * result + (selectedImageFileName != null ? selectedImageFileName.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (selectedImageUrl != null ? selectedImageUrl.hashCode() : 0);
        result = 31 * result + (embeddedIconId != null ? embeddedIconId.hashCode() : 0);
        result = 31 * result + (imageBitmap != null ? imageBitmap.hashCode() : 0);
        result = 31 * result + (selectedImageBitmap != null ? selectedImageBitmap.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        // Booleans add 1 for true and 0 for false.
        result = 31 * result + (scalableStrokeWidth ? 1 : 0);
        result = 31 * result + scalable;
        result = 31 * result + (textAlign != null ? textAlign.hashCode() : 0);
        result = 31 * result + (textColor != null ? textColor.hashCode() : 0);
        result = 31 * result + (textOutlineColor != null ? textOutlineColor.hashCode() : 0);
        result = 31 * result + (textOutlineWidth != +0.0f ? Float.floatToIntBits(textOutlineWidth) : 0);
        result = 31 * result + fontSize;
        result = 31 * result + (minZoom != +0.0f ? Float.floatToIntBits(minZoom) : 0);
        result = 31 * result + (maxZoom != +0.0f ? Float.floatToIntBits(maxZoom) : 0);
        result = 31 * result + (minOSMZoom != +0.0f ? Float.floatToIntBits(minOSMZoom) : 0);
        result = 31 * result + (maxOSMZoom != +0.0f ? Float.floatToIntBits(maxOSMZoom) : 0);
        result = 31 * result + (pulseStrokeColor != null ? pulseStrokeColor.hashCode() : 0);
        result = 31 * result + pulseStrokeWidth;
        result = 31 * result + (pulseStrokeFill != null ? pulseStrokeFill.hashCode() : 0);
        result = 31 * result + (isChipStatus ? 1 : 0);
        return result;
    }
}
