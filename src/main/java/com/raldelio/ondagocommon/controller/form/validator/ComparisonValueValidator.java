/*
 * Checks a numeric form value against a fixed boundary with one of five comparison operators,
 * reporting COMPARISON_ERROR from ValueValidatorResources on failure; isValid converts both value
 * and boundary to Double before comparing.
 */
package com.raldelio.ondagocommon.controller.form.validator;

import com.raldelio.ondagocommon.controller.form.FormValueValidator;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;

public class ComparisonValueValidator<MODEL> implements FormValueValidator<String, MODEL>, Serializable {
	private static final long serialVersionUID = 1L;

	private String operator;
	private MODEL boundary;

	public ComparisonValueValidator(String operator, MODEL boundary) {
		this.operator = operator;
		this.boundary = boundary;
	}

	@Override
	public TextResource getErrorMsg() {
		return ValueValidatorResources.COMPARISON_ERROR;
	}

	/**
	 * Null values and unknown operators fail. The boundary is cast to the value's type, so both
	 * must be Long, Integer or Double alike, and any other value type throws ClassCastException.
	 * Example: value 5, boundary 3 and operator ">=" give 5.0 >= 3.0, so true.
	 */
	@Override
	public boolean isValid(String key, MODEL value) {
		boolean result = false;

		if (value != null) {
			Double nb = 0.0;
			Double bb = 0.0;

			if (value instanceof Long) {
				nb = ((Long) value).doubleValue();
				bb = ((Long) boundary).doubleValue();
			} else if (value instanceof Integer) {
				nb = ((Integer) value).doubleValue();
				bb = ((Integer) boundary).doubleValue();
			} else {
				nb = (Double)value;
				bb = (Double)boundary;
			}

			// "=" uses Double.equals, which, unlike ==, treats NaN as equal to NaN and 0.0 as
			// different from -0.0.
			if (operator.equals("=") && nb.equals(bb)) {
				result = true;
			} else if (operator.equals(">=") && nb >= bb) {
				result = true;
			} else if (operator.equals("<=") && nb <= bb) {
				result = true;
			} else if (operator.equals("<") && nb < bb) {
				result = true;
			} else if (operator.equals(">") && nb > bb) {
				result = true;
			}
		}

		return result;
	}
}
