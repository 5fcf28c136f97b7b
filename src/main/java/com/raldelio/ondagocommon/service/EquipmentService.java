/*
 * Reads, writes and deletes a signed-in user's equipment documents under /users/{uid}/equipments,
 * and reads the shared equipment type catalogue at /equipmentTypes. Each user-scoped method first
 * rejects a null or anonymous user with a dedicated error, before building any Firestore path. The
 * V2 converters map documents between JSON and the Equipment and EquipmentType models. Single
 * loads, saves and deletes are also reported to the analytics manager with an action name.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EquipmentConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EquipmentTypeConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.model.activity.EquipmentType;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.List;
import java.util.UUID;

public class EquipmentService extends BaseOndagoAPIService {
    private final V2EquipmentConverter equipmentConverter = new V2EquipmentConverter();
    private final V2EquipmentTypeConverter equipmentTypeConverter = new V2EquipmentTypeConverter();

    /**
     * Receives one event for each single load, save and delete, with the equipment type id where
     * one is known.
     */
    private final AnalyticsManager analyticsManager;

    public EquipmentService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager,
                            ApplicationConfiguration applicationConfiguration, AnalyticsManager analyticsManager) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);

        this.analyticsManager = analyticsManager;
    }

    /**
     * A missing or anonymous user fails at once, without any Firestore read. The callback may be
     * null, in which case the result is dropped.
     */
    public void loadEquipments(AuthenticatedUser user, final ReadCallback<List<Equipment>> callback) {
        if (user == null || user.isAnonymous()) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.equipmentServiceUserMissingOrAnonymous());
            }

            return;
        }

        String equipmentsCollectionPath = "/users/" + user.getUID() + "/equipments";

        getCollectionFromFirestore(equipmentsCollectionPath, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList response) {
                // The whole collection is converted in one call; nothing here filters or sorts the
                // list.
                List<Equipment> equipments = equipmentConverter.convert(response);

                if (callback != null) {
                    callback.handleSuccess(equipments);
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
     * A missing document is reported as success with null equipment, so callers must handle null.
     */
    public void loadEquipment(AuthenticatedUser user, String equipmentId, final ReadCallback<Equipment> callback) {
        if (user == null || user.isAnonymous()) {
            callback.handleFailure(OndagoErrors.equipmentServiceUserMissingOrAnonymous());

            return;
        }

        String equipmentDocumentPath = "/users/" + user.getUID() + "/equipments/" + equipmentId;

        getDocumentFromFirestore(equipmentDocumentPath, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap response) {
                if (response != null) {
                    Equipment equipment = equipmentConverter.convert(response);
                    // Analytics is logged only when a document came back, and before the caller's
                    // callback runs.
                    analyticsManager.logEquipment("loaded", equipment.getEquipmentTypeId());

                    callback.handleSuccess(equipment);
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

    /**
     * A null equipment fails with a missing-equipment error only after the user check, so the user
     * error takes precedence when both are absent.
     */
    public void saveEquipment(AuthenticatedUser user, Equipment equipment, final WriteCallback callback) {
        if (user == null || user.isAnonymous()) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.equipmentServiceUserMissingOrAnonymous());
            }

            return;
        }

        if (equipment == null) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.equipmentServiceMissingEquipment());
            }

            return;
        }

        // A new equipment gets a random UUID. The id is set on the caller's object, so after the
        // call the caller can read the id the document was stored under.
        if (equipment.getId() == null) {
            equipment.setId(UUID.randomUUID().toString());
        }

        String equipmentDocumentPath = "/users/" + user.getUID() + "/equipments/" + equipment.getId();

        JSONMap equipmentForSave = equipmentConverter.convert(equipment);

        // The save event is logged before the write starts, so it is recorded even when the write
        // later fails.
        analyticsManager.logEquipment("saved", equipment.getEquipmentTypeId());

        writeDocumentToFirestore(equipmentDocumentPath, equipmentForSave, callback);
    }

    public void deleteEquipment(AuthenticatedUser user, String equipmentId, final WriteCallback callback) {
        if (user == null || user.isAnonymous()) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.equipmentServiceUserMissingOrAnonymous());
            }

            return;
        }

        // Only null is rejected; the id is appended to the path as given.
        if (equipmentId == null) {
            if (callback != null) {
                callback.handleFailure(OndagoErrors.equipmentServiceMissingEquipment());
            }

            return;
        }

        String equipmentDocumentPath = "/users/" + user.getUID() + "/equipments/" + equipmentId;

        // Only the id is passed to this method, so no type id is available and the event carries
        // null.
        analyticsManager.logEquipment("deleted", null);
        
        deleteDocumentFromFirestore(equipmentDocumentPath, callback);
    }

    /**
     * Needs no user, because the equipment type catalogue is a single top-level collection shared
     * by all users.
     */
    public void loadAllEquipmentTypes(final ReadCallback<List<EquipmentType>> callback) {
        String equipmentTypesCollectionPath = "/equipmentTypes";

        getCollectionFromFirestore(equipmentTypesCollectionPath, new ReadCallback<JSONList>() {
            @Override
            public void handleSuccess(JSONList response) {
                List<EquipmentType> equipmentTypes = equipmentTypeConverter.convert(response);

                if (callback != null) {
                    callback.handleSuccess(equipmentTypes);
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
