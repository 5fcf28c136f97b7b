/*
 * Converts a category range between JSON and CategoryRange: a latitude band plus an optional
 * window of months and days. Latitudes are always written, and the window only when one is set.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.CategoryRange;
import com.raldelio.ondagocommon.model.DateRange;

public class V2CategoryRangeConverter extends BaseConverter<CategoryRange> {

	public static final String FIELD_START_LATITUDE = "startLatitude";
	public static final String FIELD_END_LATITUDE = "endLatitude";
	public static final String FIELD_START_MONTH = "startMonth";
	public static final String FIELD_START_DAY = "startDay";
	public static final String FIELD_END_MONTH = "endMonth";
	public static final String FIELD_END_DAY = "endDay";

	@Override
	public CategoryRange convert(JSONMap data) {
		CategoryRange unit = new CategoryRange();

		// Missing latitudes read as 0.0, which the writer then emits explicitly.
		unit.setStartLatitude(getDouble(data, FIELD_START_LATITUDE,0.0));
		unit.setEndLatitude(getDouble(data, FIELD_END_LATITUDE,0.0));

		int startMonth = getInt(data, FIELD_START_MONTH, 0);
		int startDay = getInt(data, FIELD_START_DAY, 0);
		int endMonth = getInt(data, FIELD_END_MONTH, 0);
		int endDay = getInt(data, FIELD_END_DAY, 0);

		// The window is kept only if all four parts are non-zero, because 0 doubles as the missing
		// marker. For example, startMonth 3, startDay 1, endMonth 5 and endDay 0 give no DateRange
		// at all.
		if (startMonth != 0 && startDay != 0 && endMonth != 0 && endDay != 0)
			unit.setDateRange(new DateRange(startMonth, startDay, endMonth, endDay));

		return unit;
	}

	@Override
	public JSONMap convert(CategoryRange unit) {
		JSONMap data = new SimpleJSONMap();

		data.put(FIELD_START_LATITUDE, unit.getStartLatitude());
		data.put(FIELD_END_LATITUDE, unit.getEndLatitude());

		if (unit.getDateRange() != null) {
			data.put(FIELD_START_MONTH, unit.getDateRange().getStartMonth());
			data.put(FIELD_START_DAY, unit.getDateRange().getStartDay());
			data.put(FIELD_END_MONTH, unit.getDateRange().getEndMonth());
			data.put(FIELD_END_DAY, unit.getDateRange().getEndDay());
		}

		return data;
	}

}
