/*
 * Converts a pictogram mapping, a filter predicate paired with a url, to and from a JSON map. The
 * predicate is handled by a shared predicate converter, and the url may arrive either as a plain
 * string or inside a nested map.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.PictogramsMapping;

@Deprecated
public class V2PictogramsMappingConverter extends BaseConverter<PictogramsMapping> {

    public static final String FIELD_PREDICATE = "filterPredicate";
    public static final String FIELD_URL = "url";

    /**
     * One static instance is shared by every instance of this class for both directions.
     */
    private static final V2PredicateConverter predicateConvertor = new V2PredicateConverter();

    @Override
    public PictogramsMapping convert(JSONMap jsonMap) {
        PictogramsMapping model = new PictogramsMapping();
        // The nested predicate map is passed on as returned by getMap, with no null check before
        // the call.
        model.setPredicate(predicateConvertor.convert(jsonMap.getMap(FIELD_PREDICATE)));
        // The URL is taken from the "localUrl" entry of a nested map stored under "url",
        // or from a plain string stored under "url".
        JSONMap urlMap = jsonMap.getMap(FIELD_URL);
        model.setUrl(urlMap != null ? urlMap.getString("localUrl") : jsonMap.getString(FIELD_URL));
        return model;
    }

    @Override
    public JSONMap convert(PictogramsMapping model) {
        JSONMap map = new SimpleJSONMap();
        if (model.getPredicate() != null) {
            map.put(FIELD_PREDICATE, predicateConvertor.convert(model.getPredicate()));
        }
        if (model.getUrl() != null) {
            // The url is always written as a plain string, so reading it back takes the string
            // branch of the reader.
            map.put(FIELD_URL, model.getUrl());
        }
        return map;
    }
}
