/*
 * Shows any model value as its string form and stores the edited text directly as the new model
 * value, ignoring the previous one.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

public class ForeignListValueTransformer implements FormValueTransformer<Object, String> {
	@Override
	public String toUIValue(Object input, String name) {
		return input instanceof String ? (String)input : input != null ? input.toString() : null;
	}

	@Override
	public String toStringValue(Object input, String name) {
		return input != null ? input.toString() : null;
	}

	@Override
	public Object toModelValue(Object input, String text, String name) {
		return text;
	}
}
