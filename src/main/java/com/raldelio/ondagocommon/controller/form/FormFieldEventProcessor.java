/*
 * Handles form field event actions with the field value, against a supplied form model.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.model.form.FormFieldEventAction;

public interface FormFieldEventProcessor {

    void handleEvent(FormFieldEventAction action, Object fieldValue);
    void setFormObjectModel(FormModelObject formModelObject);

}
