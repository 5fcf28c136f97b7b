/*
 * Contract for checking a value against its model, with an error message to show when the check
 * fails.
 */
package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.resource.TextResource;

public interface FormValueValidator<MODEL, MODEL_VALUE_TYPE> {

    boolean isValid(MODEL model, MODEL_VALUE_TYPE value);

    TextResource getErrorMsg();
}
