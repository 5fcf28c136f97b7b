/*
 * Picks a converter from the bundle format version, runs it on a map's JSON, and also merges
 * update JSON into an existing map. convertMap chooses the converter by float version, writes the
 * bundle-supplied name into the JSON, then delegates, and it returns null for versions it does not
 * handle. mergeMap uses the V2 converter whatever the version.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.V2.V2MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v102.V102MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v104.V104MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.network.UrlResolver;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

/**
 * Convert JSON to {@link Map}.
 */
public abstract class MapConverter extends BaseConverter<Map> {

	/**
	 * Each matching branch writes mapName into the caller's JSON under name before conversion,
	 * replacing any name it held, so the converted Map takes its name from the bundle.
	 */
	public static Map convertMap(JSONMap mapJSONMap, MultiValue<String> mapName, float version, final String baseURL, String mapBundlePath, MultiValue<String> mapBundleTabName, NumberFactory numberFactory, UrlResolver urlResolver, NewNotificationManager newNotificationManager, ApplicationConfiguration appConfiguration, MapObjectService mapObjectService, GenericBitmapFactory genericBitmapFactory, AsyncManager asyncManager) {				
		MapConverter mapConverter;
		// Versions are matched with exact float equality, so 1.05f and 1.06f both pick the 1.05
		// converter, but a value such as 1.0500001f matches no exact branch. The oldest converters
		// get only the bundle path and the number factory.
		if (version == 1.01f) {
			mapConverter = new V101MapConverter(mapBundlePath, numberFactory);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else if (version == 1.02f) {
			mapConverter = new V102MapConverter(mapBundlePath, numberFactory);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else if (version == 1.04f) {
			mapConverter = new V104MapConverter(mapBundlePath, numberFactory);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else if (version == 1.05f || version == 1.06f) {
			mapConverter = new V105MapConverter(baseURL, mapBundlePath, mapBundleTabName, numberFactory, newNotificationManager, appConfiguration);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else if (version == 1.1f) {
			mapConverter = new V110MapConverter(baseURL, mapBundlePath, mapBundleTabName, numberFactory, newNotificationManager, appConfiguration, mapObjectService, genericBitmapFactory, asyncManager);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else if (version > 1.1f && version < 3.0f) {
			mapConverter = new V2MapConverter(baseURL, mapBundlePath, mapBundleTabName, numberFactory, newNotificationManager, appConfiguration, mapObjectService, genericBitmapFactory, asyncManager);
			if (mapName != null) {
				mapJSONMap.put("name", mapName.toJSONMap());	
			}
		} else {
			// The JSON is left unmodified here, because the name is written only inside the
			// matched branches.
			return null;
		}
		return mapConverter.convert(mapJSONMap);
	}

	/**
	 * Merges mergeJSONMap into the existing map through a new V2 converter, whatever format the
	 * map was first read with.
	 */
	public static void mergeMap(String serverBaseUrl, String mapBundlePath, MultiValue<String> mapBundleTabName, Map map, JSONMap mergeJSONMap, NumberFactory numberFactory, NewNotificationManager newNotificationManager, ApplicationConfiguration appConfiguration, MapObjectService mapObjectService, GenericBitmapFactory genericBitmapFactory, AsyncManager asyncManager) {
		MapConverter mapConverter = new V2MapConverter(serverBaseUrl, mapBundlePath, mapBundleTabName, numberFactory, newNotificationManager, appConfiguration, mapObjectService, genericBitmapFactory, asyncManager);			
		mapConverter.merge(map, mergeJSONMap);
	}

}
