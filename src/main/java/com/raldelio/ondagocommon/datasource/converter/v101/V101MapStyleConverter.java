/*
 * Reads a style JSON entry into a MapStyle, filling defaults for absent fields, prefixing image
 * names with the installation path and deriving an origin offset from the radius when none is
 * given. The reverse direction writes only the id, stroke width, stroke and fill colors and
 * radius, so a round trip drops every other field.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;

public class V101MapStyleConverter extends BaseConverter<MapStyle> {
    public static final String FIELD_ID = "id";
    public static final String FIELD_STROKE_WIDTH = "strokeWidth";
    public static final String FIELD_STROKE_COLOR = "strokeColor";
    public static final String FIELD_FILL = "fill";
    public static final String FIELD_FILL_COLOR = "fillColor";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_ORIGIN_OFFSET = "originOffset";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_IMAGE_FILENAME = "imageFileName";
    public static final String FIELD_SELECTED_IMAGE_FILENAME = "selectedImageFileName";
    public static final String FIELD_SCALABLE = "scalable";
    public static final String FIELD_STROKE_PATTERN = "strokePattern";
    public static final String FIELD_SCALABLE_STROKE_WIDTH = "scalableStrokeWidth";
    public static final String FIELD_TEXT_ALIGN = "textAlign";
    public static final String FIELD_TEXT_COLOR = "textColor";
    public static final String FIELD_TEXT_OUTLINE_COLOR = "textOutline";
    public static final String FIELD_FONT_SIZE = "fontSize";
    public static final String FIELD_MIN_ZOOM = "minZoom";

    private String mapBundleInstallationPath;

    public V101MapStyleConverter(String installationPath) {
        mapBundleInstallationPath = installationPath;
    }

    @Override
    public MapStyle convert(JSONMap json) {
        MapStyle model = new MapStyle();
        model.setId(json.getString(FIELD_ID));
        // Absent width defaults to 0; intValue truncates, so 2.7 becomes 2.
        model.setStrokeWidth(getNumber(json, FIELD_STROKE_WIDTH, 0).intValue());
        model.setStrokeColor(getColor(json, FIELD_STROKE_COLOR, null));
        model.setStrokePattern(getFloatArray(json, FIELD_STROKE_PATTERN, null));

        model.setFillColor(getColor(json, FIELD_FILL_COLOR, null));
        // "fillColor" wins; "fill" is read only when "fillColor" yields no color.
        if (model.getFillColor() == null) {
            model.setFillColor(getColor(json, FIELD_FILL, null)); // fall back to fill
        }

        model.setRadius(getNumber(json, FIELD_RADIUS, 0f).floatValue());
        model.setOriginOffset(getPoint(json, FIELD_ORIGIN_OFFSET, null));
        model.setSize(getSize(json, FIELD_SIZE, null));

        String imageFileName = getString(json, FIELD_IMAGE_FILENAME, null);
        if (imageFileName != null) {
            // Plain concatenation, as for the other bundle file names; absent names stay unset.
            model.setImageFileName(mapBundleInstallationPath + imageFileName);
        }
        String selectedImageFileName = getString(json, FIELD_SELECTED_IMAGE_FILENAME, null);
        if (selectedImageFileName != null) {
            model.setSelectedImageFileName(mapBundleInstallationPath + selectedImageFileName);
        }

        // Runs after radius and offset are read: with no "originOffset" and radius 6 the offset
        // becomes (6, 6), while a radius of 0 leaves it null.
        if (model.getOriginOffset() == null && model.getRadius() > 0) {
            model.setOriginOffset(new Point(model.getRadius(), model.getRadius()));
        }

        model.setScalableStrokeWidth(getBoolean(json, FIELD_SCALABLE_STROKE_WIDTH, false));

        // -1 when not set, otherwise 1 or 0
        Object scalable = json.get(FIELD_SCALABLE);
        // Kept three-valued: -1 when absent, 1 for true, 0 for false; a value that is not a
        // Boolean makes the cast throw ClassCastException.
        if (scalable == null) {
            model.setScalable(-1);
        } else {
            model.setScalable(((Boolean) scalable).booleanValue() ? 1 : 0);
        }

        // for labels
        model.setTextAlign(getString(json, FIELD_TEXT_ALIGN, "center"));
        model.setTextColor(getColor(json, FIELD_TEXT_COLOR, null));
        model.setTextOutlineColor(getColor(json, FIELD_TEXT_OUTLINE_COLOR, null));
        model.setFontSize(getNumber(json, FIELD_FONT_SIZE, 1).intValue());
        model.setMinZoom(getNumber(json, FIELD_MIN_ZOOM, 0f).floatValue());
        return model;
    }

    @Override
    public JSONMap convert(MapStyle model) {
        JSONMap json = new SimpleJSONMap();
        json.put(FIELD_ID, model.getId());
        json.put(FIELD_STROKE_WIDTH, model.getStrokeWidth());
        // Colors are written by toString and left out when null, while id, stroke width and radius
        // are always written.
        if (model.getStrokeColor() != null) {
            json.put(FIELD_STROKE_COLOR, model.getStrokeColor().toString());
        }
        if (model.getFillColor() != null) {
            json.put(FIELD_FILL_COLOR, model.getFillColor().toString());
        }
        json.put(FIELD_RADIUS, model.getRadius());
        return json;
    }
}
