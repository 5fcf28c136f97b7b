/*
 * Shows a numeric model value as its toString text and parses edited text back into a Double.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

public class DoubleRowValueTransformer implements FormValueTransformer<Number, String> {
	@Override
	public Double toModelValue(Number input, String text, String name) {
		Double value;
		// Text takes precedence over the old value: "2.5" gives 2.5, while "abc" gives null even
		// if input was 7. Only null text falls back to input.
		if (text != null) {
			try {
				value = Double.parseDouble(text);
			} catch (NumberFormatException ex) {
				value = null;
			}
		} else if (input != null) {
			value = Double.valueOf(input.doubleValue());
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toUIValue(Number input, String name) {
		return input != null ? input.toString() : null;
	}

	@Override
	public String toStringValue(Number input, String name) {
		return input != null ? input.toString() : null;
	}
}
