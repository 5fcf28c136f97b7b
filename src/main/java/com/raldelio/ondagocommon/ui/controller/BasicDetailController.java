/*
 * Drives a detail screen that edits one data object through a form. setup wires the save, delete,
 * cancel and scanner buttons, then loads the data, then the form for that data, binds both into
 * the view's vertical scroll layout and sets the title. The loaded object and prepared form are
 * kept in fields that the button handlers, the barcode fill and the foreign-list save hooks read
 * later, so those must not run before the load chain has stored them. Subclasses supply the form
 * handler, the titles, and the reactions to an invalid form or a successful save. unsetup releases
 * the prepared form.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.application.map.detail.DetailResources;
import com.raldelio.ondagocommon.application.map.detail.DetailSpec;
import com.raldelio.ondagocommon.audio.RecordingSystem;
import com.raldelio.ondagocommon.barcode.scanner.BarcodeAnalyzer;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.raldelio.ondagocommon.ui.controller.detail.FormController;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic over the edited object type. It implements the foreign-list hooks so that the edited
 * object can be validated and saved before a foreign list is opened from the form.
 */
public abstract class BasicDetailController<DATA extends FormModelObject> implements ForeignListPreClickDefaultCallback.ForeignListSaveFormController {

    public interface DataLoadedCallback<DATA> {
        void handleSuccess(DATA data);
        void handleFailure(OndagoError e);
    }

    public interface DataSavedCallback {
        void handleSuccess();
        void handleFailure(OndagoError e);
    }

    /**
     * Passed to the subclass hooks. For a successful save, calling handleDone is what cleans the
     * activity and navigates back.
     */
    public interface DoneCallback {
        void handleDone();
    }

    public interface FormLoadedCallback<DATA extends FormModelObject> {
        void handleSuccess(FormController.PreparedForm<DATA> preparedForm);
        void handleFailure(OndagoError e);
    }

    /**
     * Controls the detail screen must supply. setup asks for each control through these accessors
     * every time it uses it, instead of keeping references.
     */
    public interface BasicDetailView {
        ButtonControl saveButton();
        ButtonControl deleteButton();
        ButtonControl cancelButton();
        ButtonControl scannerButton();
        VerticalScrollLayoutControl vslControl();
        LoadingIndicatorControl loadingIndicator();
        AlertWithOkButtonControl errorAlert();

        void setViewTitle(String title);
    }

    private final BasicDetailView view;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final CameraManager cameraManager;
    private final BarcodeAnalyzer barcodeAnalyzer;
    private final VSLRowFactory vslRowFactory;
    private final SettingsManager settingsManager;
    private final AlertManager alertManager;
    private final RecordingSystem recordingSystem;
    /**
     * Created in setup. Every button handler and both foreign-list hooks call through it, so none
     * of them may run before setup.
     */
    private FormController<DATA> formController;
    /**
     * Set only once the form has loaded, and null until then. unsetup and the scanner regex
     * collection both check for that null.
     */
    private FormController.PreparedForm<DATA> preparedForm;
    /**
     * The object being edited, set when loadData resolves and null before that. getData returns it
     * as it is.
     */
    private DATA data;
    /**
     * Maps a field id to its scanning regex. It is rebuilt from the current form on each non-null
     * scan result.
     */
    private Map<String, String> scanningBarcodeRegexValues;

