/*
 * Maps booking settings between JSON and BookingConfiguration: an id, a service URL and a button
 * label held as a MultiValue. Reading passes null as the fallback for each field, and writing
 * leaves out null fields, so an absent key stays absent across a round trip.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.BookingConfiguration;

public class V2BookingConfigurationConverter extends BaseConverter<BookingConfiguration> {

	public static final String FIELD_ID = "id";
	public static final String FIELD_SERVICE_URL = "serviceUrl";
	public static final String FIELD_IN_APP_BUTTON_LABEL = "inAppButtonLabel";

	@Override
	public BookingConfiguration convert(JSONMap data) {
		BookingConfiguration bookingConfiguration = new BookingConfiguration();
		
		bookingConfiguration.setId(getString(data, FIELD_ID, null));
		bookingConfiguration.setServiceUrl(getString(data, FIELD_SERVICE_URL, null));
		bookingConfiguration.setInAppButtonLabel(getStringMultiValue(data, FIELD_IN_APP_BUTTON_LABEL, null));
		
		return bookingConfiguration;
	}

	@Override
	public JSONMap convert(BookingConfiguration unit) {
		JSONMap data = new SimpleJSONMap();
		
		if (unit.getId() != null)
			data.put(FIELD_ID, unit.getId());
		if (unit.getServiceUrl() != null)
			data.put(FIELD_SERVICE_URL, unit.getServiceUrl());
		if (unit.getInAppButtonLabel() != null)
			data.put(FIELD_IN_APP_BUTTON_LABEL, unit.getInAppButtonLabel().toJSONMap());
		
		return data;
	}

}
