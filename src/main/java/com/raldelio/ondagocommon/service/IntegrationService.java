/*
 * Reads the Firestore document at the evouala integration path and hands it, converted to an
 * Integration model, to a caller-supplied callback. One converter is built in the constructor and
 * reused for every load. The read is asynchronous, so results come back only through the
 * callback's success or failure method.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2IntegrationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Integration;

public class IntegrationService {

    public interface LoadCallback {
        void handleSuccess(Integration integration);
        void handleFailure(OndagoError error);
    }

    private final FirebaseManager firebaseManager;
    private final V2IntegrationConverter converter;

    public IntegrationService(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
        this.converter = new V2IntegrationConverter();
    }

    public void loadEvoualaIntegration(LoadCallback callback) {
        String path = "/integrations/evouala";

        firebaseManager.readDocumentFromFirestore(path, new FirebaseManager.FirebaseManagerReadCallback() {

            @Override
            public void handleReadFailed(OndagoError error) {
                // Errors are passed on unchanged; with a null callback the outcome is dropped.
                if (callback != null) callback.handleFailure(error);
            }

            @Override
            public void handleDataChanged(JSON data) {

                if (callback != null) {
                    // The cast expects the document to arrive as a JSONMap. No conversion happens
                    // when there is no callback.
                    Integration evouala = converter.convert((JSONMap) data);
                    callback.handleSuccess(evouala);
                }
            }
        });

    }
}
