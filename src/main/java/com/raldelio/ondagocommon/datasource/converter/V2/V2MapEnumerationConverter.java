/*
 * Converts a map enumeration entry, made of a raw string value and a multi-value display label,
 * between JSON and MapEnumeration.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapEnumeration;

public class V2MapEnumerationConverter extends BaseConverter<MapEnumeration> {

	public static final String FIELD_VALUE = "value";
	public static final String FIELD_LABEL = "label";

	@Override
	public MapEnumeration convert(JSONMap input) {
		MapEnumeration output = new MapEnumeration();
		output.setValue(getString(input, FIELD_VALUE, null));
		output.setLabel(getStringMultiValue(input, FIELD_LABEL, null));
		return output;
	}

	@Override
	public JSONMap convert(MapEnumeration input) {
		JSONMap output = new SimpleJSONMap();
		// Both fields are optional on write: a null value or label leaves its key out, and reading
		// such a map passes null as the fallback for both.
		if (input.getValue() != null) {
			output.put(FIELD_VALUE, input.getValue());
		}
		if (input.getLabel() != null) {
			output.put(FIELD_LABEL, input.getLabel().toJSONMap());
		}
		return output;
	}

}
