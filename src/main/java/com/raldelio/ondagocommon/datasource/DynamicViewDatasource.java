/*
 * Reads one dynamic view from Firebase at the path dynamicViews/<id> and hands the converted
 * result to the caller. The query is flagged to read once. Read errors go to handleFailure. A null
 * callback is allowed, in which case the read still happens and its result is dropped.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseQuery;
import com.raldelio.ondagocommon.database.firebase.FirebaseQueryBuilder;
import com.raldelio.ondagocommon.datasource.converter.V2.V2DynamicViewConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.dynamicview.DynamicView;

public class DynamicViewDatasource {

    private final FirebaseManager firebaseManager;
    private final V2DynamicViewConverter converter;

    public DynamicViewDatasource(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
        this.converter = new V2DynamicViewConverter();
    }

    public void loadDynamicView(String dynamicViewId, final DynamicViewLoadedCallback callback) {

        // Example: the id "home" reads the child dynamicViews/home.
        FirebaseQuery query = FirebaseQueryBuilder.create().readOnce(true).readChild("dynamicViews").readChild(dynamicViewId).build();

        firebaseManager.executeForRead(query, new FirebaseManager.FirebaseManagerReadCallback() {
            @Override
            public void handleReadFailed(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }

            @Override
            public void handleDataChanged(JSON json) {
                // Only data shaped as a map is converted into a DynamicView. A missing view or
                // any other data is reported as success with null.
                if (json != null && json instanceof JSONMap) {
                    JSONMap map = (JSONMap) json;
                    // The converter only ever receives map data because of the type check above.
                    DynamicView dynamicView = converter.convert(map);
                    if (callback != null) {
                        callback.handleSuccess(dynamicView);
                    }
                } else {
                    if (callback != null) {
                        callback.handleSuccess(null);
                    }
                }
            }
        });


    }

    public interface DynamicViewLoadedCallback {
        void handleFailure(OndagoError error);
        /**
         * Success can carry null when the data is missing or not a map, so implementations must
         * handle a null view.
         */
        void handleSuccess(DynamicView dynamicView);
    }
}