    public BasicDetailController(BasicDetailView view,
                                 ResourceManager resourceManager,
                                 NavigationManager navigationManager,
                                 CameraManager cameraManager,
                                 BarcodeAnalyzer barcodeAnalyzer,
                                 VSLRowFactory vslRowFactory,
                                 SettingsManager settingsManager,
                                 AlertManager alertManager,
                                 RecordingSystem recordingSystem) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.cameraManager = cameraManager;
        this.barcodeAnalyzer = barcodeAnalyzer;
        this.vslRowFactory = vslRowFactory;
        this.settingsManager = settingsManager;
        this.alertManager = alertManager;
        this.recordingSystem = recordingSystem;
    }

    /**
     * Called once for each setup call to build the FormController.
     */
    protected abstract FormHandler<DATA> getFormHandler();
    /**
     * Title used when setup receives a null id, which stands for new data.
     */
    protected abstract TextResource getNewDataTitle();
    /**
     * Title for existing data, computed from the loaded object once binding has finished.
     */
    protected abstract MultiValue<String> getTitleFromData(DATA data);
    /**
     * Called when save is clicked and validation fails. The callback passed here does nothing when
     * called.
     */
    protected abstract void handleInvalidForm(DoneCallback handler);
    /**
     * Called after a valid form has been saved. Calling handleDone on the passed callback cleans
     * the activity and navigates back, so a subclass that never calls it keeps the screen open.
     */
    protected abstract void handleSaveDataSucceeded(DoneCallback handler);

    /**
     * Overridable title for the cancel button. It defaults to the localized Cancel text.
     */
    protected String getNavigateBackButtonTitle() {
        return resourceManager.getString(BasicDetailResources.CANCEL_BUTTON);
    }

    /**
     * Shows the generic error title and message in the view's error alert.
     */
    protected void showOndagoError(OndagoError e) {
        view.errorAlert().show(
                resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                resourceManager.getString(BasicDetailResources.UNEXPECTED_ERROR_MESSAGE)
        );
    }

    /**
     * Hook that runs right after loadData resolves, before the form is loaded for that data.
     */
    protected void callActionAfterLoadOrCreateData(DATA data) {
        // default: do nothing (can be overidded)
    }

    /**
     * Hook that runs after binding and titling, just before the loading indicator hides.
     */
    protected void postLoadDataAndForm(BasicDetailView view, DATA data, FormController.PreparedForm<DATA> preparedForm) {
        // default: do nothing (can be overidded)
    }

    /**
     * Wires every button and then starts the asynchronous load. A null dataId means a new object:
     * the delete button is hidden and the title comes from getNewDataTitle.
     */
    public void setup(String dataId) {
        FormHandler<DATA> formHandler = getFormHandler();
        this.formController = new FormController<DATA>(vslRowFactory, settingsManager, formHandler, this);

        view.saveButton().setTitle(resourceManager.getString(BasicDetailResources.SAVE_BUTTON));
        view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Clicks are ignored while the recording system reports that it cannot record. The
                // cancel button follows the same rule.
                if( recordingSystem.canRecord() ) {
                    // An invalid form resolves normally with isValid false and goes to
                    // handleInvalidForm. A rejected validation or save goes to the error branch
                    // below instead.
                    validateAndSaveData().then(result -> {
                        if( result.isValid() ) {
                            handleSaveDataSucceeded(new DoneCallback() {
                                @Override
                                public void handleDone() {
                                    navigationManager.cleanActivity();
                                    navigationManager.navigateBack(null);
                                }
                            });
                        } else {
                            handleInvalidForm(new DoneCallback() {
                                @Override
                                public void handleDone() {
                                    // Do nothing
                                }
                            });
                        }
                    }).error((err) -> {
                        // Only an error with exactly this code and a non-null detail shows that
                        // detail as the message. For example, code "other" with detail "x" still
                        // shows the generic message.
                        if( "evouala_save_failed".equals(err.getCode()) && err.getDetail() != null ) {
                            view.errorAlert().show(
                                    resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                                    err.getDetail()
                            );
                        } else {
                            view.errorAlert().show(
                                    resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                                    resourceManager.getString(BasicDetailResources.UNEXPECTED_ERROR_MESSAGE)
                            );
                        }
                    });
                }
            }
        });

        // New data has nothing stored to delete, so the delete button is not shown.
        if( dataId == null ) {
            view.deleteButton().hide(true);
        } else {
            view.deleteButton().setTitle(resourceManager.getString(BasicDetailResources.DELETE_BUTTON));
            view.deleteButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl button) {
                    // Asks for confirmation first, and only Yes deletes the object held in data. A
                    // successful delete navigates back without calling cleanActivity, unlike save
                    // and cancel.
                    alertManager.showAlertWithYesNoButton(
                            DetailResources.DELETE_CONFIRMATION_TITLE,
                            null,
                            new AlertWithYesNoButtonControl.OnCloseListener() {
                                @Override
                                public void onYes() {
                                    view.loadingIndicator().show(true);
                                    formController.deleteData(data).then(ok -> {
                                        view.loadingIndicator().hide(true);
                                        navigationManager.navigateBack(null);
                                    }).error(err -> {
                                        view.loadingIndicator().hide(true);
                                        view.errorAlert().show(
                                                resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                                                resourceManager.getString(BasicDetailResources.UNEXPECTED_ERROR_MESSAGE)
                                        );
                                    });

                                }

                                @Override
                                public void onNo() {
                                    // Do nothing
                                }
                            }
                    );
                }
            });
        }

        view.cancelButton().setTitle(getNavigateBackButtonTitle());
        view.cancelButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                if( recordingSystem.canRecord() ) {
                    navigationManager.cleanActivity();
                    navigationManager.navigateBack(null);
                }
            }
        });

        // Kept hidden until the bound form shows at least one field with a non-empty scanning
        // regex.
        view.scannerButton().hide(false);
        view.scannerButton().setTitle(resourceManager.getString(BasicDetailResources.SCANNER_BUTTON));
        view.scannerButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                cameraManager.startCameraScanner(new CameraManager.CameraScannerCallback() {
                    @Override
                    public void handleSuccess(String result) {
                        // A null scan result is ignored. Otherwise the regex map is rebuilt from
                        // the current form, the barcode is decoded into values keyed by field id,
                        // and those values are filled into data.
                        if( result != null ) {
                            setScanningCodeRegexValues();
                            Map<String, String> decoded = barcodeAnalyzer.decode(result, scanningBarcodeRegexValues );
                            formController.fillData(data, decoded);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError err) {
                        // Do nothing
                    }
                });
            }
        });

        // Load data
        view.loadingIndicator().show(true);

        // The load runs strictly in order: data, then the form for that data, then binding. Each
        // step needs the result of the one before it.
        formController.loadData(dataId).then(data -> {
                this.data = data;
                callActionAfterLoadOrCreateData(data);

                formController.loadForm(data).then(preparedForm -> {
                    this.preparedForm = preparedForm;
                    // The remaining steps, including hiding the loading indicator, run in the
                    // inAnyCase callback of bind rather than in a then. Binding therefore has no
                    // separate error branch.
                    formController.bind(view.vslControl(), preparedForm, data, null).inAnyCase(v -> {
                        // Set scan button display if required
                        if (canShowScanButton(preparedForm)) {
                            view.scannerButton().show(false);
                        } else {
                            view.scannerButton().hide(false);
                        }

                        // Set title
                        if (dataId == null) {
                            view.setViewTitle(resourceManager.getString(getNewDataTitle()));
                        } else {
                            this.data = data;
                            view.setViewTitle(resourceManager.getString(getTitleFromData(data)));
                        }

                        // Additional operation (inherited classes)
                        postLoadDataAndForm(view, data, preparedForm);

                        // End progress bar
                        view.loadingIndicator().hide(true);
                    });
                }).error(err -> {
                    // A failed form load and a failed data load (below) both hide the indicator
                    // and show the generic error.
                    view.loadingIndicator().hide(true);
                    view.errorAlert().show(
                            resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                            resourceManager.getString(BasicDetailResources.UNEXPECTED_ERROR_MESSAGE)
                    );
                });
        }).error(err -> {
            view.loadingIndicator().hide(true);
            view.errorAlert().show(
                    resourceManager.getString(BasicDetailResources.AN_ERROR_HAS_OCCURRED_TITLE),
                    resourceManager.getString(BasicDetailResources.UNEXPECTED_ERROR_MESSAGE)
            );
        });
    }

    /**
     * Does nothing when the load never reached the form step, because preparedForm is still null.
     */
    public void unsetup() {
        if( preparedForm != null ) {
            preparedForm.unsetup();
        }
    }

    public DATA getData() {
        return data;
    }

    /**
     * Wraps validation and saving in one promise. An invalid form resolves with false and nothing
     * is saved. A valid form is saved with the indicator shown and resolves with true. A
     * validation or save error rejects. For example, a valid form whose save fails hides the
     * indicator and rejects with the save error, which the save button turns into an alert.
     */
    private Promise<DetailSpec.ValidationResult> validateAndSaveData() {
        return new Promise<>(callback -> {
            formController.validateForm(preparedForm).then(isValid -> {
                if (isValid) {
                    view.loadingIndicator().show(true);
                    formController.saveData(data, preparedForm).then(ok -> {
                        view.loadingIndicator().hide(true);
                        callback.resolve(new DetailSpec.ValidationResult(true,null));
                    }).error(err -> {
                        view.loadingIndicator().hide(true);
                        callback.reject(err);
                    });
                } else {
                    callback.resolve(new DetailSpec.ValidationResult(false,null));
                }
            }).error(err -> {
                callback.reject(err);
            });
        });
    }

    /**
     * Builds a new map on each call and keeps only fields whose regex and id are both non-null, so
     * empty regex strings are kept. A null form or field list leaves the map empty.
     */
    private void setScanningCodeRegexValues() {
        scanningBarcodeRegexValues = new HashMap<String, String>();

        if( preparedForm != null ) {
            Form form = preparedForm.getForm();
            if( form != null ) {
                List<FormField> fields = form.getFields();
                if( fields != null ) {
                    for( FormField field: fields ) {
                        String regex = field.getScanningCodeRegex();
                        String identifier = field.getId();
                        if( regex != null && identifier != null ) {
                            scanningBarcodeRegexValues.put(identifier, regex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first field with a non-null, non-empty scanning regex. Returns false for
     * a null prepared form, form or field list.
     */
    private boolean canShowScanButton(FormController.PreparedForm<DATA> preparedForm) {
        if( preparedForm != null && preparedForm.getForm() != null ) {
            List<FormField> fields = preparedForm.getForm().getFields();
            if( fields != null ) {
                for( FormField field: fields ) {
                    String regex = field.getScanningCodeRegex();
                    if( regex != null && !"".equals(regex) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean mustSaveDataBeforeOpeningForeignList() {
        return this.formController.isNewData(data);
    }

    @Override
    public Promise<DetailSpec.ValidationResult> saveDataIfRequiredBeforeOpeningForeignList() {
        return validateAndSaveData();
    }
}
