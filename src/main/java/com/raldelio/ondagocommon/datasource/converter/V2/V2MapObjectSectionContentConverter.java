/*
 * Maps a single section content item between its JSON form and MapObjectSectionContent, in both
 * directions. Reading takes a multi-language value, a type that falls back to TEXT, and optional
 * bold, italic and underline flags from a nested styles map. Writing emits only the fields that
 * are set, so an item with no styling carries no styles key.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapObjectSectionContent;

public class V2MapObjectSectionContentConverter extends BaseConverter<MapObjectSectionContent> {


    public static final String FIELD_VALUE = "value";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STYLES = "styles";



    @Override
    public MapObjectSectionContent convert(JSONMap src) {
        MapObjectSectionContent dest = new MapObjectSectionContent();

        dest.setValue(getSerializableMultiValue(src, FIELD_VALUE, null));
        dest.setType(MapObjectSectionContent.Type.fromString(getString(src, FIELD_TYPE, MapObjectSectionContent.Type.TEXT.toString())));

        // When the styles map is absent, the three flags are not set here and keep whatever the
        // new object starts with. Inside the map, each missing flag reads as false.
        JSONMap styles = src.getMap(FIELD_STYLES);
        if (styles != null) {
            dest.setBold(getBoolean(styles, "bold", false));
            dest.setItalic(getBoolean(styles, "italic", false));
            dest.setUnderline(getBoolean(styles, "underline", false));
        }

        return dest;
    }

    @Override
    public JSONMap convert(MapObjectSectionContent src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getValue() != null) {
            dest.put(FIELD_VALUE, src.getValue().toJSONMap());
        }

        if (src.getType() != null) {
            dest.put(FIELD_TYPE, src.getType().toString().toLowerCase());
        }

        // Only true flags are written, and the whole map is left out when all three are false.
        // Because the reader treats a missing flag as false, either form reads back to the same
        // flags.
        if (src.isBold() || src.isItalic() || src.isUnderline()) {
            JSONMap styles = new SimpleJSONMap();
            if (src.isBold()) {
                styles.put("bold", true);
            }
            if (src.isItalic()) {
                styles.put("italic", true);
            }
            if (src.isUnderline()) {
                styles.put("underline", true);
            }

            dest.put(FIELD_STYLES, styles);
        }

        return dest;
    }
}
