/*
 * Decides, before a foreign-list row opens, whether the pending form must be saved first, and
 * reports the verdict through the row's DoneCallback. With no save controller, or a controller
 * that says no save is needed, it answers true at once. Otherwise it asks the user through a
 * yes/no alert. On yes, it runs the controller's save promise and passes on the validation result.
 * A no, a rejected promise or an invalid result all answer false. A null DoneCallback is accepted
 * on every path, and the verdict is then dropped.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLForeignListRow;

public class ForeignListPreClickDefaultCallback implements VSLForeignListRow.PreClickCallback {

    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final ForeignListSaveFormController foreignListSaveFormController;

    /**
     * @param foreignListSaveFormController: if null, nothing will be done and the precallback is
     *               considered ok
     */
    public ForeignListPreClickDefaultCallback(final AlertManager alertManager,
                                              final ResourceManager resourceManager,
                                              final ForeignListSaveFormController foreignListSaveFormController) {
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.foreignListSaveFormController = foreignListSaveFormController;
    }

    @Override
    public void executePreClickAction(VSLForeignListRow.DoneCallback doneCallback) {
        // A null controller goes to the final else branch and answers true, as the constructor's
        // javadoc states.
        if(this.foreignListSaveFormController != null) {
            if (this.foreignListSaveFormController.mustSaveDataBeforeOpeningForeignList()) {
                // In this branch the method returns before the user answers, so doneCallback is
                // called later from the alert listener.
                this.alertManager.showAlertWithYesNoButton(
                        this.resourceManager.getString(ForeignListPreClickResources.DATA_MUST_BE_SAVED_FIRST_TITLE),
                        this.resourceManager.getString(ForeignListPreClickResources.DATA_MUST_BE_SAVED_FIRST_MESSAGE),
                        new AlertWithYesNoButtonControl.OnCloseListener() {
                            @Override
                            public void onYes() {
                                // The row opens only when the save resolves and isValid() is true.
                                // For example, a save that completes but fails validation calls
                                // handleDone(false).
                                ForeignListPreClickDefaultCallback.this.foreignListSaveFormController
                                        .saveDataIfRequiredBeforeOpeningForeignList()
                                        .then(validationResult -> {
                                            if(doneCallback != null) {
                                                doneCallback.handleDone(validationResult.isValid());
                                            }
                                        })
                                        .error(e -> {
                                            if(doneCallback != null) {
                                                doneCallback.handleDone(false);
                                            }
                                        });
                            }

                            @Override
                            public void onNo() {
                                // Declining the save keeps the row closed. Nothing is saved and
                                // the save method is never called.
                                if(doneCallback != null) {
                                    doneCallback.handleDone(false);
                                }
                            }
                        }
                );
            } else {
                if(doneCallback != null){
                    doneCallback.handleDone(true);
                }
            }
        } else {
            if(doneCallback != null){
                doneCallback.handleDone(true);
            }
        }
    }

    /**
     * mustSaveDataBeforeOpeningForeignList is checked synchronously first. The save method runs
     * only after the user answers yes, and its ValidationResult decides the outcome.
     */
    public interface ForeignListSaveFormController {
        boolean mustSaveDataBeforeOpeningForeignList();
        Promise<DetailSpec.ValidationResult> saveDataIfRequiredBeforeOpeningForeignList();
    }

    public interface FormDataAccessor<DATA_TYPE extends FormModelObject> {
        Form getForm();
        DATA_TYPE getData();
    }
}
