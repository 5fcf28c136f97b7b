/*
 * Looks up a publisher's active booking configuration whose id field is "reservotron" and turns it
 * into a BookingConfiguration model. The query runs through the inherited queryFirestore, and the
 * V2 converter maps the first matching document. Failures reach the caller's callback unchanged.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2BookingConfigurationConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.BookingConfiguration;
import com.raldelio.ondagocommon.network.NetworkManager;

public class BookingService extends BaseOndagoAPIService {
    
    /**
     * One converter instance is reused for every lookup this service performs.
     */
    private final V2BookingConfigurationConverter converter = new V2BookingConfigurationConverter();

    public BookingService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager,
                          ApplicationConfiguration applicationConfiguration) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
    }

    public void loadReservotronBookingConfigurationForPublisher(String publisherId, final ReadCallback<BookingConfiguration> callback) {
        // Both where clauses must match, so a configuration with id "reservotron" but active set
        // to false is not returned.
        FirestoreQuery query = FirestoreQuery
                .create("/publishers/" + publisherId + "/bookingConfigurations")
                .where("id", FirestoreQuery.Operator.EQUALS, "reservotron")
                .where("active", FirestoreQuery.Operator.EQUALS, true);

        queryFirestore(query, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList response) {
                // Only the first document is used when several match. No match, or a null list, is
                // reported as a successful read with a null configuration, so callers must check
                // for null.
                if (response != null && response.size() >= 1) {
                    callback.handleSuccess(converter.convert(response.getMap(0)));
                } else {
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }
}
