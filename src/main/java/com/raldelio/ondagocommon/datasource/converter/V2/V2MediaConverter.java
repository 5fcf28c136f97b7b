/*
 * Converts a media record between JSON and Media, covering id, owner user id, type, file name, and
 * localized title, credits and description. The reader fills missing strings and multi-value
 * fields with null, and the writer skips any null field, so absent fields stay absent across a
 * round trip.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Media;

public class V2MediaConverter extends BaseConverter<Media> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_OWNER_USER_ID = "ownerUserId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_CREDITS = "credits";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_FILENAME = "filename";

    @Override
    public Media convert(JSONMap src) {
        Media dest = new Media();

        dest.setId(getString(src, FIELD_ID, null));
        dest.setOwnerUserId(getString(src, FIELD_OWNER_USER_ID, null));
        // A missing type falls back to the string "image" before Media.Type.fromString is applied.
        dest.setType(Media.Type.fromString(getString(src, FIELD_TYPE, "image")));
        dest.setTitle(getStringMultiValue(src, FIELD_TITLE, null));
        dest.setCredits(getStringMultiValue(src, FIELD_CREDITS, null));
        dest.setDescription(getStringMultiValue(src, FIELD_DESCRIPTION, null));
        dest.setFilename(getString(src, FIELD_FILENAME, null));

        return dest;
    }

    @Override
    public JSONMap convert(Media src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getId() != null) {
            dest.put(FIELD_ID, src.getId());
        }

        if (src.getOwnerUserId() != null) {
            dest.put(FIELD_OWNER_USER_ID, src.getOwnerUserId());
        }

        if (src.getCredits() != null) {
            dest.put(FIELD_CREDITS, src.getCredits().toJSONMap());
        }

        if (src.getDescription() != null) {
            dest.put(FIELD_DESCRIPTION, src.getDescription().toJSONMap());
        }

        if (src.getFilename() != null) {
            dest.put(FIELD_FILENAME, src.getFilename());
        }

        if (src.getTitle() != null) {
            dest.put(FIELD_TITLE, src.getTitle().toJSONMap());
        }

        if (src.getType() != null) {
            // The type is stored as the lower-case text of its toString(), the same case as the
            // "image" default used when reading.
            dest.put(FIELD_TYPE, src.getType().toString().toLowerCase());
        }


        return dest;
    }
}
