/*
 * Converts a map object status template between JSON and MapObjectStatusTemplate, covering id,
 * code, status string, title, color, type and a keyed set of map styles. Each style entry is
 * handed to a V110 map style converter built from the resource base path and bitmap factory given
 * to the constructor, and the entry keeps its key in the result. Type defaults to TRAIL when
 * missing, and the color is stored as an RGB string.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapStyleConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapObjectStatusTemplate;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;

public class V2MapObjectStatusTemplateConverter extends BaseConverter<MapObjectStatusTemplate>{

    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_STATUS_STRING = "statusString";
    public static final String FIELD_STYLE = "style";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_TITLE = "title";

    private final V110MapStyleConverter styleConverter;

    public V2MapObjectStatusTemplateConverter(String resourcesBasePath, GenericBitmapFactory bitmapFactory) {
        styleConverter = new V110MapStyleConverter(resourcesBasePath, bitmapFactory);
    }

    @Override
    public MapObjectStatusTemplate convert(JSONMap src) {
        MapObjectStatusTemplate dest = new MapObjectStatusTemplate();

        dest.setId(getString(src,FIELD_ID, null));
        dest.setCode(getString(src, FIELD_CODE, null));
        dest.setStatusString(getStringMultiValue(src, FIELD_STATUS_STRING, null));

        JSONMap styleSrc = src.getMap(FIELD_STYLE);
        if (styleSrc != null) {
            MultiValue<MapStyle> styleDest = new MultiValue<MapStyle>();

            // Every key of the style map is converted on its own. An entry for which the style
            // converter returns null is left out, so the result can hold fewer keys than the JSON.
            for (String key : styleSrc.keySet()) {
                JSONMap styleSrcItem = styleSrc.getMap(key);
                MapStyle style = styleConverter.convert(styleSrcItem);

                if (style != null) {
                    styleDest.set(key, style);
                }

            }

            dest.setStyle(styleDest);
        }

        String type = src.getString(FIELD_TYPE);
        if (type != null ) {
            // Enum valueOf accepts only the exact constant name and throws
            // IllegalArgumentException for any other string. The writer stores the type with
            // toString() and no change of case.
            dest.setType(MapObjectStatusTemplate.Type.valueOf(type));
        } else {
            dest.setType(MapObjectStatusTemplate.Type.TRAIL);
        }

        dest.setColor(getColor(src, FIELD_COLOR, null));

        dest.setTitle(getStringMultiValue(src, FIELD_TITLE, null));


        return dest;
    }

    @Override
    public JSONMap convert(MapObjectStatusTemplate src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getId() != null) {
            dest.put(FIELD_ID, src.getId());
        }

        if (src.getCode() != null) {
            dest.put(FIELD_CODE, src.getCode());
        }

        if (src.getStatusString() != null && !src.getStatusString().isEmpty()) {
            dest.put(FIELD_STATUS_STRING, src.getStatusString().toJSONMap());
        }


        // An empty style map is skipped. Otherwise the style key is written even when every entry
        // converts to null and the map ends up empty.
        if (src.getStyle() != null && !src.getStyle().isEmpty()) {
            JSONMap srcStyle = new SimpleJSONMap();
            for (String key : src.getStyle().keySet()) {
                MapStyle style = src.getStyle().get(key);
                JSONMap styleJson = styleConverter.convert(style);
                if (styleJson != null) {
                    srcStyle.put(key, styleJson);
                }
            }
            dest.put(FIELD_STYLE, srcStyle);

        }

        if (src.getType() != null) {
            dest.put(FIELD_TYPE, src.getType().toString());
        }


        if (src.getColor() != null) {
            // Stored as an RGB string, which the reader passes back through getColor.
            dest.put(FIELD_COLOR, src.getColor().toRGBString());
        }

        if (src.getTitle() != null) {
            dest.put(FIELD_TITLE, src.getTitle().toJSONMap());
        }

        return dest;
    }
}
