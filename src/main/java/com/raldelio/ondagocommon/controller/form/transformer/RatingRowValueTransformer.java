/*
 * Passes a numeric rating to the form as a Double and keeps the model value when the form supplies
 * none.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

public class RatingRowValueTransformer implements FormValueTransformer<Number, Double> {
	@Override
	public Double toUIValue(Number input, String key) {
		Double value;
		if (input != null) {
			if (input instanceof Double) {
				value = (Double)input;
			} else {
				// Other Number types are widened, so an Integer 4 becomes 4.0 and toStringValue
				// shows "4.0".
				value = input.doubleValue();
			}
		} else {
			value = null;
		}
		return value;
	}

	@Override
	public String toStringValue(Number input, String key) {
		String text;
		Double value = this.toUIValue(input, key);
		if (value != null) {
			text = value.toString();
		} else {
			text = null;
		}
		return text;
	}

	@Override
	public Number toModelValue(Number input, Double value, String name) {
		Number out;
		if (value != null) {
			out = value;
		} else {
			out = input;
		}

		return out;
	}
}
