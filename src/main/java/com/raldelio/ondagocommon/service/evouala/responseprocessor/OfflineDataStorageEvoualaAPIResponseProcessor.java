/*
 * Each record to merge is handled by its isDeleted flag. A deleted record removes the feature
 * whose id is the fourth ":" part of the record id. Any other record is turned into HTTP features
 * by the transformer, which either update a feature with the same id or are appended. Feature ids
 * are read from uuid, id, properties.uuid, then properties.id. Only responses with status 1 and no
 * errors are changed.
 */
package com.raldelio.ondagocommon.service.evouala.responseprocessor;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPITransformer;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The goal of this processor is to make sure to apply pending local synchronization
 * into the Evoualà server response.
 */
public class OfflineDataStorageEvoualaAPIResponseProcessor implements EvoualaAPIResponseProcessor {
    /**
     * Split by isDeleted on each call; the list itself is kept as given.
     */
    private final List<OfflineRecord> recordsToMerge;
    /**
     * Turns non-deleted records into a response-shaped map whose "features" list is merged.
     */
    private final EvoualaAPITransformer transformer;

    public OfflineDataStorageEvoualaAPIResponseProcessor(List<OfflineRecord> recordsToMerge,
                                                         EvoualaAPITransformer transformer) {
        this.recordsToMerge = recordsToMerge;
        this.transformer = transformer;
    }

    @Override
    public void processHttpResponse(JSONMap response) {
        // getInt is unboxed for the comparison, so whenever the status field exists it must be a
        // number.
        if (response == null || !response.hasField("status") || response.getInt("status") != 1)
            return;

        // Responses with errors are left untouched
        JSONList errors = response.getList("errors");
        if (errors != null && errors.size() > 0)
            return;

        // With nothing to merge, the response is returned unchanged.
        if (recordsToMerge == null || recordsToMerge.size() == 0)
            return;

        JSONList features = response.getList("features");
        // Lookup order is top-level features, then data.features, then data.records.
        if (features == null && response.hasField("data")) {
            JSONMap data = response.getMap("data");
            features = data.getList("features");
            if (features == null) {
                features = data.getList("records");
            }
        }

        // Deleted records are removed from the response, the others are merged into it
        List<OfflineRecord> deletedRecords = new ArrayList<>();
        List<OfflineRecord> updatedRecords = new ArrayList<>();
        for (OfflineRecord record : recordsToMerge) {
            if (record.isDeleted())
                deletedRecords.add(record);
            else
                updatedRecords.add(record);
        }

        // Deletions run before merges.
        if (deletedRecords.size() > 0)
            deleteRecordsFromResponse(deletedRecords, features);
        if (updatedRecords.size() > 0) {
            // With no feature list anywhere, a new one is put at the top level even when the
            // response has a data map, so merged features appear under "features".
            if (features == null) {
                features = new SimpleJSONList();
                response.put("features", features);
            }
            mergeRecordsInResponse(updatedRecords, features);
        }
    }

    /**
     * Linear scan that returns the first feature whose id equals featureId, or null.
     */
    private JSONMap findFeatureById(String featureId, JSONList features) {
        for (int i = 0; i < features.size(); i++) {
            JSONMap feature = features.getMap(i);
            if (ObjectUtils.areValuesEqual(getFeatureId(feature), featureId)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Properties are read only when both the top-level uuid and id are null.
     */
    private String getFeatureId(JSONMap feature) {
        Object featureIdObject = feature.get("uuid");
        // API response varies!
        if (featureIdObject == null) {
            featureIdObject = feature.get("id");
            if (featureIdObject == null && feature.hasValue("properties")) {
                JSONMap properties = feature.getMap("properties");
                featureIdObject = properties.get("uuid");
                if (featureIdObject == null) {
                    featureIdObject = properties.get("id");
                }
            }
        }
        if (featureIdObject != null)
            return featureIdObject.toString();
        else
            return null;
    }

    /**
     * Only ids with exactly four ":" parts yield a feature id: "a:ds:l:42" gives "42", while
     * "a:ds:42" or a null id gives null and the record is skipped for deletion.
     */
    private String extractFeatureId(OfflineRecord record) {
        String featureId = null;
        String recordId = record.getId();
        if (recordId != null) {
            String split[] = recordId.split(":");
            if (split != null && split.length == 4) {
                featureId = split[3];
            }
        }
        return featureId;
    }


    /**
     * Nothing happens without a feature list, and each record removes at most the first matching
     * feature.
     */
    private void deleteRecordsFromResponse(List<OfflineRecord> records, JSONList features) {
        if (features != null) {
            for (OfflineRecord deletedRecord : records) {
                String featureId = extractFeatureId(deletedRecord);
                if (featureId != null) {
                    JSONMap feature = findFeatureById(featureId, features);
                    if (feature != null) {
                        features.remove(feature);
                    }
                }
            }
        }
    }

    private void mergeRecordsInResponse(List<OfflineRecord> updateRecords, JSONList features) {
        // A null conversion result, or one without a features list, merges nothing; converted
        // features with no id are dropped.
        JSONMap updatedFeatures = transformer.toHttpResponse(updateRecords);
        if (updatedFeatures != null) {
            JSONList httpFeatures = updatedFeatures.getList("features");
            if (httpFeatures != null) {
                for (int i = 0; i < httpFeatures.size(); i++) {
                    JSONMap httpFeature = httpFeatures.getMap(i);
                    String featureId = getFeatureId(httpFeature);
                    if (featureId != null) {
                        JSONMap responseFeature = findFeatureById(featureId, features);
                        if (responseFeature != null) {
                            // An existing feature is updated in place and keeps its position in
                            // the list.
                            updateFeature(responseFeature, httpFeature);
                        } else {
                            // Feature is not in the response yet, append it
                            features.add(httpFeature);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys in newFeature overwrite those in currentFeature, and keys found only in currentFeature
     * stay. A properties map replaces the current one whole when that field exists. Otherwise its
     * entries are flattened onto the feature, so {"id": 5} merged with {"properties": {"name":
     * "x"}} becomes {"id": 5, "name": "x"}.
     */
    private void updateFeature(JSONMap currentFeature, JSONMap newFeature) {
        for (String key : newFeature.keySet()) {
            if (key.equals("properties")) {
                if (currentFeature.hasField(key)) {
                    // Current feature has a properties field: replace it
                    currentFeature.set(key, newFeature.get(key));
                } else {
                    // No properties field in current feature: copy the new
                    // properties directly onto the feature
                    JSONMap newProperties = newFeature.getMap(key);
                    for (String propertyKey : newProperties.keySet()) {
                        currentFeature.set(propertyKey, newProperties.get(propertyKey));
                    }
                }
            } else {
                currentFeature.put(key, newFeature.get(key));
            }
        }
    }
}
