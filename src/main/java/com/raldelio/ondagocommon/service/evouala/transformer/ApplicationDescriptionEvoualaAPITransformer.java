/*
 * Turns a single-object API response into at most one offline record, and turns stored records
 * back into a response. toOfflineRecords reads "data" only when "status" is 1 and keys the record
 * by its "resource_id". toHttpResponse rebuilds the same status/errors/data envelope from the
 * first stored record, serializing it with the parser given at construction.
 */
package com.raldelio.ondagocommon.service.evouala.transformer;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPITransformer;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDescriptionEvoualaAPITransformer implements EvoualaAPITransformer {

    private final JSONParser jsonParser;

    public ApplicationDescriptionEvoualaAPITransformer(JSONParser jsonParser) {
        this.jsonParser = jsonParser;
    }

    @Override
    public List<OfflineRecord> toOfflineRecords(JSONMap httpResponse) {
        List<OfflineRecord> records = new ArrayList<>();

        // A status other than 1, or a missing "data" map, yields an empty list rather than an
        // error.
        int responseStatus = httpResponse.getInt("status");
        if (responseStatus == 1) {
            JSONMap applicationDescription = httpResponse.getMap("data");
            if (applicationDescription != null) {
                int id = applicationDescription.getInt("resource_id");
                OfflineRecord offlineRecord =
                        OfflineRecord.fromJSONMap(applicationDescription, false);
                // The forged id replaces whatever id fromJSONMap set, e.g. resource_id 42 becomes
                // "applicationDescription:42", so re-fetching the same resource gives the same
                // key.
                offlineRecord.setId(forgeOfflineRecordIdForApplicationDescription(id));
                records.add(offlineRecord);
            }
        }

        return records;
    }

    @Override
    public JSONMap toHttpResponse(List<OfflineRecord> offlineRecords) {
        // With a null or empty list "data" stays null, and records after the first are ignored;
        // the envelope always reports status 1 and no errors.
        JSONMap data = null;
        if (offlineRecords != null && offlineRecords.size() > 0) {
            OfflineRecord offlineRecord = offlineRecords.get(0);
            data = offlineRecord.toJSONMap(jsonParser);
        }

        return new SimpleJSONMap(
                "status", 1,
                "errors", new SimpleJSONList(),
                "data", data
        );
    }

    private String forgeOfflineRecordIdForApplicationDescription(Integer id) {
        return "applicationDescription:" + id;
    }
}
