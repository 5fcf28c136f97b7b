/*
 * Loads one publisher by id from Firestore through the inherited document read, turns the returned
 * JSON map into a Publisher with the V2 converter, and hands the result or error to the caller's
 * callback. The callback may be null, in which case each outcome is dropped.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2PublisherConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Publisher;
import com.raldelio.ondagocommon.network.NetworkManager;

public class PublisherService extends BaseOndagoAPIService {
    /**
     * One converter instance is reused by every load on this service.
     */
    private V2PublisherConverter publisherConverter = new V2PublisherConverter();

    public PublisherService(
            NetworkManager networkManager,
            Environment environment,
            FirebaseManager firebaseManager,
            AsyncManager asyncManager,
            ApplicationConfiguration appConfig
    ) {
        super(
                networkManager,
                environment,
                firebaseManager,
                asyncManager,
                appConfig
        );
    }

    /**
     * The result arrives only through the callback, never as a return value.
     */
    public void loadPublisher(String publisherId, final ReadCallback<Publisher> callback) {
        if(publisherId != null) {
            // An id of "abc" gives the document path /publishers/abc.
            String uri = "/publishers/" + publisherId;
            getDocumentFromFirestore(uri, new ReadCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap doc) {
                    if(doc != null){
                        Publisher p = publisherConverter.convert(doc);
                        if(callback != null){
                            callback.handleSuccess(p);
                        }
                    }else{
                        // A missing document counts as success with a null publisher, so callers
                        // must check for null.
                        if(callback != null){
                            callback.handleSuccess(null);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if(callback != null){
                        callback.handleFailure(error);
                    }
                }
            });
        }else{
            if(callback != null){
                // A null id fails at once, before any Firestore request is made.
                callback.handleFailure(OndagoErrors.missingMandatoryParameters());
            }
        }
    }

}
