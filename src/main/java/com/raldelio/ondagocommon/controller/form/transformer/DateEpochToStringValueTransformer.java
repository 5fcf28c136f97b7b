/*
 * Converts between epoch milliseconds in the model and text in the form using the injected
 * DateFormatter. toUIValue and toStringValue give the same formatted text. toModelValue ignores
 * the current model value and rebuilds it from the text alone.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.util.Date;

public class DateEpochToStringValueTransformer implements FormValueTransformer<Long, String> {
	private final DateFormatter dateFormatter;
	
	public DateEpochToStringValueTransformer(DateFormatter dateFormatter) {
		super();
		this.dateFormatter = dateFormatter;
	}

	@Override
	public String toUIValue(Long epoch, String name) {
		String text;
		if (epoch != null) {
			Date date = new Date(epoch.longValue());
			text = dateFormatter.format(date);
		} else {
			text = null;
		}
		return text;
	}

	@Override
	public Long toModelValue(Long input, String text, String name) {
		Long epoch;
		if (text != null) {
			Date date = dateFormatter.parse(text);
			// When parse returns null, the epoch becomes null rather than keeping the previous
			// value.
			if (date != null) {
				epoch = Long.valueOf(date.getTime());
			} else {
				epoch = null;
			}
		} else {
			epoch = null;
		}
		return epoch;
	}

	@Override
	public String toStringValue(Long input, String name) {
		return this.toUIValue(input, name);
	}
}
