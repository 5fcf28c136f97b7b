/*
 * Turns a live-data JSON entry into a MapLiveData model without reading any of its fields, so each
 * call returns a new default instance; the reverse direction throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapLiveData;

public class V101MapLiveDataConverter extends BaseConverter<MapLiveData> {
    public static final String FIELD_URL = "url";
    public static final String FIELD_INTERVAL = "interval";

    @Override
    public MapLiveData convert(JSONMap json) {
        return new MapLiveData();
    }

    @Override
    public SimpleJSONMap convert(MapLiveData model) {
        throw new UnsupportedOperationException();
    }
}
