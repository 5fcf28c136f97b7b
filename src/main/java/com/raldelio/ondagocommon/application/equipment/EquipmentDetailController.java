/*
 * Adapts the shared detail screen controller to equipment records. It hands every injected service
 * except the form handler factory to the base class. It keeps that factory so it can build an
 * equipment form on demand. On an invalid form and on a successful save it only reports
 * completion, and it takes its screen titles from EquipmentDetailResources.
 */
package com.raldelio.ondagocommon.application.equipment;

import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.barcode.scanner.BarcodeAnalyzer;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.activity.Equipment;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.controller.BasicDetailController;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;

public class EquipmentDetailController extends BasicDetailController<Equipment> {

    /**
     * Kept only for getFormHandler; the base constructor does not receive it.
     */
    private final FormHandlerFactory formHandlerFactory;

    public EquipmentDetailController(BasicDetailView basicDetailView,
                                     ResourceManager resourceManager,
                                     NavigationManager navigationManager,
                                     CameraManager cameraManager,
                                     BarcodeAnalyzer barcodeAnalyzer,
                                     VSLRowFactory vslRowFactory,
                                     FormHandlerFactory formHandlerFactory,
                                     SettingsManager settingsManager,
                                     AlertManager alertManager,
                                     RecordingSystem recordingSystem) {
        super(basicDetailView, resourceManager, navigationManager, cameraManager, barcodeAnalyzer, vslRowFactory, settingsManager, alertManager, recordingSystem);
        this.formHandlerFactory = formHandlerFactory;
    }

    @Override
    protected FormHandler<Equipment> getFormHandler() {
        // Every call asks the factory for a handler, and nothing here caches the result.
        return formHandlerFactory.createEquipmentFormHandler();
    }

    @Override
    protected void handleInvalidForm(DoneCallback doneCallback) {
        // An invalid form gets no extra handling here: the callback is told the step is done, and
        // the base class decides what follows.
        doneCallback.handleDone();
    }

    @Override
    protected void handleSaveDataSucceeded(DoneCallback doneCallback) {
        // A successful save likewise just signals completion, with no follow-up action for
        // equipment.
        doneCallback.handleDone();
    }

    @Override
    protected TextResource getNewDataTitle() {
        return EquipmentDetailResources.NEW_EQUIPMENT_TITLE;
    }

    @Override
    protected MultiValue<String> getTitleFromData(Equipment data) {
        // The data argument is ignored, so every existing piece of equipment gets the same fixed
        // edit title rather than its own name.
        return EquipmentDetailResources.EDIT_EQUIPMENT_TITLE.toMultiValue();
    }
}
