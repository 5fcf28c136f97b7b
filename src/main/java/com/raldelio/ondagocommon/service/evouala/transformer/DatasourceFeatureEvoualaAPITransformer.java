/*
 * Splits a datasource response into field records and feature records, and rebuilds a response
 * from them. Both kinds get ids prefixed with the datasource id given at construction, with
 * ":field:" or ":uuid:" marking the kind. toHttpResponse relies on those markers to sort stored
 * records back into "fields" and "features". Each feature record also gains an integer
 * "datasourceId" field value.
 */
package com.raldelio.ondagocommon.service.evouala.transformer;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPITransformer;

import java.util.ArrayList;
import java.util.List;

public class DatasourceFeatureEvoualaAPITransformer implements EvoualaAPITransformer {

    /**
     * Name of the extra field value attached to each feature record.
     */
    private final static String FIELD_DATASOURCE_ID = "datasourceId";

    private final JSONParser jsonParser;
    /**
     * Fixed per instance; every id this transformer forges and every "datasourceId" value it adds
     * uses it, not anything read from the response.
     */
    private final int datasourceId;

    public DatasourceFeatureEvoualaAPITransformer(JSONParser jsonParser, int datasourceId) {
        this.jsonParser = jsonParser;
        this.datasourceId = datasourceId;
    }

    @Override
    public List<OfflineRecord> toOfflineRecords(JSONMap httpResponse) {
        List<OfflineRecord> offlineRecords = new ArrayList<>();

        int status = httpResponse.getInt("status");
        if (status == 1) {
            JSONList errors = httpResponse.getList("errors");
            // Records are built only when status is 1 and "errors" is absent or empty; otherwise
            // nothing from the response is kept.
            if (errors == null || errors.size() == 0) {
                JSONList fields = httpResponse.getList("fields");
                if (fields != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        JSONMap field = fields.getMap(i);
                        OfflineRecord offlineRecord = OfflineRecord.fromJSONMap(field, false);
                        // A field is keyed by its "name", e.g. datasource 7 and field "depth" give
                        // "datasource:7:field:depth".
                        offlineRecord.setId(forgeOfflineRecordIdForField(datasourceId, field.getString("name")));
                        offlineRecords.add(offlineRecord);
                    }
                }

                JSONList features = httpResponse.getList("features");
                if (features != null) {
                    for (int i = 0; i < features.size(); i++) {
                        JSONMap feature = features.getMap(i);
                        OfflineRecord offlineRecord = OfflineRecord.fromJSONMap(feature, false);
                        // The key prefers the "uuid" property and falls back to "id". It stays -1
                        // if neither exists or there are no properties, so all such features in
                        // datasource 7 share "datasource:7:uuid:-1".
                        int uuid = -1;
                        JSONMap properties = feature.getMap("properties");
                        if (properties != null) {
                            if (properties.hasValue("uuid")) {
                                uuid = properties.getInt("uuid");
                            } else if (properties.hasValue("id")) {
                                uuid = properties.getInt("id");
                            }
                        }
                        offlineRecord.setId(forgeOfflineRecordIdForFeature(datasourceId, Integer.toString(uuid)));
                        offlineRecord.addFieldValue(new OfflineRecordFieldValue(FIELD_DATASOURCE_ID, "integer", datasourceId));
                        offlineRecords.add(offlineRecord);
                    }
                }
            }
        }

        return offlineRecords;
    }

    @Override
    public JSONMap toHttpResponse(List<OfflineRecord> offlineRecords) {
        JSONList fields = new SimpleJSONList();
        JSONList features = new SimpleJSONList();
        for (OfflineRecord offlineRecord : offlineRecords) {
            // Records whose id contains neither marker are left out of the rebuilt response.
            if (offlineRecord.getId().contains(":field:")) {
                fields.add(offlineRecord.toJSONMap(jsonParser));
            } else if (offlineRecord.getId().contains(":uuid:")) {
                features.add(offlineRecord.toJSONMap(jsonParser));
            }
        }

        // "total_items" counts only features, not fields; status is always 1 with no errors.
        return new SimpleJSONMap(
                "status", 1,
                "errors", new SimpleJSONList(),
                "type", "FeatureCollection",
                "features", features,
                "fields", fields,
                "total_items", features.size()
        );
    }

    private String forgeOfflineRecordIdForFeature(Integer datasourceId, String featureUuid) {
        return "datasource:" + Integer.toString(datasourceId) + ":uuid:" + featureUuid;
    }

    private String forgeOfflineRecordIdForField(Integer datasourceId, String featureUuid) {
        return "datasource:" + Integer.toString(datasourceId) + ":field:" + featureUuid;
    }
}
