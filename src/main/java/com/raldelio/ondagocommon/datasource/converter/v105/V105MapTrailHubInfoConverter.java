/*
 * Reads the two TrailHub API key fields from a JSON map into a MapTrailHubInfo, leaving each null
 * when its key is absent; the reverse direction throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.trailhub.MapTrailHubInfo;

public class V105MapTrailHubInfoConverter extends BaseConverter<MapTrailHubInfo> {


    public static final String FIELD_ORG_API_ACCESS_KEY = "orgAPIAccessKey";
    public static final String FIELD_ACTIVITY_SUMMARY_API_KEY = "activitySummaryAPIKey";

    @Override
    public MapTrailHubInfo convert(JSONMap jsonMap) {
        MapTrailHubInfo info = new MapTrailHubInfo();
        info.setOrgAPIAccessKey(getString(jsonMap, FIELD_ORG_API_ACCESS_KEY, null));
        // The single "activitySummaryAPIKey" string is passed as read to the plural setter.
        info.setActivitySummaryAPIKeys(getString(jsonMap, FIELD_ACTIVITY_SUMMARY_API_KEY, null));
        return info;
    }

    @Override
    public JSONMap convert(MapTrailHubInfo object) {
        throw new UnsupportedOperationException();
    }
}
