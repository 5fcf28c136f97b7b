/*
 * Converts map style definitions between MapStyle objects and their v1.1.0 JSON form, and merges a
 * JSON update into an existing MapStyle. convert(JSONMap) builds a new style and fills absent keys
 * with defaults. It prefixes bundle-relative image file names with the installation path given to
 * the constructor, and it can replace the origin offset and size with those of an embedded icon
 * bitmap. convert(MapStyle) strips that prefix again and leaves out null values and several
 * defaults. merge passes each current field with the JSON to BaseConverter's merge helpers. All
 * three methods share the installation path, so it must match between reading and writing.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.utils.OSMUtils;

import java.util.regex.Pattern;

public class V110MapStyleConverter extends BaseConverter<MapStyle> {


    /**
     * Prefix joined to image file names by plain concatenation, so it must end with its own
     * separator: "/maps/b1/" + "pin.png" gives "/maps/b1/pin.png", but "/maps/b1" would give
     * "/maps/b1pin.png".
     */
    private final String mapBundleInstallationPath;
    /**
     * Used only by convert(JSONMap), to turn an embeddedIconId into a bitmap.
     */
    private final GenericBitmapFactory bitmapFactory;

    public V110MapStyleConverter(String mapBundleInstallationPath, GenericBitmapFactory bitmapFactory) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.bitmapFactory = bitmapFactory;


    }
    public static final String FIELD_ID = "id";
    public static final String FIELD_OPACITY = "opacity";
    public static final String FIELD_STROKE_COLOR = "strokeColor";
    public static final String FIELD_STROKE_WIDTH = "strokeWidth";
    public static final String FIELD_STROKE_PATTERN = "strokePattern";
    public static final String FIELD_FILL_COLOR = "fillColor";
    public static final String FIELD_FILL = "fill";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_ORIGIN_OFFSET = "originOffset";
    public static final String FIELD_LABEL_ORIGIN_OFFSET = "labelOriginOffset";
    public static final String FIELD_IMAGE_FILENAME = "imageFileName";
    public static final String FIELD_IMAGE_URL =  "imageUrl";
    public static final String FIELD_SELECTED_IMAGE_FILENAME = "selectedImageFileName";
    public static final String FIELD_SELECTED_IMAGE_URL = "selectedImageUrl";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_SCALABLE_STROKE_WIDTH = "scalableStrokeWidth";
    public static final String FIELD_SCALABLE = "scalable";
    public static final String FIELD_TEXT_ALIGN = "textAlign";
    public static final String FIELD_TEXT_COLOR = "textColor";
    public static final String FIELD_TEXT_OUTLINE_COLOR = "textOutlineColor";
    public static final String FIELD_FONT_SIZE = "fontSize";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_MIN_RESOLUTION = "minResolution";
    public static final String FIELD_MAX_RESOLUTION = "maxResolution";
    public static final String FIELD_EMBEDDED_ICON_ID = "embeddedIconId";
    public static final String FIELD_PULSE_STROKE_COLOR = "pulseStrokeColor";
    public static final String FIELD_PULSE_STROKE_WIDTH = "pulseStrokeWidth";
    public static final String FIELD_PULSE_FILL_COLOR = "pulseFillColor";


    public static final String FIELD_MIN_OSM_ZOOM = "minOSMZoom";
    public static final String FIELD_MAX_OSM_ZOOM = "maxOSMZoom";


    public static final String FIELD_TEXT_OUTLINE_WIDTH = "textOutlineWidth";
    public static final String FIELD_CHIP_STATUS = "isChipStatus";

    /**
     * Reading "opacity" defaults to 1 and strokeWidth to 0. The write side leaves opacity out when
     * it is 1, so a round trip gives the same value back.
     */
    @Override
    public MapStyle convert(JSONMap json) {
        MapStyle mapStyle = new MapStyle();
        mapStyle.setId(json.getString(FIELD_ID));
        mapStyle.setOpacity(getNumber(json, FIELD_OPACITY, 1).floatValue());
        mapStyle.setStrokeWidth(getNumber(json, FIELD_STROKE_WIDTH, 0).intValue());
        mapStyle.setStrokeColor(getColor(json, FIELD_STROKE_COLOR, null));
        mapStyle.setStrokePattern(getFloatArray(json, FIELD_STROKE_PATTERN, null));
        mapStyle.setFillColor(getColor(json, FIELD_FILL_COLOR, null));
        // "fill" is read only when "fillColor" gives no color. Writing always uses "fillColor", so
        // a style read from "fill" is written back under "fillColor".
        if (mapStyle.getFillColor() == null) {
            mapStyle.setFillColor(getColor(json, FIELD_FILL, null));
        }
        mapStyle.setRadius(getNumber(json, FIELD_RADIUS, 0f).floatValue());
        mapStyle.setOriginOffset(getPoint(json, FIELD_ORIGIN_OFFSET, null));
        mapStyle.setLabelOriginOffset(getPoint(json, FIELD_LABEL_ORIGIN_OFFSET, null));
        mapStyle.setSize(getSize(json, FIELD_SIZE, null));
        String imageFileName = getString(json, FIELD_IMAGE_FILENAME, null);
        // Only a present file name gets the installation prefix. An absent one leaves the field
        // unset rather than storing the bare prefix.
        if(imageFileName!=null) {
            mapStyle.setImageFileName(mapBundleInstallationPath + imageFileName);
        }
        MultiValue<NetworkUrl> imageUrl = getUrlMultiValue(json,FIELD_IMAGE_URL,null);
        if(imageUrl!=null) {
            mapStyle.setImageUrl(imageUrl);
        }
        String selectedImageFileName = getString(json,FIELD_SELECTED_IMAGE_FILENAME,null);
        if(selectedImageFileName!=null) {
            mapStyle.setSelectedImageFileName(mapBundleInstallationPath + selectedImageFileName);
        }
        MultiValue<NetworkUrl> selectedImageUrl = getUrlMultiValue(json,FIELD_SELECTED_IMAGE_URL,null);
        if(selectedImageUrl!=null) {
            mapStyle.setSelectedImageUrl(selectedImageUrl);
        }

        mapStyle.setEmbeddedIconId(getString(json,FIELD_EMBEDDED_ICON_ID,null));
        // This runs after originOffset and size are read, so a resolved icon bitmap overrides both
        // JSON values. If the factory returns null, the JSON values stay.
        if(mapStyle.getEmbeddedIconId()!=null) {
            GenericBitmap bitmap = bitmapFactory.createMapObjectMapIconFromId(mapStyle.getEmbeddedIconId());
            if(bitmap!=null) {
                 mapStyle.setImageBitmap(bitmap);
                 mapStyle.setOriginOffset(bitmap.getOriginOffset());
                 mapStyle.setSize(bitmap.getSize());
            }
        }

        // This runs after the icon step, so it applies only when neither the JSON nor an icon gave
        // an offset. A circle of radius 6 gets offset (6, 6), which centers it on its anchor. A
        // radius of 0 leaves the offset null.
        if(mapStyle.getOriginOffset()==null && mapStyle.getRadius()>0) {
            mapStyle.setOriginOffset(new Point(mapStyle.getRadius(),mapStyle.getRadius()));
        }

        mapStyle.setScalableStrokeWidth(getBoolean(json, FIELD_SCALABLE_STROKE_WIDTH, false));
        // "scalable" becomes three states: -1 when the key is absent, 1 for true, 0 for false. The
        // value is cast to Boolean, so it must be a JSON boolean.
        Object scalable = json.get(FIELD_SCALABLE);
        if(scalable==null) {
            mapStyle.setScalable(-1);
        }
        else {
            mapStyle.setScalable(((Boolean)scalable)?1:0);
        }
        // Absent text keys default to "center" alignment and font size 10. Text colors stay null.
        mapStyle.setTextAlign(getString(json,FIELD_TEXT_ALIGN,"center"));
        mapStyle.setTextColor(getColor(json, FIELD_TEXT_COLOR, null));
        mapStyle.setTextOutlineColor(getColor(json, FIELD_TEXT_OUTLINE_COLOR, null));
        mapStyle.setFontSize(getInt(json, FIELD_FONT_SIZE, 10));

        mapStyle.setTextOutlineWidth(getInt(json, FIELD_TEXT_OUTLINE_WIDTH, 0));
        mapStyle.setMinZoom(getFloat(json, FIELD_MIN_ZOOM, 0.0f));
        mapStyle.setMaxZoom(getFloat(json, FIELD_MAX_ZOOM, 0.0f));
        // Mapbox Zoom Level 을 지원함.
        float minOSMZoom = getFloat(json, FIELD_MIN_OSM_ZOOM, -1.0f);
        // A negative result means "minOSMZoom" was absent, because -1 is the default. The minimum
        // zoom is then derived from the maximum resolution, since a higher zoom level shows a
        // finer resolution. The maximum zoom pairs with the minimum resolution in the same way.
        if(minOSMZoom >= 0) {
            mapStyle.setMinOSMZoom(minOSMZoom);
        }
        else {
           mapStyle.setMinOSMZoom(OSMUtils.convertMercatorResolutionToMapboxZoomLevel(getFloat(json, FIELD_MAX_RESOLUTION, 0.0f)));
        }
        float maxOSMZoom = getFloat(json, FIELD_MAX_OSM_ZOOM, -1.0f);
        // Mirrors the minimum case: an explicit zoom of 0 or more is used as given. Otherwise
        // "minResolution" is converted.
        if(maxOSMZoom >= 0.0) {
            mapStyle.setMaxOSMZoom(maxOSMZoom);
        }
        else {
            mapStyle.setMaxOSMZoom(OSMUtils.convertMercatorResolutionToMapboxZoomLevel(getFloat(json, FIELD_MIN_RESOLUTION, 0.0f)));
        }
        mapStyle.setPulseStrokeColor(getColor(json, FIELD_PULSE_STROKE_COLOR, null)); // pulseStrokeColor
        mapStyle.setPulseStrokeWidth(getInt(json, FIELD_PULSE_STROKE_WIDTH, 0)); // pulseStrokeWidth
        mapStyle.setPulseStrokeFill(getColor(json, FIELD_PULSE_FILL_COLOR, null)); // pulseFillColor
        mapStyle.setChipStatus(getBoolean(json, FIELD_CHIP_STATUS, false));
        return mapStyle;
    }

    /**
     * Keys whose read-side default holds are left out: opacity 1, scalable -1, text outline width
     * 0, zooms of 0, chip status false. strokeWidth, radius, originOffset, size, fontSize and
     * pulseStrokeWidth are always written. Colors are written in their toString form.
     */
    @Override
    public JSONMap convert(MapStyle mapStyle) {
        JSONMap json = new SimpleJSONMap();

        json.put(FIELD_ID,mapStyle.getId());
        json.put(FIELD_STROKE_WIDTH,mapStyle.getStrokeWidth());
        if(mapStyle.getOpacity() !=1) {
            json.put(FIELD_OPACITY, mapStyle.getOpacity());
        }
        if(mapStyle.getStrokeColor()!=null) {
            json.put(FIELD_STROKE_COLOR, mapStyle.getStrokeColor().toString());
        }
        if(mapStyle.getStrokePattern()!=null) {
            json.put(FIELD_STROKE_PATTERN, mapStyle.getStrokePattern());
        }
        if(mapStyle.getFillColor()!=null) {
            json.put(FIELD_FILL_COLOR, mapStyle.getFillColor().toString());
        }
        json.put(FIELD_RADIUS, mapStyle.getRadius());
        // The offset written here may be one derived from an icon or from the radius. Reading it
        // back treats it as explicit, so the radius rule no longer applies.
        json.put(FIELD_ORIGIN_OFFSET, toJSON(mapStyle.getOriginOffset()));
        json.put(FIELD_SIZE, toJSON(mapStyle.getSize()));
        // Pattern.quote makes replaceFirst match mapBundleInstallationPath literally, so
        // characters such as '.' or '(' in the path are plain text. It removes the first match
        // wherever it occurs, not only as a prefix.
        if(mapStyle.getImageFileName()!=null) {
            // Pattern.quote makes replaceFirst match mapBundleInstallationPath literally, so
            // characters such as '.' or '(' in the path are plain text. It removes the first match
            // wherever it occurs, not only as a prefix.
            json.put(FIELD_IMAGE_FILENAME, mapStyle.getImageFileName().replaceFirst(Pattern.quote(mapBundleInstallationPath), ""));
        }
        if(mapStyle.getImageUrl()!=null) {
            json.put(FIELD_IMAGE_URL, mapStyle.getImageUrl().toJSONMap());
        }
        if(mapStyle.getSelectedImageFileName()!=null) {
            // Same literal prefix removal as for the image file name.
            json.put(FIELD_SELECTED_IMAGE_FILENAME, mapStyle.getSelectedImageFileName().replaceFirst(Pattern.quote(mapBundleInstallationPath), ""));
        }
        if(mapStyle.getSelectedImageUrl()!=null) {
            json.put(FIELD_SELECTED_IMAGE_URL, mapStyle.getSelectedImageUrl().toJSONMap());
        }
        if(mapStyle.getEmbeddedIconId()!=null) {
            json.put(FIELD_EMBEDDED_ICON_ID, mapStyle.getEmbeddedIconId());
        }
        json.put(FIELD_SCALABLE_STROKE_WIDTH, mapStyle.isScalableStrokeWidth());
        // -1 means unset and writes nothing. 1 writes true and any other value writes false.
        if(mapStyle.getScalable()!=-1) {
            json.put(FIELD_SCALABLE, mapStyle.getScalable() == 1);
        }
        if(mapStyle.getTextAlign()!=null) {
            json.put(FIELD_TEXT_ALIGN, mapStyle.getTextAlign());
        }
        if(mapStyle.getTextColor()!=null) {
            json.put(FIELD_TEXT_COLOR, mapStyle.getTextColor().toString());
        }
        if(mapStyle.getTextOutlineColor() != null) {
            json.put(FIELD_TEXT_OUTLINE_COLOR, mapStyle.getTextOutlineColor().toString());
        }
        if(mapStyle.getTextOutlineWidth() > 0) {
            json.put(FIELD_TEXT_OUTLINE_WIDTH, mapStyle.getTextOutlineWidth());
        }
        json.put(FIELD_FONT_SIZE, mapStyle.getFontSize());
        if(mapStyle.getMinZoom()!=0) {
            json.put(FIELD_MIN_ZOOM, mapStyle.getMinZoom());
        }
        if(mapStyle.getMaxZoom()!=0) {
            json.put(FIELD_MAX_ZOOM, mapStyle.getMaxZoom());
        }
        // OSM zooms of exactly 0 are not written. On reading back, the missing keys fall to the
        // resolution conversion, and this method writes no resolution keys.
        if(mapStyle.getMinOSMZoom()!=0) {
            json.put(FIELD_MIN_OSM_ZOOM, mapStyle.getMinOSMZoom());
        }
        if(mapStyle.getMaxOSMZoom()!=0) {
            json.put(FIELD_MAX_OSM_ZOOM, mapStyle.getMaxOSMZoom());
        }
        if(mapStyle.getPulseStrokeColor()!=null) {
            json.put(FIELD_PULSE_STROKE_COLOR, mapStyle.getPulseStrokeColor().toString());
        }
        // pulseStrokeWidth is written even when 0, while the pulse colors are written only when
        // non-null.
        json.put(FIELD_PULSE_STROKE_WIDTH, mapStyle.getPulseStrokeWidth());
        if(mapStyle.getPulseStrokeFill()!=null) {
            json.put(FIELD_PULSE_FILL_COLOR, mapStyle.getPulseStrokeFill().toString());
        }
        if(mapStyle.isChipStatus()) {
            json.put(FIELD_CHIP_STATUS, mapStyle.isChipStatus());
        }


        return json;
    }


    /**
     * Each field is updated through mergeValue or mergeColor with its current value and key.
     * Unlike convert(JSONMap), there is no "fill" fallback, no embedded icon bitmap lookup, no
     * radius-based offset and no resolution-derived zoom.
     */
    @Override
    public void merge(MapStyle existingStyle, JSONMap mapStyle) {
        existingStyle.setId(mergeValue(existingStyle.getId(), mapStyle, FIELD_ID));
        existingStyle.setOpacity(mergeValue(existingStyle.getOpacity(), mapStyle, FIELD_OPACITY));
        existingStyle.setStrokeWidth(mergeValue(existingStyle.getStrokeWidth(), mapStyle, FIELD_STROKE_WIDTH));
        existingStyle.setStrokeColor(mergeColor(existingStyle.getStrokeColor(), mapStyle, FIELD_STROKE_COLOR));
        existingStyle.setStrokePattern(mergeValue(existingStyle.getStrokePattern(), mapStyle, FIELD_STROKE_PATTERN));
        existingStyle.setFillColor(mergeColor(existingStyle.getFillColor(), mapStyle, FIELD_FILL_COLOR));
        existingStyle.setRadius(mergeValue(existingStyle.getRadius(), mapStyle, FIELD_RADIUS));
        existingStyle.setOriginOffset(mergeValue(existingStyle.getOriginOffset(), mapStyle, FIELD_ORIGIN_OFFSET));
        // A file name present in the JSON gets the installation prefix, as in convert. Otherwise
        // the generic merge decides the value from the existing full path.
        String imageFileName = getString(mapStyle, FIELD_IMAGE_FILENAME, null);
        existingStyle.setImageFileName(imageFileName != null ? mapBundleInstallationPath + imageFileName : mergeValue(existingStyle.getImageFileName(), mapStyle, FIELD_IMAGE_FILENAME));
        existingStyle.setImageUrl(mergeValue(existingStyle.getImageUrl(), mapStyle, FIELD_IMAGE_URL));
        // Same prefix handling for the selected-state image file name.
        String selectedImageFileName = getString(mapStyle, FIELD_SELECTED_IMAGE_FILENAME, null);
        existingStyle.setSelectedImageFileName(selectedImageFileName != null ? mapBundleInstallationPath + selectedImageFileName : mergeValue(existingStyle.getSelectedImageFileName(), mapStyle, FIELD_SELECTED_IMAGE_FILENAME));
        existingStyle.setSelectedImageUrl(mergeValue(existingStyle.getSelectedImageUrl(), mapStyle,FIELD_SELECTED_IMAGE_URL));
        existingStyle.setEmbeddedIconId(mergeValue(existingStyle.getEmbeddedIconId(), mapStyle,FIELD_EMBEDDED_ICON_ID));
        existingStyle.setSize(mergeValue(existingStyle.getSize(), mapStyle,FIELD_SIZE));
        existingStyle.setScalableStrokeWidth(mergeValue(existingStyle.isScalableStrokeWidth(), mapStyle, FIELD_SCALABLE_STROKE_WIDTH));
        existingStyle.setScalable(mergeValue(existingStyle.getScalable(), mapStyle, FIELD_SCALABLE));
        existingStyle.setTextAlign(mergeValue(existingStyle.getTextAlign(), mapStyle, FIELD_TEXT_ALIGN));
        existingStyle.setTextColor(mergeColor(existingStyle.getTextColor(), mapStyle, FIELD_TEXT_COLOR));
        existingStyle.setTextOutlineColor(mergeColor(existingStyle.getTextOutlineColor(), mapStyle, FIELD_TEXT_OUTLINE_COLOR));
        existingStyle.setFontSize(mergeValue(existingStyle.getFontSize(), mapStyle, FIELD_FONT_SIZE));
        existingStyle.setMinZoom(mergeValue(existingStyle.getMinZoom(), mapStyle, FIELD_MIN_ZOOM));
        existingStyle.setMaxZoom(mergeValue(existingStyle.getMaxZoom(), mapStyle, FIELD_MAX_ZOOM));
        existingStyle.setMinOSMZoom(mergeValue(existingStyle.getMinOSMZoom(), mapStyle, FIELD_MIN_OSM_ZOOM));
        existingStyle.setMaxOSMZoom(mergeValue(existingStyle.getMaxOSMZoom(), mapStyle, FIELD_MAX_OSM_ZOOM));
        existingStyle.setPulseStrokeColor(mergeColor(existingStyle.getPulseStrokeColor(), mapStyle, FIELD_PULSE_STROKE_COLOR));
        existingStyle.setPulseStrokeWidth(mergeValue(existingStyle.getPulseStrokeWidth(), mapStyle, FIELD_PULSE_STROKE_WIDTH));
        existingStyle.setPulseStrokeFill(mergeColor(existingStyle.getPulseStrokeFill(), mapStyle, FIELD_PULSE_FILL_COLOR));
        existingStyle.setChipStatus(mergeValue(existingStyle.isChipStatus(), mapStyle, FIELD_CHIP_STATUS));
        existingStyle.setTextOutlineWidth(mergeValue(existingStyle.getTextOutlineWidth(), mapStyle, FIELD_TEXT_OUTLINE_WIDTH));
    }
}
