/*
 * Fills in missing identity fields on a log entry and stores it in Firestore under the publisher
 * it belongs to. saveLogEntry changes the passed entry in place: it assigns a random id if none is
 * set, then may copy the signed-in user's details. The entry is then written through the inherited
 * writeDocumentToFirestore, using a converter created once per service.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2LogEntryConverter;
import com.raldelio.ondagocommon.model.LogEntry;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.UUID;

public class LogService extends BaseOndagoAPIService {

    /* State */
    private final AuthenticationManager authenticationManager;

    private final V2LogEntryConverter logEntryConverter;


    public LogService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, AuthenticationManager authenticationManager, ApplicationConfiguration configuration) {
        super(networkManager, environment, firebaseManager, asyncManager, configuration);

        this.authenticationManager = authenticationManager;
        this.logEntryConverter = new V2LogEntryConverter();
    }

    public void saveLogEntry(LogEntry logEntry, WriteCallback callback) {

        // The id has to exist before the path is built, because it is the last path segment.
        if (logEntry.getId() == null) {
            String logEntryId = UUID.randomUUID().toString();
            logEntry.setId(logEntryId);
        }

        // A user id that is already set is kept as is. With no signed-in user, both user id and
        // display name stay null. Anonymous users get a user id but no display name.
        if (logEntry.getUserId() == null) {
            AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
            if (authenticatedUser != null) {
                logEntry.setUserId(authenticatedUser.getUID());
                if (!authenticatedUser.isAnonymous()) {
                    logEntry.setUserDisplayName(authenticatedUser.getDisplayName());
                }
            }
        }

        if (logEntry.getPublisherId() != null) {

            // For example, publisher "p1" and id "abc" give "/publishers/p1/logEntries/abc".
            String path = "/publishers/" + logEntry.getPublisherId() + "/logEntries/" + logEntry.getId();

            writeDocumentToFirestore(path, logEntryConverter.convert(logEntry), callback);

        } else {
            // Entries without a publisher are not stored, but success is still reported. The
            // callback is called without a null check, so it must be non-null on this path.
            callback.handleSuccess();
        }


    }


}
