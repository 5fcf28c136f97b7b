/*
 * Maps a form get response to offline records and back. Reading walks status, errors, data, form
 * and fields, and yields one record per field. Each record's id is built from the form id given at
 * construction and the field's name. Writing rebuilds the same envelope from records whose ids
 * mark them as fields. The rebuilt envelope carries status 1 and an empty errors list, so it
 * passes the checks on the reading path.
 */
package com.raldelio.ondagocommon.service.evouala;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.util.ArrayList;
import java.util.List;

public class FormEvoualaAPITransformer implements EvoualaAPITransformer
{
    private final JSONParser    jsonParser;
    private final int           formId;

    public FormEvoualaAPITransformer(JSONParser jsonParser, int formId)
    {
        this.jsonParser = jsonParser;
        this.formId     = formId;
    }

    @Override
    public List<OfflineRecord> toOfflineRecords(JSONMap response)
    {
        List<OfflineRecord> records = new ArrayList<OfflineRecord>();

        // Any status other than 1, a non-empty errors list, or a missing data, form or fields node
        // yields an empty list rather than an error.
        if (response.getInt("status") == 1)
        {
            JSONList    errorsAsJSON    = response.getList("errors");

            if (errorsAsJSON == null || errorsAsJSON.size() == 0)
            {
                JSONMap dataAsJSON  = response.getMap("data");

                if (dataAsJSON != null)
                {
                    JSONMap formAsMap   = dataAsJSON.getMap("form");

                    if (formAsMap != null)
                    {
                        JSONList    fieldsAsList    = formAsMap.getList("fields");

                        if (fieldsAsList != null)
                        {
                            for (int i = 0; i < fieldsAsList.size(); i++)
                            {
                                JSONMap fieldAsMap      = fieldsAsList.getMap(i);
                                OfflineRecord   record  = OfflineRecord.fromJSONMap(fieldAsMap, false);

                                // Replaces whatever id fromJSONMap set. For example, form 237 and
                                // field name age give form:237:field:age.
                                record.setId(forgeOfflineRecordIdForField(formId, fieldAsMap.getString("name")));

                                records.add(record);
                            }
                        }
                    }
                }
            }
        }

        return records;
    }

    @Override
    public JSONMap toHttpResponse(List<OfflineRecord> records)
    {
        JSONList    fieldsList  = new SimpleJSONList();
        JSONList    repeatsList = new SimpleJSONList();

        for (OfflineRecord record : records)
        {
            // Records whose id contains neither marker are left out; the rest keep their input
            // order.
            if (record.getId().contains(":field:"))
            {
                fieldsList.add(record.toJSONMap(jsonParser));
            }
            else if (record.getId().contains(":uuid:"))
            {
                repeatsList.add(record.toJSONMap(jsonParser));
            }
        }

        JSONMap rootNode = new SimpleJSONMap
        (
            "status",       1,
            "errors",       new SimpleJSONList(),
            "data",         new SimpleJSONMap
            (
                "form", new SimpleJSONMap
                (
                    "fields", fieldsList
                )
            )
        );

        // Repeats are collected but not included in the response.

        return rootNode;
    }

    private String forgeOfflineRecordIdForField(Integer formId, String fieldName)
    {
        return "form:" + Integer.toString(formId) + ":field:" + fieldName;
    }
}
