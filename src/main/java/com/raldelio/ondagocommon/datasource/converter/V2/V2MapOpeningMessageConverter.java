/*
 * Converts a map opening message between JSON and MapOpeningMessage, covering its title and
 * message text, display frequency, start and end times and published flag. Times use -1 to mean
 * unset. The reader gives -1 for a missing time and the writer leaves out any negative time, so an
 * unset window survives a round trip.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Frequency;
import com.raldelio.ondagocommon.model.MapOpeningMessage;

public class V2MapOpeningMessageConverter extends BaseConverter<MapOpeningMessage> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_FREQUENCY = "frequency";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_END_TIME = "endTime";
    public static final String FIELD_PUBLISHED = "published";

    @Override
    public MapOpeningMessage convert(JSONMap src) {
        MapOpeningMessage dest = new MapOpeningMessage();

        dest.setId(getString(src, FIELD_ID, null));
        dest.setTitle(getStringMultiValue(src, FIELD_TITLE, null));
        dest.setMessage(getStringMultiValue(src, FIELD_MESSAGE, null));
        // A missing frequency falls back to the value() string of ALWAYS before fromString is
        // applied.
        dest.setFrequency(Frequency.fromString(getString(src, FIELD_FREQUENCY, Frequency.ALWAYS.value())));
        dest.setStartTime(getLong(src, FIELD_START_TIME, -1));
        dest.setEndTime(getLong(src, FIELD_END_TIME, -1));
        dest.setPublished(getBoolean(src, FIELD_PUBLISHED, false));


        return dest;
    }

    @Override
    public JSONMap convert(MapOpeningMessage src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getId() != null) {
            dest.put(FIELD_ID, src.getId());
        }

        // Empty title or message maps are left out as well as null ones, so they read back as
        // null.
        if (src.getTitle() != null && !src.getTitle().isEmpty()) {
            dest.put(FIELD_TITLE, src.getTitle().toJSONMap());
        }

        if (src.getMessage() != null && !src.getMessage().isEmpty()) {
            dest.put(FIELD_MESSAGE, src.getMessage().toJSONMap());
        }

        if (src.getFrequency() != null) {
            dest.put(FIELD_FREQUENCY, src.getFrequency().toString());
        }

        // A start time of 0 is still written, since only negative values count as unset.
        if (src.getStartTime() >=  0) {
            dest.put(FIELD_START_TIME, src.getStartTime());
        }

        if (src.getEndTime() >= 0) {
            dest.put(FIELD_END_TIME, src.getEndTime());
        }

        // Always written; a missing key reads as unpublished.
        dest.put(FIELD_PUBLISHED, src.isPublished());

        return dest;
    }
}
