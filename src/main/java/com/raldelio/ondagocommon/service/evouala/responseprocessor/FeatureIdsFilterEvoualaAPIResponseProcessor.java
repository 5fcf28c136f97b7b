/*
 * Acts only on responses with status 1 and no errors. It reads the feature list from the top level
 * or, failing that, from data.features, and removes in place each feature whose id is not listed.
 * The id is taken from uuid, id, properties.uuid, then properties.id.
 */
package com.raldelio.ondagocommon.service.evouala.responseprocessor;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Remove from the Evoualà API response all features
 * whose IDs are not in the list provided to the
 * constructor.
 */
public class FeatureIdsFilterEvoualaAPIResponseProcessor implements EvoualaAPIResponseProcessor {
    private final List<String> featureIds;

    public FeatureIdsFilterEvoualaAPIResponseProcessor(List<String> featureIds) {
        this.featureIds = featureIds;
    }

    @Override
    public void processHttpResponse(JSONMap response) {
        // A null id list disables filtering, while an empty list removes every feature found.
        if (featureIds == null || response == null) {
            return;
        }

        // If status = KO, there will be no features
        Integer status = response.getInt("status");
        if (status == null || status != 1)
            return;

        // Responses with errors are left untouched
        JSONList errors = response.getList("errors");
        if (errors != null && errors.size() > 0)
            return;

        JSONList features = response.getList("features");
        // A datasource query answers its features under data.
        if (features == null && response.hasField("data")) {
            features = response.getMap("data").getList("features");
        }
        if (features != null) {
            // Removal happens after the scan, because removing inside the index loop would shift
            // later features down and skip some.
            List<JSONMap> featuresToRemove = new ArrayList<>();

            for (int i = 0; i < features.size(); i++) {
                JSONMap feature = features.getMap(i);
                String featureId = getFeatureId(feature);
                // A feature with no id gives null and is removed unless the list holds null. Ids
                // are compared as strings, so a numeric id must appear in the list in its toString
                // form.
                if (!featureIds.contains(featureId)) {
                    featuresToRemove.add(feature);
                }
            }

            for (JSONMap feature : featuresToRemove) {
                features.remove(feature);
            }
        }
    }

    /**
     * A top-level uuid wins over everything; properties are read only when both the top-level uuid
     * and id are null.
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
}
