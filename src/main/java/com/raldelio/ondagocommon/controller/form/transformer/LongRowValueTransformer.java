/*
 * Shows a numeric model value as its toString text and parses edited text back into a Long.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

public class LongRowValueTransformer implements FormValueTransformer<Number, String> {
	@Override
	public Long toModelValue(Number input, String text, String name) {
		Long value;
		// Text must be a plain integer: "12" gives 12, while "12.0" fails parseLong and yields
		// null. Only null text falls back to input's longValue, which truncates 3.9 to 3.
		if (text != null) {
			try {
				value = Long.parseLong(text);
			} catch (NumberFormatException ex) {
				value = null;
			}
		} else if (input != null) {
			value = Long.valueOf(input.longValue());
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
