/*
 * Reads a map bundle item from JSON into a MapBundleItem and writes a reduced subset back. Text
 * and image fields are per-language values read through the base converter's multi-value getter.
 * The banner and icon I18N keys add a second level, where each outer key maps to its own
 * per-language map. Export covers only the name, the description and the map definition filename.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MultiValue;

public class MapBundleItemConverter extends BaseConverter<MapBundleItem> {

	/**
	 * The item's id is read from the uid key, not from uniqueIdentifier as for bundles.
	 */
	public static final String FIELD_ID = "uid";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_MAP_DEFINITION_FILENAME = "mapDefinitionFilename";
	public static final String FIELD_MAP_BANNER = "mapBanner";
	public static final String FIELD_MAP_ICON = "mapIcon";
	public static final String FIELD_MAP_BANNER_I18N = "mapBannerI18N";
	public static final String FIELD_MAP_ICON_I18N = "mapIconI18N";

	@Override
	public MapBundleItem convert(JSONMap jsonMap) {
		MapBundleItem mapBundleItem = new MapBundleItem();
		mapBundleItem.setId(getString(jsonMap, FIELD_ID, null));
		mapBundleItem.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
		mapBundleItem.setDescription(getStringMultiValue(jsonMap, FIELD_DESCRIPTION, null));
		mapBundleItem.setMapDefinitionFileName(jsonMap.getString(FIELD_MAP_DEFINITION_FILENAME));
		mapBundleItem.setMapBannerBase64(getStringMultiValue(jsonMap, FIELD_MAP_BANNER, null));
		mapBundleItem.setMapIconBase64(getStringMultiValue(jsonMap, FIELD_MAP_ICON, null));
		JSONMap bannerI18N = jsonMap.getMap(FIELD_MAP_BANNER_I18N);
		// Each outer key is kept and its nested map becomes a MultiValue, e.g. {"a":{"en":"x"}}
		// gives key a mapped to a MultiValue holding en=x.
		if (bannerI18N != null) {
			MultiValue<MultiValue<String>> bannerI18NMultiValue = new MultiValue<MultiValue<String>>();
			for (String key : bannerI18N.keySet()) {
				JSONMap value = bannerI18N.getMap(key);
				MultiValue<String> valueMultiValue = new MultiValue<String>(value);
				bannerI18NMultiValue.set(key, valueMultiValue);
			}
			mapBundleItem.setMapBannerI18N(bannerI18NMultiValue);
		}
		JSONMap iconI18N = jsonMap.getMap(FIELD_MAP_ICON_I18N);
		// Built in the same two levels as the banner map.
		if (iconI18N != null) {
			MultiValue<MultiValue<String>> iconI18NMultiValue = new MultiValue<MultiValue<String>>();
			for (String key : iconI18N.keySet()) {
				JSONMap value = iconI18N.getMap(key);
				MultiValue<String> valueMultiValue = new MultiValue<String>(value);
				iconI18NMultiValue.set(key, valueMultiValue);
			}
			mapBundleItem.setMapIconI18N(iconI18NMultiValue);
		}
		
		return mapBundleItem;
	}

	/**
	 * Writes only the name, description and filename; name and description are dereferenced
	 * directly, so both must be set on the item.
	 */
	@Override
	public SimpleJSONMap convert(MapBundleItem obj) {
		SimpleJSONMap simpleJSONMap = new SimpleJSONMap();
		simpleJSONMap.put(FIELD_NAME, obj.getName().toJSONMap());
		simpleJSONMap.put(FIELD_DESCRIPTION, obj.getDescription().toJSONMap());
		simpleJSONMap.put(FIELD_MAP_DEFINITION_FILENAME, obj.getMapDefinitionFileName());
		return simpleJSONMap;
	}

}
