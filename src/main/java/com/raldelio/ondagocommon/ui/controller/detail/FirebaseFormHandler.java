/*
 * Connects form editing to a Firestore store of JSON maps. Form definitions come from the form
 * service, while documents are read, written and deleted at Firestore paths built by resolving
 * tokens in the configured path templates. Each data operation wraps its callback-based
 * FirebaseManager call in a Promise that resolves on success and rejects with the reported
 * OndagoError. Path tokens draw on the publisher, bundle, map and map-object ids fixed at
 * construction, plus either the data map (save and delete) or a document id (load). The UI hooks
 * return null or do nothing, so no row helpers, event processors or content adjustments are
 * supplied.
 */
package com.raldelio.ondagocommon.ui.controller.detail;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.application.map.workflow.EditMapWorkflowController;
import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.ForeignListPreClickDefaultCallback;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;

public class FirebaseFormHandler implements FormHandler<JSONMap> {

    private final FirebaseManager firebaseManager;

    private final TokenResolver tokenResolver;

    private final FormService formService;

    /**
     * Token template for loadData, which resolves it against a document id and no data map.
     */
    private final String firebaseLoadPath;

    /**
     * Token template shared by saveData and deleteData, which resolve it against the data map and
     * no id.
     */
    private final String firebaseSavePath;

    private final String publisherId;

    private final String mapBundleId;

    private final String mapId;

    private final String mapObjectId;

    private final Form.Type formType;

    /**
     * Passed through to formService.loadForm together with Form.UIHook.MAIN to select which form
     * definition is fetched.
     */
    private final String formQualifier;

    public FirebaseFormHandler(FirebaseManager firebaseManager,
                               TokenResolver tokenResolver,
                               FormService formService,
                               String firebaseLoadPath,
                               String firebaseSavePath,
                               String publisherId,
                               String mapBundleId,
                               String mapId,
                               String mapObjectId,
                               Form.Type formType,
                               String formQualifier) {
        this.firebaseManager = firebaseManager;
        this.tokenResolver = tokenResolver;
        this.formService = formService;
        this.firebaseLoadPath = firebaseLoadPath;
        this.firebaseSavePath = firebaseSavePath;
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.mapObjectId = mapObjectId;
        this.formType = formType;
        this.formQualifier = formQualifier;
    }

    @Override
    public boolean isNewData(JSONMap data) {
        // A present field whose value is null or carries the temporary prefix counts as new. Any
        // other value counts as already stored.
        if (data.hasField("")) {
            String id = data.getString("");
            // Ids with the "temp_id_" prefix belong to data that has not been stored yet
            return id == null || id.startsWith("temp_id_");
        }
        // A map without the field is always treated as new.
        return true;
    }

    @Override
    public Promise<Form> loadForm(JSONMap data) {
        return new Promise<>(callback -> {
            // Without both a publisher and a form type there is nothing to request, so the promise
            // resolves with null instead of rejecting. FormController.loadForm then builds a
            // PreparedForm with no rows or bindings.
            if (publisherId != null && formType != null) {
                formService.loadForm(publisherId, formType, Form.UIHook.MAIN, formQualifier,
                        new BaseOndagoAPIService.ReadCallback<Form>() {
                            @Override
                            public void handleSuccess(Form form) {
                                callback.resolve(form);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.reject(error);
                            }
                        });
            } else {
                callback.resolve(null);
            }
        });
    }

    @Override
    public Promise<JSONMap> loadData(String dataId) {
        return new Promise<>(callback -> {
            // Data is null here, so the template's tokens can only be filled from the fixed ids
            // and this document id.
            String firebasePath = resolveFirebasePath(firebaseLoadPath, null, dataId);
            firebaseManager.readDocumentFromFirestore(firebasePath, new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleDataChanged(JSON data) {
                    // The cast expects a Firestore document to arrive as a JSONMap; any other JSON
                    // kind would throw ClassCastException inside this callback.
                    callback.resolve((JSONMap) data);
                }

                @Override
                public void handleReadFailed(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    @Override
    public Promise<JSONMap> saveData(JSONMap data, Form form) {
        return new Promise<>(callback -> {
            // No id is given, so the path's tokens are filled from the map's own fields together
            // with the fixed ids.
            String firebasePath = resolveFirebasePath(firebaseSavePath, data, null);
            firebaseManager.writeToFirestore(firebasePath, data, new FirebaseManager.FirebaseManagerWriteCallback() {
                @Override
                public void handleQuerySucceeded() {
                    // Resolves with the same map instance that was written, not a re-read copy.
                    // The form argument plays no part in the write.
                    callback.resolve(data);
                }

                @Override
                public void handleQueryFailed(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    @Override
    public Promise<Void> deleteData(JSONMap data) {
        return new Promise<>(callback -> {
            // Resolving the save template with the same data yields the path the map was written
            // to, so delete targets that document.
            String firebasePath = resolveFirebasePath(firebaseSavePath, data, null);
            firebaseManager.deleteFromFirestore(firebasePath, new FirebaseManager.FirebaseManagerWriteCallback() {
                @Override
                public void handleQuerySucceeded() {
                    callback.resolve(null);
                }

                @Override
                public void handleQueryFailed(OndagoError error) {
                    callback.reject(error);
                }
            });
        });
    }

    private String resolveFirebasePath(String firePathTemplate, JSONMap data, String id) {
        // Either data or id may be null; callers pass exactly one of them.
        JSONMapTokenDataObject tokenDataObject = new JSONMapTokenDataObject(publisherId, mapBundleId, mapId, mapObjectId,
                data, id);
        return tokenResolver.resolveTextTokens(tokenDataObject, firePathTemplate);
    }

    @Override
    public Promise<Void> adjustVSLContent(JSONMap data, Form form, VerticalScrollLayoutControl control, EditMapWorkflowController workflowController) {
        // Returns null rather than a promise. FormController.bind ignores this result, so the
        // layout is left unchanged.
        return null;
    }

    @Override
    public VSLForeignListRow.PreClickCallback getForeignListPreClickCallback(Form form, JSONMap dataObject, ForeignListPreClickDefaultCallback.ForeignListSaveFormController formController) {
        return null;
    }

    @Override
    public FormFieldEventProcessor getFormFieldEventProcessor(FormField formField, JSONMap dataObject) {
        return null;
    }

    @Override
    public BasePhotoControllerHelper getPhotoControllerHelper(VSLImageGalleryRow row, FormField formField, JSONMap dataObject) {
        return null;
    }

    @Override
    public BaseVideoRecordControllerHelper getVideoRecordControllerHelper(VSLVideoRecordGalleryRow row, FormField formField, JSONMap dataObject) {
        return null;
    }

    /**
     * Leaves every field value as it is, so loadForm's per-field preparation step has no effect
     * with this handler.
     */
    @Override
    public void prepareDataFieldValue(JSONMap dataObject, FormField formField) {

    }
}
