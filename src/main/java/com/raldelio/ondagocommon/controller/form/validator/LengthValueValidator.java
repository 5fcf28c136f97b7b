/*
 * Validates a string's length against a fixed limit using one of five comparison operators, both
 * set once at construction.
 */
package com.raldelio.ondagocommon.controller.form.validator;

import com.raldelio.ondagocommon.controller.form.FormValueValidator;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;

public class LengthValueValidator implements FormValueValidator<String, String>, Serializable {
	private static final long serialVersionUID = 1L;

	private String operator;
	private Integer length;

	public LengthValueValidator(String operator, Integer length) {
		super();

		this.operator = operator;
		this.length = length;
	}

	/**
	 * Null and empty strings always fail, even for "<" or "<=", and an unknown operator fails too.
	 * Example: "abcd" with "<" and 5 gives 4 < 5, so true.
	 */
	@Override
	public boolean isValid(String key, String value) {
		boolean result = false;

		if (value != null && !value.equals("")) {
			if (operator.equals("=") && value.length() == length) {
				result = true;
			} else if (operator.equals(">=") && value.length() >= length) {
				result = true;
			} else if (operator.equals(">") && value.length() > length) {
				result = true;
			} else if (operator.equals("<") && value.length() < length) {
				result = true;
			} else if (operator.equals("<=") && value.length() <= length) {
				result = true;
			}
		}

		return result;
	}

	@Override
	public TextResource getErrorMsg()  {
		return null;
	}
}
