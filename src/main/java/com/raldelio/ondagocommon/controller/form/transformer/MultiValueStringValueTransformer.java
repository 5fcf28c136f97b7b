/*
 * Edits one entry of a MultiValue of strings, keyed by the field name.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.model.MultiValue;

public class MultiValueStringValueTransformer implements FormValueTransformer<MultiValue<String>, String> {
	@Override
	public MultiValue<String> toModelValue(MultiValue<String> input, String text, String name) {
		MultiValue<String> multi;
		// A new MultiValue is made only when there is none and the text is non-null, so null text
		// on a null model stays null.
		if (input == null) {
			if (text != null) {
				multi = new MultiValue<String>();
			} else {
				multi = null;
			}
		} else {
			multi = input;
		}
		
		if (multi != null) {
			// Empty text is stored as null, and a null name writes under "default". The MultiValue
			// is changed in place.
			if (text != null && text.isEmpty()) {
				multi.set(name != null ? name : "default", null);
			} else {
				multi.set(name != null ? name : "default", text);
			}
		}
		
		return multi;
	}

	@Override
	public String toUIValue(MultiValue<String> input, String key) {
		String value;
		if (input != null) {
			value = input.get(key);
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toStringValue(MultiValue<String> input, String name) {
		return this.toUIValue(input, name);
	}
}
