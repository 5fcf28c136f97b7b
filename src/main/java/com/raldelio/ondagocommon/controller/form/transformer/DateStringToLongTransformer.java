/*
 * Keeps dates in the model as strings in parseDateFormat and shows them to the form as epoch
 * milliseconds, using the shared DateFormatter instance. toUIValue parses the string and returns
 * its time, and toModelValue formats the epoch back with the same pattern. toStringValue reformats
 * the string for display. Any exception from parsing gives a null result.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.util.Date;

public class DateStringToLongTransformer implements FormValueTransformer<String, Long> {
	private final String parseDateFormat;
	private final String stringOutputDateFormat;

	public DateStringToLongTransformer(String parseDateFormat, String stringOutputDateFormat) {
		super();
		this.parseDateFormat = parseDateFormat;
		this.stringOutputDateFormat = stringOutputDateFormat;
	}

	@Override
	public String toModelValue(String input, Long dateTime, String name) {
		// A null epoch leaves the existing model string as it is instead of clearing it.
		return dateTime != null ? DateFormatter.getInstance().format(new Date(dateTime), this.parseDateFormat) : input;
	}

	@Override
	public Long toUIValue(String input, String name) {
		Date parsed;
		if (input != null) {
			try {
				parsed = DateFormatter.getInstance().parse(input, this.parseDateFormat);
			} catch (Exception ex) {
				parsed = null;
			}

			if (parsed != null) {
				return parsed.getTime();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public String toStringValue(String input, String name) {
		String output;
		try {
			Date parsed = DateFormatter.getInstance().parse(input, this.parseDateFormat);
			if (parsed != null) {
				// Display falls back to the parse pattern when no output pattern was given, so the
				// text keeps its stored form.
				String outputDateFormat = this.stringOutputDateFormat != null ? this.stringOutputDateFormat : this.parseDateFormat;
				output = DateFormatter.getInstance().format(parsed, outputDateFormat);
			} else {
				output = null;
			}
		} catch (Exception ex) {
			output = null;
		}
		return output;
	}
}
