/*
 * Maps a list response to one offline record per entry, and maps stored records back into a
 * response. toOfflineRecords walks "data" then "records" when "status" is 1, giving each entry an
 * id built from its own "id". toHttpResponse wraps the stored records in the same data/records
 * envelope, serializing each with the injected parser.
 */
package com.raldelio.ondagocommon.service.evouala.transformer;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPITransformer;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListEvoualaAPITransformer implements EvoualaAPITransformer {

    private final JSONParser jsonParser;

    public ApplicationListEvoualaAPITransformer(JSONParser jsonParser) {
        this.jsonParser = jsonParser;
    }

    @Override
    public List<OfflineRecord> toOfflineRecords(JSONMap httpResponse) {
        List<OfflineRecord> records = new ArrayList<>();

        // A status other than 1, or a missing "data" or "records", returns an empty list; every
        // entry inside "records" is read as a map carrying an integer "id".
        int responseStatus = httpResponse.getInt("status");
        if (responseStatus == 1) {
            JSONMap data = httpResponse.getMap("data");
            if (data != null) {
                JSONList applications = data.getList("records");
                if (applications != null) {
                    for (int i = 0; i < applications.size(); i++) {
                        JSONMap application = applications.getMap(i);
                        int id = application.getInt("id");
                        OfflineRecord offlineRecord =
                                OfflineRecord.fromJSONMap(application, false);
                        // Entry id 5 becomes "application:5"; the prefix differs from the
                        // "applicationDescription:" keys used for single descriptions.
                        offlineRecord.setId(forgeOfflineRecordIdForApplication(id));
                        records.add(offlineRecord);
                    }
                }
            }
        }

        return records;
    }

    @Override
    public JSONMap toHttpResponse(List<OfflineRecord> offlineRecords) {
        // Records keep their list order, and the rebuilt envelope always reports status 1 with an
        // empty error list.
        JSONList applications = new SimpleJSONList();
        for (OfflineRecord offlineRecord : offlineRecords) {
            applications.add(offlineRecord.toJSONMap(jsonParser));
        }

        return new SimpleJSONMap(
                "status", 1,
                "errors", new SimpleJSONList(),
                "data", new SimpleJSONMap("records", applications)
        );
    }

    private String forgeOfflineRecordIdForApplication(Integer id) {
        return "application:" + id;
    }
}
