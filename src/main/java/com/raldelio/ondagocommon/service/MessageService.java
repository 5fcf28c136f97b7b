/*
 * Stores and reads per-user messages in Firestore under "/users/<uid>/messages/<messageId>". Reads
 * and deletes take the user explicitly and refuse a missing or anonymous user, while saving uses
 * the currently authenticated user from the authentication manager. A single converter turns
 * documents into Message objects and back. Single-message loads, saves and deletes are also
 * reported to analytics, with the message title resolved through the resource manager. Results go
 * back through the ReadCallback and WriteCallback types of the base service.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MessageConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.messaging.Message;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;

import java.util.List;
import java.util.UUID;

public class MessageService extends BaseOndagoAPIService {

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private final AuthenticationManager authenticationManager;
    private final AnalyticsManager analyticsManager;
    private final ResourceManager resourceManager;
    /**
     * Converts a JSONList into a List of Message for collection reads, and a single JSONMap or
     * Message in either direction for one document.
     */
    private final V2MessageConverter messageConverter;

    // ------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------

    public MessageService(NetworkManager networkManager,
                          Environment environment,
                          FirebaseManager firebaseManager,
                          AsyncManager asyncManager,
                          AuthenticationManager authenticationManager,
                          ApplicationConfiguration applicationConfiguration,
                          AnalyticsManager analyticsManager,
                          ResourceManager resourceManager) {

        super(networkManager,
                environment,
                firebaseManager,
                asyncManager,
                applicationConfiguration);

        this.authenticationManager = authenticationManager;
        this.analyticsManager = analyticsManager;
        this.resourceManager = resourceManager;
        this.messageConverter = new V2MessageConverter();
    }

    // ------------------------------------------------------------------
    // public - load one user messages
    // ------------------------------------------------------------------

    public void loadMessages(AuthenticatedUser user, ReadCallback<List<Message>> callback) {

        // Anonymous users are refused as well as null ones, before any path is built from the UID.
        if ((user == null) || user.isAnonymous()) {

            if (callback != null) {
                callback.handleFailure(OndagoErrors.messageServiceUserMissingOrAnonymous());
            }

        } else {

            // For UID "u1" this is "/users/u1/messages".
            String path = new StringBuilder().
                    append("/").append("users").
                    append("/").append(user.getUID()).
                    append("/").append("messages").
                    toString();

            getCollectionFromFirestore(path, new ReadCallback<JSONList>() {
                @Override
                public void handleSuccess(JSONList docs) {

                    // No filtering happens here, so all of the user's messages are returned, of
                    // any type.
                    List<Message> messages = messageConverter.convert(docs);

                    if (callback != null) {
                        callback.handleSuccess(messages);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {

                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        }
    }

    /**
     * Every branch calls the callback directly, so this method requires a non-null callback.
     */
    public void loadMessage(AuthenticatedUser user, String id, ReadCallback<Message> callback) {

        if ((user == null) || user.isAnonymous()) {

            callback.handleFailure(OndagoErrors.messageServiceUserMissingOrAnonymous());

        } else {

            // For UID "u1" and id "m7" this is "/users/u1/messages/m7"; the id is appended as
            // given.
            String path = new StringBuilder().
                    append("/").append("users").
                    append("/").append(user.getUID()).
                    append("/").append("messages").
                    append("/").append(id).
                    toString();

            getDocumentFromFirestore(path, new ReadCallback<JSONMap>() {

                @Override
                public void handleSuccess(JSONMap doc) {

                    // A missing document yields success with null rather than a failure, so
                    // callers must check the result.
                    if (doc != null) {
                        Message message = messageConverter.convert(doc);
                        // Logged only for a found document, with the title passed through the
                        // resource manager and the read flag given as "read" or "unread".
                        analyticsManager.logMessage("loaded",
                                resourceManager.getString(message.getTitle()),
                                message.isMessageRead() ? "read" : "unread");
                        callback.handleSuccess(message);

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

    // ------------------------------------------------------------------
    // public - create/edit messages
    // ------------------------------------------------------------------

    public void saveMessageForUser(Message message, WriteCallback callback) {

        if (message != null) {

            // The owner is the signed-in user, not a parameter, and this branch does not check
            // whether that user is anonymous.
            AuthenticatedUser user = authenticationManager.getAuthenticatedUser();

            if (user != null) {

                // A message without an id gets a random UUID before conversion, so the id is set
                // on the caller's object and appears in both the written JSON and the path.
                if (message.getId() == null) {
                    message.setId(UUID.randomUUID().toString());
                }

                JSONMap data = messageConverter.convert(message);

                // Logged before the write, so the event is recorded even if the write later fails.
                analyticsManager.logMessage("saved",
                        resourceManager.getString(message.getTitle()),
                        message.isMessageRead() ? "read" : "unread");

                String path = new StringBuilder().
                        append("/").append("users").
                        append("/").append(user.getUID()).
                        append("/").append("messages").
                        append("/").append(message.getId()).
                        toString();

                // The caller's callback is passed straight through, so it receives the Firestore
                // write's own result.
                writeDocumentToFirestore(path, data, callback);

            } else {

                // Reached when no user is authenticated; the callback is called here without a
                // null check, so it must be non-null in that case.
                callback.handleFailure(OndagoErrors.authNotAuthenticated());
            }

        } else {

            // A null message is treated as nothing to save and reported as success.
            if (callback != null) {
                callback.handleSuccess();
            }
        }
    }

    public void deleteMessage(AuthenticatedUser user, String id, WriteCallback callback) {
        if ((user == null) || user.isAnonymous()) {

            if (callback != null) {
                callback.handleFailure(OndagoErrors.messageServiceUserMissingOrAnonymous());
            }

        } else if (id != null) {

            // The delete is logged before the Firestore call, with no title or read state.
            analyticsManager.logMessage("deleted", null, null);

            String path = new StringBuilder().
                    append("/").append("users").
                    append("/").append(user.getUID()).
                    append("/").append("messages").
                    append("/").append(id).
                    toString();


            deleteDocumentFromFirestore(path, callback);

        } else {

            if (callback != null) {
                // A null id is reported with this error code and nothing is deleted.
                callback.handleFailure(OndagoErrors.messageServiceMissingEquipment());
            }
        }
    }

    public void loadAllMessagesType(AuthenticatedUser user, String type, ReadCallback<List<Message>> callback) { // TODO: create enum for type
        if ((user == null) || user.isAnonymous()) {

            if (callback != null) {
                callback.handleFailure(OndagoErrors.messageServiceUserMissingOrAnonymous());
            }

        } else {

            // The literal "all" loads the whole collection; any other value, null included,
            // becomes the value of an equality filter on the "type" field.
            if (!"all".equals(type)) {

                // For UID "u1" and type "promo" this queries "/users/u1/messages" where type
                // equals "promo", the same collection loadMessages reads.
                FirestoreQuery query = FirestoreQuery.create("/users/" + user.getUID() + "/messages")
                        .where("type", FirestoreQuery.Operator.EQUALS, type);

                queryFirestore(query, new ReadCallback<JSONList>() {
                    @Override
                    public void handleSuccess(JSONList docs) {

                        List<Message> messages = messageConverter.convert(docs);

                        if (callback != null) {
                            callback.handleSuccess(messages);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            } else {
                // Delegates so that "all" behaves exactly like loadMessages, including its
                // callback null checks.
                loadMessages(user, callback);
            }
        }

    }
}
