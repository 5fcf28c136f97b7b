/*
 * Treats a form value as present when it is non-null, with extra checks for strings and MultiValue
 * collections; failure reports REQUIRED_VALUE.
 */
package com.raldelio.ondagocommon.controller.form.validator;

import com.raldelio.ondagocommon.controller.form.FormValueValidator;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;

public class MandatoryValueValidator<MODEL, MODEL_VALUE_TYPE> implements FormValueValidator<MODEL, MODEL_VALUE_TYPE>, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public TextResource getErrorMsg() {
		return ValueValidatorResources.REQUIRED_VALUE;
	}

	/**
	 * A whitespace-only string and an empty MultiValue count as missing; every other non-null
	 * value passes, including the number 0.
	 */
	@Override
	public boolean isValid(MODEL key, MODEL_VALUE_TYPE value) {
		if (value != null) {
			if (value instanceof MultiValue) {
				return !((MultiValue)value).isEmpty();
			} else if (value instanceof String) {
				return !((String)value).trim().isEmpty();
			} else if (value instanceof Number) {
				// Any number counts as a set value
			}

			return true;
		} else {
			return false;
		}
	}
}
