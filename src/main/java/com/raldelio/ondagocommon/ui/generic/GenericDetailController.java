/*
 * Configures a generic detail screen for a JSONMap record entirely from a GenericDetailConfig, on
 * top of BasicDetailController. setup chooses the record UUID and relabels the cancel button.
 * getFormHandler picks which backend loads and saves the form. The invalid-form and save-success
 * hooks show optional configured alerts and then report completion through the DoneCallback. The
 * title hooks build titles from the config or from the loaded data, and wrap the data in a
 * JSONMapTokenDataObject inside a VSLFormTokenDataObject so template tokens are formatted by the
 * form's field rules.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.barcode.scanner.BarcodeAnalyzer;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.controller.BasicDetailController;
import com.raldelio.ondagocommon.ui.controller.BasicDetailResources;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;

public class GenericDetailController extends BasicDetailController<JSONMap>
{
    private final BasicDetailView view;
    private final ResourceManager resourceManager;
    private final VSLRowFactory vslRowFactory;
    private final TokenResolver tokenResolver;
    final private AlertManager alertManager;
    final private SettingsManager settingsManager;

    final private FormHandlerFactory formHandlerFactory;
    /**
     * Source of every per-screen choice made below: the record UUID, the backend, the alert
     * messages and the title rules.
     */
    final private GenericDetailConfig config;
    final private RecordingSystem recordingSystem;

    public GenericDetailController(
            BasicDetailView view,
            ResourceManager resourceManager,
            NavigationManager navigationManager,
            VSLRowFactory vslRowFactory,
            TokenResolver tokenResolver,
            final AlertManager alertManager,
            final CameraManager cameraManager,
            final SettingsManager settingsManager,
            final GenericDetailConfig config,
            final BarcodeAnalyzer barcodeAnalyzer,
            final FormHandlerFactory formHandlerFactory,
            final RecordingSystem recordingSystem
            )
    {
        super(view, resourceManager, navigationManager, cameraManager, barcodeAnalyzer, vslRowFactory, settingsManager, alertManager, recordingSystem);
        this.view = view;
        this.resourceManager = resourceManager;
        this.vslRowFactory = vslRowFactory;
        this.tokenResolver = tokenResolver;
        this.alertManager = alertManager;
        this.settingsManager = settingsManager;

        this.formHandlerFactory = formHandlerFactory;
        this.config = config;
        this.recordingSystem = recordingSystem;
    }

    @Override
    public void setup(String initDataUUID) {
        // A null UUID means the caller named no record, so the record UUID from the config is used
        // instead.
        if(initDataUUID == null) {
            super.setup(this.config.getEvoualaRecordUUID());
        }
        else {
            super.setup(initDataUUID);
        }
        // - autoSaved forms have a "close" button instead of a "cancel" button:
        if(this.config.getForm() != null && this.config.getForm().isAutoSaved()) {
            this.view.cancelButton().setTitle(this.resourceManager.getString(DetailResources.CLOSE_BUTTON));
        }
    }

    protected @Override FormHandler<JSONMap> getFormHandler() {
        String evoualaServerName = this.config.getEvoualaServerName();
        Integer evoualaDatasourceId = this.config.getEvoualaDatasourceId();
        String firebaseLoadDatabasePath = this.config.getLoadFromFirebasePath();
        String firebaseSaveDatabasePath = this.config.getSaveToFirebasePath();
        NetworkRequest loadRequest = this.config.getLoadRequest();
        NetworkRequest saveRequest = this.config.getSaveRequest();
        Form form = this.config.getForm();

        FormHandler formHandler;

        // Backends are tried in a fixed order. A datasource id wins even if Firebase paths or
        // network requests are also set; after that either Firebase path is enough, then either
        // request. A config with none of these gives a null handler.
        if(evoualaDatasourceId != null) {
            // The foreign-list field id and value are read only for this backend.
            String foreignListForeignFieldId = this.config.getForeignListForeignFieldId();
            String foreignListForeignFieldValue = this.config.getForeignListForeignFieldValue();
            String evoualaAPIRoute = this.config.getEvoualaAPIRoute();
            formHandler = this.formHandlerFactory.createEvoualaFormDataHandler(evoualaServerName, evoualaDatasourceId, evoualaAPIRoute, form, foreignListForeignFieldId, foreignListForeignFieldValue);
        }
        else if(firebaseLoadDatabasePath != null || firebaseSaveDatabasePath != null) {
            // Either path alone selects this handler, so the other may reach the factory as null;
            // a load-only config, for example, passes a null save path.
            formHandler = this.formHandlerFactory.createFirebaseFormHandler(
                    firebaseLoadDatabasePath,
                    firebaseSaveDatabasePath,
                    this.config.getFormPublisherId(),
                    this.config.getMapBundleId(),
                    this.config.getMapId(),
                    this.config.getMapObjectId(),
                    this.config.getFormType(),
                    this.config.getFormQualifier());
        }
        else if(loadRequest != null || saveRequest != null) {
            // As with Firebase, a single load or save request is enough, and the missing one is
            // passed as null.
            formHandler = this.formHandlerFactory.createNetworkRequestFormHandler(
                    loadRequest,
                    saveRequest,
                    this.config.getFormPublisherId(),
                    this.config.getMapBundleId(),
                    this.config.getMapId(),
                    this.config.getMapObjectId(),
                    this.config.getFormType(),
                    this.config.getFormQualifier());
        }
        else {
            formHandler = null;
        }
        return formHandler;
    }

    @Override
    protected void handleInvalidForm(DoneCallback doneCallback) {
        TextResource messageForInvalidForm = this.config.getMessageForInvalidForm();
        if(messageForInvalidForm != null) {
            // With a configured message, doneCallback is deferred until the user closes the alert,
            // so the flow waits on that alert.
            this.alertManager.showAlertWithOKButton(null, this.resourceManager.getString(messageForInvalidForm), new AlertWithOkButtonControl.OnCloseListener() {
                @Override
                public void handleClose() {
                    doneCallback.handleDone();
                }
            });
        }
        else {
            // Without one, the default title and message are shown with no close listener, and
            // doneCallback runs at once rather than waiting for the alert to close.
            this.alertManager.showAlertWithOKButton(BasicDetailResources.ERROR_INVALID_FORM_TITLE, BasicDetailResources.ERROR_INVALID_FORM_MESSAGE, null);
            doneCallback.handleDone();
        }
    }

    @Override
    protected void handleSaveDataSucceeded(DoneCallback doneCallback) {
        TextResource messageAfterSuccessfulSave = this.config.getMessageAfterSuccessfulSave();
        if(messageAfterSuccessfulSave != null) {
            // The success alert also holds back doneCallback until it is closed.
            this.alertManager.showAlertWithOKButton(null, this.resourceManager.getString(messageAfterSuccessfulSave), new AlertWithOkButtonControl.OnCloseListener() {
                @Override
                public void handleClose() {
                    doneCallback.handleDone();
                }
            });
        }
        else {
            // With no message configured, completion is reported immediately and no alert is
            // shown.
            doneCallback.handleDone();
        }
    }

    @Override
    protected TextResource getNewDataTitle() {
        // Only a configured custom title produces a value; it is wrapped as a TextResource, and
        // otherwise null is returned.
        MultiValue<String> customNewDataTitle = this.config.getCustomNewDataTitle();
        if(customNewDataTitle != null) {
            return new TextResource(customNewDataTitle);
        }
        return null;
    }

    @Override
    protected MultiValue<String> getTitleFromData(JSONMap data) {
        MultiValue<String> titleFromDataId = null;
        String dataTitleFieldId = this.config.getDataTitleFieldId();
        // The field lookup tries a map first, so a localized value such as
        // {"en":"Park","fr":"Parc"} becomes a multi-value title. It falls back to a plain string.
        if(data != null && dataTitleFieldId != null) {
            JSONMap map = data.getMap(dataTitleFieldId);
            if (map != null) {
                titleFromDataId = new MultiValue<>(map);
            }
            else {
                String string = data.getString(dataTitleFieldId);
                if (string != null) {
                    titleFromDataId = new MultiValue<>(string);
                }
            }
        }

        String dataTitleTemplate = this.config.getDataTitleTemplate();
        // A template, when set, is resolved even if data is null, because JSONMapTokenDataObject
        // accepts a null map.
        if(dataTitleTemplate != null) {
            // Tokens that name a form field are formatted through that field's row rules; any
            // other token resolves to null inside VSLFormTokenDataObject.
            VSLFormTokenDataObject tokenDataObject = new VSLFormTokenDataObject(this.vslRowFactory, this.settingsManager, this.resourceManager, this.config.getForm(), new JSONMapTokenDataObject(data));
            String resolvedTitle = this.tokenResolver.resolveTextTokens(tokenDataObject, dataTitleTemplate);
            // Only a non-blank result replaces the field-based title. A template that resolves to
            // "  " keeps that title, and if both sources fail the method returns null.
            if(resolvedTitle != null && !resolvedTitle.trim().isEmpty()) {
                titleFromDataId = new MultiValue<>(resolvedTitle);
            }
        }
        return titleFromDataId;
    }
}
