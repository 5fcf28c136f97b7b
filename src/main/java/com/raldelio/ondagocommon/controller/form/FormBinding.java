package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.ObservableObject;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the binding between {@link VSLFormRow} and a model.
 * It subscribes to the change notification from the UI control and it updates the underlying model when the value has changed. It also subscribes to change notification of the model element that it is bound to an repopulate the UI control when there is a change.
 *
 * @param <MODEL>            Type of the model element containing the value for the control
 * @param <MODEL_VALUE_TYPE> Type of the value from model
 * @param <UI_VALUE_TYPE>    Type of the value presented in the UI
 */
public class FormBinding<MODEL extends FormModelObject, MODEL_VALUE_TYPE, UI_VALUE_TYPE> {
    private final VSLFormRow<UI_VALUE_TYPE> row;
    private final MODEL model;
    private final String fieldName;
    private final FormValueTransformer<MODEL_VALUE_TYPE, UI_VALUE_TYPE> valueTransformer;
    /**
     * The locale is read at every conversion. Calling setLocale after bind affects later
     * conversions but does not refresh the value already shown.
     */
    private String locale;
    private boolean bound;
    private List<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> formValueValidatorList;
    /**
     * Created by the first addValueChangedListener call; null means there are no listeners.
     */
    private List<ValueChangedListener> valueChangedListener;

    /**
     * Reacts only to changes of its own field. The new model value is converted with the current
     * locale and pushed into the row.
     */
    private BaseObserver<ObjectData<?, ?>> modelObserver = new BaseObserver<ObjectData<?, ?>>() {
        @Override
        public void next(ObjectData<?,?> modelObjectData) {
            if (modelObjectData.getFieldName().equals(FormBinding.this.fieldName)) {
                MODEL_VALUE_TYPE modelValue = (MODEL_VALUE_TYPE)modelObjectData.getNewValue();

                Object uiValue = modelValue;
                if (valueTransformer != null) {
                    uiValue = valueTransformer.toUIValue(modelValue, locale);
                }

                row.setValue((UI_VALUE_TYPE) uiValue);
            }
        }
    };

    /**
     * Constructor
     *
     * @param row            instance of the form to bind
     * @param model          model to which the row must be bound
     * @param fieldName      name of the field of the model to which the form row must be bound
     * @param valueTransformer     any object to do transformation between the model value type and the UI element value type, if required
     * @param validationList any object to validate the value put into the form element, if required
     */
    public <VT extends FormValueTransformer<MODEL_VALUE_TYPE, UI_VALUE_TYPE>> FormBinding(VSLFormRow<UI_VALUE_TYPE> row, MODEL model, String fieldName, VT valueTransformer, List<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> validationList) {
        this.row = row;
        this.model = model;
        this.fieldName = fieldName;
        this.valueTransformer = valueTransformer;
        this.formValueValidatorList = validationList;
    }

    /**
     * Constructor
     *
     * @param row       instance of the form to bind
     * @param model     model to which the row must be bound
     * @param fieldName name of the field of the model to which the form row must be bound
     */
    public FormBinding(VSLFormRow<UI_VALUE_TYPE> row, MODEL model, String fieldName) {
        this(row, model, fieldName, null, null);
    }

    /**
     * Constructor
     *
     * @param row       instance of the form to bind
     * @param model     model to which the row must be bound
     * @param fieldName name of the field of the model to which the form row must be bound
     * @param transformer any object to do transformation between the model value type and the UI element value type, if required
     */
    public <VT extends FormValueTransformer<MODEL_VALUE_TYPE, UI_VALUE_TYPE>> FormBinding(VSLFormRow<UI_VALUE_TYPE> row, MODEL model, String fieldName, VT transformer) {
        this(row, model, fieldName, transformer, null);
    }

    /**
     * A replaced list is used from the next validate call onward. A null list means every value
     * passes.
     */
    public void setFormValueValidator(List<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> validationList){
        this.formValueValidatorList = validationList;
    }

    public List<FormValueValidator<MODEL, MODEL_VALUE_TYPE>> getValidatorList() {
        return this.formValueValidatorList;
    }
    /*
        Setup
     */

    /**
     * Set the locale for this binding.
     *
     * @param locale the locale to use for this object.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Add a new listener to add to the notification list when the value has changed in the UI control.
     *
     * @param listener listener to add to the list of objects to be notified when the value changed.
     */
    public void addValueChangedListener(ValueChangedListener listener) {
        if (valueChangedListener == null) {
            valueChangedListener = new ArrayList<>();
        }
        valueChangedListener.add(listener);
    }

    /*
        Binding
     */

