/*
 * Converts between Number model values and decimal text for form fields. Text typed by the user
 * takes precedence over the current value, and text that does not parse gives null rather than an
 * error.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

public class IntegerRowValueTransformer implements FormValueTransformer<Number, String> {
	@Override
	public Integer toModelValue(Number input, String text, String name) {
		Integer value;
		if (text != null) {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException ex) {
				value = null;
			}
		} else if (input != null) {
			// intValue truncates any fraction, so 3.9 becomes 3 and -3.9 becomes -3.
			value = Integer.valueOf(input.intValue());
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toUIValue(Number input, String name) {
		return input != null ? Integer.toString(input.intValue()) : null;
	}

	@Override
	public String toStringValue(Number input, String name) {
		return input != null ? Integer.toString(input.intValue()) : null;
	}
}
