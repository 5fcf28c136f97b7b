package com.raldelio.ondagocommon.controller.form;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Interface that the model object managed by a {@link BaseFormController} must implement to be bound to it.
 * It should implement the {@link ObservableObject} interface.
 * The {@link FormBinding} manages the binding between the model object and the UI control.
 * You do not need to create the binding yourself.
 */
@Deprecated
public interface FormModelObject {

    /**
     * Retrieve the value of a specified field or null if the field does not exist.
     *
     * @param fieldName name of the field to retrieve the value
     * @param <T>       type of the value expected for the field
     * @return the value of the field or null if the field does not exit
     */
    <T> T get(String fieldName);

    /**
     * Set the value on the specified field of return quietly if the field does not exist.
     *
     * @param fieldName name of the field to update the value
     * @param value     value to set the field to
     * @param <T>       type of the value expected for the field
     */
    <T> void set(String fieldName, T value);

    /**
     * Return if the object has a field with the provided name.
     *
     * @param fieldName name of the field to be verified
     * @return true if the object has a field with the specified name, false otherwise
     */
    boolean hasField(String fieldName);

    // list of format to use to transform a string to a date or date to a string
    List<SimpleDateFormat> getDateFormats();

}
