/*
 * Reads and writes history items stored under a publisher's map object at
 * /publishers/{publisherId}/mapObjects/{mapObjectId}/historyItems. Loading runs a Firestore query
 * ordered by creation timestamp, with a page size and an optional cursor, and converts the result
 * list. Saving validates the ids, assigns a missing item id and writes one document. Both paths
 * pass Firestore errors to the callback unchanged and accept a null callback.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.datasource.converter.V2.V2HistoryItemConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.history.HistoryItem;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HistoryService extends BaseOndagoAPIService {

    private final V2HistoryItemConverter historyItemConverter = new V2HistoryItemConverter();

    public HistoryService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager,
                          ApplicationConfiguration applicationConfiguration) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
    }

    /**
     * Returns up to nbMaxResults items, newest creationTimestamp first. To fetch the next page,
     * pass the creation timestamp of the last item received; null starts from the newest. The
     * cursor is matched against that first ordering, id only orders the items of one timestamp. A
     * null response gives an empty list.
     */
    public void loadMapObjectHistory(String publisherId, String mapObjectId, Long startAfterCreationTimestamp, int nbMaxResults, final ReadCallback<List<HistoryItem>> callback) {
        // Unlike the save path, this method does not check the ids; they are concatenated into the
        // path as given.
        String historyItemsPath = "/publishers/" + publisherId
                + "/mapObjects/" + mapObjectId
                + "/historyItems";

        // nbMaxResults is passed through unchanged, so any limit on its range is left to
        // FirestoreQuery.
        FirestoreQuery query = FirestoreQuery
                .create(historyItemsPath)
                .orderBy(V2HistoryItemConverter.FIELD_CREATION_TIMESTAMP, false)
                .nbMaxResults(nbMaxResults);

        // Without a cursor, the query starts from the first result in the chosen order.
        if (startAfterCreationTimestamp != null) {
            query.startAfter("id", startAfterCreationTimestamp);
        }

        queryFirestore(query, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList response) {
                List<HistoryItem> historyItems = (response != null ? historyItemConverter.convert(response) : new ArrayList<HistoryItem>());

                if (callback != null) {
                    callback.handleSuccess(historyItems);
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

    /**
     * Checks run in the order publisher id, map object id, then item, so the first missing one
     * decides the error. A null item is not an error: it completes as a success with nothing
     * written.
     */
    public void saveHistoryItemsForMapObject(String publisherId, String mapObjectId, HistoryItem historyItem, final WriteCallback callback) {
        if (publisherId == null) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.publisherIdNotSpecified());
            }

            return;
        }

        if (mapObjectId == null) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.mapObjectIdNotSpecified());
            }

            return;
        }

        if (historyItem == null) {
            if (callback != null) {
                callback.handleSuccess();
            }

            return;
        }

        // The generated UUID is stored on the caller's item, so saving the same object again
        // writes the same document instead of creating another.
        if (historyItem.getId() == null) {
            historyItem.setId(UUID.randomUUID().toString());
        }

        String historyItemPath = "/publishers/" + publisherId
                + "/mapObjects/" + mapObjectId
                + "/historyItems/" + historyItem.getId();

        // The converted map is written to a path ending in the item's id, and the outcome of the
        // write goes straight to the callback.
        JSONMap historyItemForSave = historyItemConverter.convert(historyItem);

        writeDocumentToFirestore(historyItemPath, historyItemForSave, callback);
    }
}
