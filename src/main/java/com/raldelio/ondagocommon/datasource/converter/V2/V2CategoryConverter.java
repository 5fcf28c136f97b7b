/*
 * Converts a category between JSON and Category, handing its list of ranges to a
 * V2CategoryRangeConverter held as a field. Both directions skip null fields, so a category
 * without ranges has no ranges key.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Category;

public class V2CategoryConverter extends BaseConverter<Category> {

	public static final String FIELD_ID = "id";
	public static final String FIELD_ASSET_URL = "assetUrl";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_RANGES = "ranges";

	private V2CategoryRangeConverter categoryRangeConverter = new V2CategoryRangeConverter();

	@Override
	public Category convert(JSONMap data) {
		Category unit = new Category();

		unit.setId(getString(data, FIELD_ID, null));
		// The JSON key assetUrl maps to the model's map icon asset URL.
		unit.setMapIconAssetUrl(getString(data, FIELD_ASSET_URL, null));
		unit.setName(getStringMultiValue(data, FIELD_NAME, null));

		JSONList rangesFieldValue = data.getList(FIELD_RANGES);
		// When the key is absent, setRanges is not called, which leaves whatever the new Category
		// holds.
		if (rangesFieldValue != null)
			unit.setRanges(categoryRangeConverter.convert(rangesFieldValue));

		return unit;
	}

	@Override
	public JSONMap convert(Category unit) {
		JSONMap data = new SimpleJSONMap();

		if (unit.getId() != null)
			data.put(FIELD_ID, unit.getId());
		if (unit.getMapIconAssetUrl() != null)
			data.put(FIELD_ASSET_URL, unit.getMapIconAssetUrl());
		if (unit.getName() != null)
			data.put(FIELD_NAME, unit.getName().toJSONMap());
		if (unit.getRanges() != null)
			data.put(FIELD_RANGES, categoryRangeConverter.convert(unit.getRanges()));

		return data;
	}

}
