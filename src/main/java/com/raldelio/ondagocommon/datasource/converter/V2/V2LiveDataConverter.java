/*
 * Converts live data items between JSON and model objects. The type field picks a subtype
 * converter that builds the item, and the shared fields are then filled in on top of it. Only the
 * shared location type is handled: the subtype converter creates the object or map, and this class
 * adds the id, type, owner, sharing targets, timestamp, visibility, both styles and the icon URL.
 * For any other type, or for a model that is not a SharedLocation, both directions return null, so
 * callers must handle a null result.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapStyleConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.livedata.LiveData;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

public class V2LiveDataConverter extends BaseConverter<LiveData> {

	public static final String FIELD_ID = "liveDataId";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_OWNER_ID = "ownerId";
	public static final String FIELD_SHARED_WITH_USER_ID = "sharedWithUserId";
	public static final String FIELD_SHARED_ON_MAP_ID = "sharedOnMapId";
	public static final String FIELD_LAST_UPDATE_TIMESTAMP = "lastUpdateTimestamp";
	public static final String FIELD_VISIBLE = "visible";
	public static final String FIELD_STYLE = "style";
	public static final String FIELD_SELECTED_STYLE = "selectedStyle";
	public static final String FIELD_ICON_URL = "iconUrl";

	private final V2SharedLocationConverter sharedLocationConverter;
	private final V110MapStyleConverter mapStyleConverter;

	/**
	 * The constructor arguments are only passed on to the two nested converters: the shared
	 * location converter takes all of them, and the style converter takes just the base URL and
	 * the bitmap factory.
	 */
	public V2LiveDataConverter(String baseUrl, NumberFactory numberFactory,
							   NewNotificationManager notificationManager,
							   ApplicationConfiguration applicationConfiguration,
							   MapObjectService mapObjectService,
							   GenericBitmapFactory bitmapFactory,
							   AsyncManager asyncManager) {
		sharedLocationConverter = new V2SharedLocationConverter(baseUrl, numberFactory,
				notificationManager, applicationConfiguration, mapObjectService, bitmapFactory,
				asyncManager);
		mapStyleConverter = new V110MapStyleConverter(baseUrl, bitmapFactory);
	}

	@Override
	public LiveData convert(JSONMap input) {

		LiveData output = null;

		String type = getString(input, FIELD_TYPE, null);
		// fromString turns the raw type string into the enum; any type that does not map to
		// SHARED_LOCATION leaves output null and skips all of the field mapping below.
		if (LiveData.Type.SHARED_LOCATION.equals(LiveData.Type.fromString(type))) {
			output = sharedLocationConverter.convert(input);
		}

		if (output != null) {
			output.setId(getString(input, FIELD_ID, null));
			output.setType(LiveData.Type.fromString(getString(input, FIELD_TYPE, null)));
			output.setOwnerId(getString(input, FIELD_OWNER_ID, null));
			output.setSharedWithUserId(getString(input, FIELD_SHARED_WITH_USER_ID, null));
			output.setSharedOnMapId(getString(input, FIELD_SHARED_ON_MAP_ID, null));
			output.setLastUpdateTimestamp(getLong(input, FIELD_LAST_UPDATE_TIMESTAMP, 0));
			// Visibility falls back to true, so an item lacking the key is read as visible.
			output.setVisible(getBoolean(input, FIELD_VISIBLE, true));
			JSONMap style = input.getMap(FIELD_STYLE);
			if (style != null) {
				output.setStyle(mapStyleConverter.convert(style));
			}
			JSONMap selectedStyle = input.getMap(FIELD_SELECTED_STYLE);
			if (selectedStyle != null) {
				output.setSelectedStyle(mapStyleConverter.convert(selectedStyle));
			}
			output.setIconUrl(getStringMultiValue(input, FIELD_ICON_URL, null));
		}

		return output;

	}

	@Override
	public JSONMap convert(LiveData input) {

		JSONMap output = null;
		
		// The subtype converter creates the map first, and the shared keys below are then added to
		// that same map.
		if (input instanceof SharedLocation) {
			output = sharedLocationConverter.convert((SharedLocation) input);
		}

		if (output != null) {

			// These shared fields are put without null checks, so a null id or owner is handed to
			// put as it stands; the timestamp and the visibility flag are written every time.
			output.put(FIELD_ID, input.getId());
			output.put(FIELD_TYPE, input.getType().toString());
			output.put(FIELD_OWNER_ID, input.getOwnerId());
			output.put(FIELD_SHARED_WITH_USER_ID, input.getSharedWithUserId());
			output.put(FIELD_SHARED_ON_MAP_ID, input.getSharedOnMapId());
			output.put(FIELD_LAST_UPDATE_TIMESTAMP, input.getLastUpdateTimestamp());
			output.put(FIELD_VISIBLE, input.isVisible());
			if (input.getStyle() != null) {
				JSONMap style = mapStyleConverter.convert(input.getStyle());
				if (style != null) {
					output.put(FIELD_STYLE, style);
				}
			}
			// The selected style is written only when both the model's style and its converted map
			// are non-null, the same test made for the plain style above.
			if (input.getSelectedStyle() != null && mapStyleConverter.convert(input.getSelectedStyle()) != null) {
				output.put(FIELD_SELECTED_STYLE, mapStyleConverter.convert(input.getSelectedStyle()));
			}
			if (input.getIconUrl() != null) {
				JSONMap iconUrlMap = input.getIconUrl().toJSONMap();
				if (iconUrlMap != null) {
					output.put(FIELD_ICON_URL, iconUrlMap);
				}
			}

		}

		return output;

	}

}