    /**
     * Binds the ui control to the model changes.
     * This means that when the value is changed in the UI control, the model is updated.
     * And when the value changes in the model, the value in the UI control must be changed.
     */
    public void bind() {
        row.setOnValueChangedListener(new VSLFormRow.OnValueChangedListener<UI_VALUE_TYPE>() {
            @Override
            public void onValueChanged(UI_VALUE_TYPE newUIValue) {

                Object valueToSet = newUIValue;
                // The transformer also receives the current model value, so it can build the new
                // value from the old one. A null UI value skips the transformer and goes to the
                // model as null.
                if (valueTransformer != null && newUIValue != null) {
                    MODEL_VALUE_TYPE currentModelValue = model.get(fieldName);
                    valueToSet = valueTransformer.toModelValue(currentModelValue, newUIValue, locale);
                }

                // check if value changed
                Object currentModelValue = model.get(fieldName);
                // The model is written and listeners are notified only when the value actually
                // differs, so an equal value causes no change event.
                if (!ObjectUtils.areValuesEqual(currentModelValue, valueToSet)) {
                    model.set(fieldName, valueToSet);
                    if (valueChangedListener != null && valueChangedListener.size() > 0) {
                        for (ValueChangedListener listener : valueChangedListener) {
                            listener.handleValueChanged(valueToSet);
                        }
                    }
                }
            }
        });

        if (model != null) {
            // A non-null model must be observable. Otherwise this throws after the row listener is
            // already installed, and bound stays false.
            if (model instanceof ObservableObject) {
                ((ObservableObject) model).subscribe(modelObserver);

                // make sure initial value set correctly
                Object modelValue = model.get(fieldName);

                if (valueTransformer != null) {
                    try {
                        modelValue = valueTransformer.toUIValue((MODEL_VALUE_TYPE) modelValue, locale);
                    }  catch (ClassCastException  e){
                        // A model value of the wrong type for the transformer shows as an empty
                        // row instead of making the bind fail.
                        modelValue = null; // defaults to null if the value cannot be transformed
                    }
                }

                // A value the row cannot display clears the row instead of being forced into it.
                if (row.canAcceptValue(modelValue)) {
                    row.setValue(((UI_VALUE_TYPE) modelValue));
                } else {
                    row.setValue(null);
                }
            } else {
                throw new UnsupportedOperationException("not an ObservableObject");
            }
        }

        bound = true;
    }

    /**
     * Unbind the row from the model and stop observing the model changes.
     */
    public void unbind() {
        // Clearing the row listener stops UI edits from reaching the model.
        row.setOnValueChangedListener(null);

        // Only ObservableObjectImpl models are unsubscribed. bound becomes false in every case.
        if (model instanceof ObservableObjectImpl) {
            ((ObservableObjectImpl) model).unsubscribe(modelObserver);
        }

        bound = false;
    }

    /**
     * Retrieve the value of the flag that indicates if this binding is bound.
     *
     * @return true if this binding is bound, false otherwise.
     */
    public boolean isBound() {
        return bound;
    }

    /**
     * Validate if the data in the form row is valid according to the validators.
     * It will set the form row validation state according to the result of the validation check.
     *
     * @return true if the data in the form row was valid, false otherwise
     */
    public boolean validate() {
        boolean valueValid = true;
        TextResource errorMsg = null;

        // Validators run in order against the model value, not the UI value. The first failure
        // stops the loop and its message goes to the row. With no validators, the row is marked
        // valid with no message.
        if (formValueValidatorList != null) {
            for (FormValueValidator<MODEL, MODEL_VALUE_TYPE> dataValueValidator : formValueValidatorList) {
                if (!dataValueValidator.isValid(model, model.get(fieldName))) {
                    valueValid = false;
                    errorMsg = dataValueValidator.getErrorMsg();
                    break;
                }
            }
        }

        row.setValid(valueValid, errorMsg);

        return valueValid;
    }

    /**
     * Notify the value changed listeners with the current value of the control,
     * as if the value was changed in the control by the user.
     */
    public void refreshValue() {
        // Listeners receive the row's UI value here. Edits handled in bind pass them the converted
        // model value instead.
        if (valueChangedListener != null && valueChangedListener.size() > 0) {
            for (ValueChangedListener listener : valueChangedListener) {
                listener.handleValueChanged(row.getValue());
            }
        }
    }

    /**
     * Listener of the event for when the value in the control changed.
     */
    public interface ValueChangedListener {
        /**
         * Handler for the event for when the value in the control changed.
         *
         * @param newValue The value that the control was set to.
         */
        void handleValueChanged(Object newValue);
    }
}
