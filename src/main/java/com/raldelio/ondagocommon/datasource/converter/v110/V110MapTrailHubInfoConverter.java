/*
 * Reads trail hub API keys from v1.1.0 JSON into a new MapTrailHubInfo. Either key is null when
 * absent. Writing back to JSON is not supported and throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.trailhub.MapTrailHubInfo;

public class V110MapTrailHubInfoConverter extends BaseConverter<MapTrailHubInfo> {
    public static final String FIELD_ORG_API_ACCESS_KEY = "orgAPIAccessKey";
    public static final String FIELD_ACTIVITY_SUMMARY_API_KEY = "activitySummaryAPIKey";

    @Override
    public MapTrailHubInfo convert(JSONMap json) {
        MapTrailHubInfo mapHubInfo = new MapTrailHubInfo();
        mapHubInfo.setOrgAPIAccessKey(getString(json, FIELD_ORG_API_ACCESS_KEY, null));
        // 이거 MultiString 으로 바꾸자.
        mapHubInfo.setActivitySummaryAPIKeys(getString(json, FIELD_ACTIVITY_SUMMARY_API_KEY,null));
        return mapHubInfo;
    }

    /**
     * This is a one-way converter: a MapTrailHubInfo cannot be serialized.
     */
    @Override
    public JSONMap convert(MapTrailHubInfo json) {
        throw new UnsupportedOperationException();
    }
}
