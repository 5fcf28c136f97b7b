/*
 * Loads, through AssetManager, the images named by a given list of field names in each feature of
 * a successful response. Features come from the top level, else data.update_features, else
 * data.insert_features. equals and hashCode depend only on the field list.
 */
package com.raldelio.ondagocommon.service.evouala.responseprocessor;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.service.evouala.EvoualaAPIResponseProcessor;

import java.util.List;

public class ImageFieldEvoualaAPIResponseProcessor implements EvoualaAPIResponseProcessor {
    private final AssetManager assetManager;
    private final List<String> imageFieldIds;

    public ImageFieldEvoualaAPIResponseProcessor(AssetManager assetManager, List<String> imageFieldIds) {
        this.assetManager = assetManager;
        this.imageFieldIds = imageFieldIds;
    }

    @Override
    public void processHttpResponse(JSONMap response) {
        // A null field list or a response with no status is skipped before any unboxing.
        if (response == null || imageFieldIds == null || !response.hasField("status"))
            return;

        // If status = KO, there will be no features
        Integer status = response.getInt("status");
        if (status != 1)
            return;

        // Responses with errors are left untouched
        JSONList errors = response.getList("errors");
        if (errors != null && errors.size() > 0)
            return;

        JSONList features = response.getList("features");
        if (features == null) {
            JSONMap data = response.getMap("data");
            if (data != null) {
                // update_features is preferred; insert_features is read only when data has no
                // update_features list.
                features = data.getList("update_features");
                // If not update, then check for inserted ones
                if (features == null) {
                    features = data.getList("insert_features");
                }
            }
        }
        if (features == null)
            return;

        // Load the assets referenced by the image fields
        for (int i = 0; i < features.size(); i++) {
            JSONMap feature = features.getMap(i);
            JSONMap properties = feature.getMap("properties");
            if (properties != null) {
                for (String fieldName : imageFieldIds) {
                    // Fields missing from a feature are skipped, and a present field whose string
                    // value is null loads nothing.
                    if (properties.hasValue(fieldName)) {
                        String image = properties.getString(fieldName);
                        if (image != null) {
                            // Each image value is passed to loadAsset with fixed flags and a null
                            // last argument; the call's outcome is not used here.
                            assetManager.loadAsset(image, true, false, false, true, true, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only imageFieldIds counts, so two processors with equal lists are equal whatever their asset
     * managers; a null list hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((imageFieldIds == null) ? 0 : imageFieldIds.hashCode());
        return result;
    }

    /**
     * Consistent with hashCode: a null list equals only another null list, otherwise the lists are
     * compared with List.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ImageFieldEvoualaAPIResponseProcessor other = (ImageFieldEvoualaAPIResponseProcessor) obj;
        if (imageFieldIds == null) {
            if (other.imageFieldIds != null)
                return false;
        } else if (!imageFieldIds.equals(other.imageFieldIds))
            return false;
        return true;
    }
}
