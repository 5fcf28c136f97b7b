package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.controller.form.transformer.MultiValueStringValueTransformer;
import com.raldelio.ondagocommon.controller.form.validator.MandatoryValueValidator;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Language;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Base controller to manage a form. It handles most of the heavy tasks and delegate to the extending classes to handle things that are more specific for the form being managed.
 *
 * @param <MODEL> Type of the model of the data being shown on the form
 */
@Deprecated
public abstract class BaseFormController<MODEL extends FormModelObject> {
    /**
     * The view is required. Every setup step calls it without a null check.
     */
    private final BaseFormView view;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final SettingsManager settingsManager;
    private MODEL model;          // model for the form
    private String locale;        // locale to manage the data
    private boolean languagesAdded; // true once the available languages were added to the selector
    /**
     * rows and bindings start as null and are created by the first addRow. Later rebuilds clear
     * these lists rather than replacing them.
     */
    private List<VSLRow> rows;
    private List<FormBinding<MODEL, ?, ?>> bindings;

    /**
     * Constructor
     *
     * @param view              view instance to the form to be managed by this object. view is required.
     * @param resourceManager   object to be used to retrieve translated text.
     * @param navigationManager object to be used to navigate between pages.
     * @param settingsManager   object use to retrieve the available locale.
     */
    public BaseFormController(BaseFormView view, ResourceManager resourceManager, NavigationManager navigationManager, SettingsManager settingsManager) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.settingsManager = settingsManager;
    }

    /*
        Accessors
     */

    public MODEL getModel() {
        return model;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Returns null until the first row is added, and the live list after that.
     */
    public List<FormBinding<MODEL, ?, ?>> getBindings() {
        return bindings;
    }

    /**
     * Configure the page to be used when there is an error (eg. cannot load the data).
     *
     * @param errorMessage Message to show when there is an error
     */
    protected void setupForError(String errorMessage) {
        // Only the error message is left visible. The save and delete buttons keep whatever state
        // they had before.
        view.setTitle("");        // not shown when this happens

        view.languageSelector().hide(false);
        view.container().hide(false);
        view.globalErrorLabel().setText(errorMessage);
        view.globalErrorLabel().show(false);
    }

    /**
     * Main form setup.
     *
     * @param title the title to display in the form
     * @param model the model of the data
     */
    protected void setup(String title, MODEL model) {
        // The model may be null. The form is still built, but neither the save nor the delete
        // button is offered.
        this.model = model;

        // The locale is only filled on the first setup, so a language picked in the selector
        // survives a later setup call.
        if (locale == null) {
            locale = settingsManager.getContentDisplayLanguage();
        }

        view.setTitle(title);

        // Language ids are compared with the locale string, so a language is only preselected when
        // both use the same id format.
        if (isMultilingual()) {
            for (Language language : settingsManager.getAvailableLanguages()) {
                if (!languagesAdded) {
                    view.languageSelector().addPossibleValue(resourceManager.getString(language.getLabel()), language);
                }
                if (language.getId().equals(locale)) {
                    view.languageSelector().setSelectedValue(language);
                }
            }
            languagesAdded = true;
            // Picking a language rebuilds every row, which recreates each binding with the new
            // locale. A null selection leaves the form as it is.
            view.languageSelector().setOnValueSelectedListener(new SingleSelectorControl.OnValueSelectedListener() {
                @Override
                public void handleNewValue(Object value) {
                    Language selectedLanguage = (Language) value;
                    if (selectedLanguage != null) {
                        locale = selectedLanguage.getId();
                        setupForm();
                    }
                }
            });
            view.languageSelector().setTitle(resourceManager.getString(BaseFormResources.SELECT_LANGUAGE));
            view.languageSelector().show(false);
        } else {
            view.languageSelector().hide(false);
        }

        view.container().show(false);
        view.globalErrorLabel().hide(false);

        // Remembered so the delete branch below keeps the toolbar visible when only saving is
        // allowed.
        boolean canSave = false;
        if (model != null && canSave()) {
            view.saveButton().setTitle(resourceManager.getString(BaseFormResources.SAVE_BUTTON));
            view.saveButton().show(false);
            view.saveButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl uiButton) {
                    executeSave();
                }
            });
            canSave = true;
        } else {
            view.saveButton().hide(false);
            // Clearing the listener stops a listener left by an earlier setup from saving when
            // saving is no longer allowed.
            view.saveButton().setClickListener(null);
        }

        if (model != null && canDelete()) {
            view.deleteButton().setTitle(resourceManager.getString(BaseFormResources.DELETE_BUTTON));
            view.deleteButton().show(false);
            view.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl uiButton) {
                    executeDelete();
                }
            });
            // The toolbar is hidden only when neither the save nor the delete button is shown.
            view.bottomToolbarGroup().show(false);
        } else {
            view.deleteButton().hide(false);
            view.deleteButton().setClickListener(null);
            if (!canSave) {
                view.bottomToolbarGroup().hide(false);
            } else {
                view.bottomToolbarGroup().show(false);
            }
        }

        // The rows are built last, and setupForm reads the model and locale that were just set.
        setupForm();
    }

    /**
     * Unbinds every row and drops the model. The locale is kept, so the next setup reuses the last
     * selected language.
     */
    public void upsetup() {
        if (bindings != null) {
            for (FormBinding<MODEL, ?, ?> formBinding : bindings) {
                formBinding.unbind();
            }
            bindings.clear();
        }

        if (rows != null) {
            rows.clear();
        }

        this.model = null;
    }

    /**
     * Runs on every setup and every language change. The old rows and bindings must go first;
     * otherwise the subclass appends a second copy of each row and the old bindings keep observing
     * the model.
     */
    private void setupForm() {
        if (rows != null) {
            rows.clear();
        }

        if (bindings != null) {
            // Bindings are unbound before the list is cleared, so their observers are removed from
            // the model.
            unbindAllRows();
            bindings.clear();
        }

        setupForm(model);

        // rows is still null at this point if the subclass added no row.
        view.container().setRows(rows);
    }

    /*
        Abstract methods to be implemented by extending class
     */

    /**
     * Set up the form to display the values provided by the model.
     * The VerticalScrollLayoutControl rows must be created and added with the specific rows you need.
     * You can use {@link #addRow(VSLRow, boolean)} to add non bound (to the model) rows.
     * You can use {@link #addRow(VSLRow, String, FormValueTransformer, List)} to add bound rows.
     * Use {@link #model} to access the data to display. Be aware that the data could be null.
     * Use {@link #locale} to know which language to use to present the data.
     *
     * @param model data to present or null
     */
    protected abstract void setupForm(MODEL model);

    /**
     * Return is the form supports tie value of multiple languages.
     *
     * @return true if the form supports multiple languages, false otherwise
     */
    protected abstract boolean isMultilingual();

    /**
     * Return if the form can be saved. When true, the save button is shown.
     *
     * @return true if the form can be saved, false otherwise
     */
    protected abstract boolean canSave();

    /**
     * Save the form. Called after all the bound rows have been validated.
     *
     * @param model    The model object holding the data to save.
     * @param callback The callback to call after the saving operation is completed.
     */
    protected abstract void handleSave(MODEL model, BaseOndagoAPIService.WriteCallback callback);

    /**
     * Return if the form can be deleted. When true, the delete button is shown.
     *
     * @return true if the form can be deleted, false otherwise
     */
    protected abstract boolean canDelete();

    /**
     * Return the message to show in the alert dialog asking the user to confirm the deletion.
     *
     * @return confirmation message to show to the user before actually delete the item
     */
    protected abstract String deleteConfirmationMessage();

    /**
     * Delete the form. Called after the user confirmed the deletion.
     *
     * @param model    The model object holding the data to delete.
     * @param callback The callback to be called after the delete operation is completed.
     */
    protected abstract void handleDelete(MODEL model, BaseOndagoAPIService.WriteCallback callback);

    /*
        Methods to be used by the handlers in the form setup implementation.
     */

    /**
     * Add a row that is not bound to the model to the {@link #setupForm(FormModelObject)} implementation.
     * This method must be used only when the added row is not bound to a field of the model.
     * The row will not do any validation. It will be displayed without any change.
     *
     * @param row The row to add to the UI form.
     * @param isSave Indicate if a mandatory value validator is attached to the row.
     */
    protected <MODEL_VALUE_TYPE> void addRow(VSLRow row, boolean isSave) {
        ArrayList<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> validatorList = new ArrayList<>();
        if (isSave)
            validatorList.add(new MandatoryValueValidator<MODEL, MODEL_VALUE_TYPE>());

        // With no field name and no transformer, addRow only keeps the row for display and returns
        // before any binding is created.
        this.addRow(row, null, null, !validatorList.isEmpty() ? validatorList : null);
    }

    /**
     * Binds a text row through MultiValueStringValueTransformer. When isSave is true, a
     * MandatoryValueValidator is attached.
     */
    protected void addMultiValueStringRow(VSLRow row, String fieldName, boolean isSave) {
        ArrayList<FormValueValidator<MODEL, MultiValue<String>>> validatorList = new ArrayList<>();
        if (isSave)
            validatorList.add(new MandatoryValueValidator<MODEL, MultiValue<String>>());

        this.addRow(row, fieldName, new MultiValueStringValueTransformer(), !validatorList.isEmpty() ? validatorList : null);
    }

    /**
     * Add a new bound row to the {@link #setupForm(FormModelObject)} implementation.
     * This method must be used for every row that must be bound to a value in the model.
     *
     * @param row              The row to add to the UI form.
     * @param fieldName        The name of the property in the model that the row is bound to.
     * @param transformer      An object of type {@link FormValueTransformer} used to transform between the UI values and the model values or null if a direct mapping is used
     * @param dataValidatorList An object of type {@link FormValueValidator}for validating the binding row.
     */
    protected <MODEL_VALUE_TYPE, UI_VALUE_TYPE> void addRow(VSLRow row, String fieldName, FormValueTransformer<MODEL_VALUE_TYPE, UI_VALUE_TYPE> transformer, List<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> dataValidatorList) {
        // Created lazily, so rows added from setupForm go into the lists that setupForm clears on
        // the next rebuild.
        if (rows == null) {
            rows = new ArrayList<>();
        }

        if (bindings == null) {
            bindings = new ArrayList<>();
        }

        // Every row is displayed in the order it was added, whether it is bound or not.
        rows.add(row);

        // Only form rows with a field name get a binding. Other rows are display-only and are
        // never validated.
        if (!(row instanceof VSLFormRow) || fieldName == null) {
            return;
        }

        // Unchecked cast: the row's value type must match the transformer's UI type, or a
        // ClassCastException can surface later when values pass through the binding.
        FormBinding<MODEL, MODEL_VALUE_TYPE, UI_VALUE_TYPE> binding = new FormBinding<>((VSLFormRow<UI_VALUE_TYPE>) row, model, fieldName, transformer, dataValidatorList);
        binding.setLocale(locale);
        // bind pushes the current model value into the row immediately. It throws
        // UnsupportedOperationException if the model is non-null and not an ObservableObject.
        binding.bind();

        bindings.add(binding);
    }

    /*
        Private methods.
     */

    private void unbindAllRows() {
        for (FormBinding<MODEL, ?, ?> binding : bindings) {
            binding.unbind();
        }
    }

    private boolean validateForm() {
        boolean valueValid = true;
        // Every binding is checked instead of stopping at the first failure, so each invalid row
        // gets marked.
        for (FormBinding<MODEL, ?, ?> binding : bindings) {
            if (!binding.validate()) {
                valueValid = false;
            }
        }

        return valueValid;
    }

    private void executeSave() {
        // handleSave runs only when every bound row passes. On success the page is closed; on
        // failure the form stays open with its values intact.
        if (validateForm()) {
            handleSave(model, new BaseOndagoAPIService.WriteCallback() {
                @Override
                public void handleSuccess() {
                    navigationManager.navigateBack(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.errorAlert().show(resourceManager.getString(BaseFormResources.ERROR_HAS_OCCURRED_TITLE), resourceManager.getString(BaseFormResources.ERROR_WHILE_SAVING_MESSAGE));
                }
            });
        } else {
            view.errorAlert().show(resourceManager.getString(BaseFormResources.ERROR_PLEASE_PROVIDE_ALL_VALUES_TITLE),
                    resourceManager.getString(BaseFormResources.ERROR_PLEASE_PROVIDE_ALL_VALUES_MESSAGE));
        }
    }

    private void executeDelete() {
        // The listener is replaced on each click before the alert is shown. onYes reads the model
        // held at the moment Yes is pressed.
        view.deleteConfirmationAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                handleDelete(model, new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {
                        navigationManager.navigateBack(null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        view.errorAlert().show(resourceManager.getString(BaseFormResources.ERROR_HAS_OCCURRED_TITLE), resourceManager.getString(BaseFormResources.ERROR_WHILE_DELETING_MESSAGE));
                    }
                });
            }

            @Override
            public void onNo() {
            }
        });
        // Nothing is deleted until Yes is chosen, and No does nothing.
        view.deleteConfirmationAlert().show(deleteConfirmationMessage(), null);
    }

    /**
     * Controls of the form page that the controller shows, hides, fills and attaches listeners to.
     */
    public interface BaseFormView {

        void setTitle(String title);

        LabelControl globalErrorLabel();

        SingleSelectorControl languageSelector();

        VerticalScrollLayoutControl container();

        ButtonControl saveButton();

        ButtonControl deleteButton();

        GroupControl bottomToolbarGroup();

        AlertWithOkButtonControl errorAlert();

        AlertWithYesNoButtonControl deleteConfirmationAlert();

    }
}
