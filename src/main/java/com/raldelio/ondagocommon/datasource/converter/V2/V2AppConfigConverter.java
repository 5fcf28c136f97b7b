/*
 * Converts the application configuration between JSON and AppConfig. The startup lock fields are
 * read and written under keys with the constructor's lock suffix appended, while other keys are
 * used as they stand. Dates use the yyyy-MM-dd pattern, and the landing page is delegated to one
 * V2LandingPageConverter held for the converter's life. The server name mapping is a list of pairs
 * in JSON but a map in memory. Writing omits null values and booleans that equal their reading
 * defaults.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class V2AppConfigConverter extends BaseConverter<AppConfig> {

	public static final String FIELD_STARTUP_LOCK_MESSAGE = "startupLockMessage";
	public static final String FIELD_STARTUP_LOCK_START_DATE = "startupLockStartDate";
	public static final String FIELD_STARTUP_LOCK_END_DATE = "startupLockEndDate";
	public static final String FIELD_STARTUP_LOCK_ENABLED = "startupLockEnabled";
	public static final String FIELD_STARTUP_VIDEO_ACTIVATED = "startupVideoActivated";
	public static final String FIELD_CATALOG_BUNDLES_JSON_URL = "catalogBundlesJSONUrl";
	public static final String FIELD_CATALOG_SECTIONS_JSON_URL = "catalogSectionsJSONURL";
	public static final String FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS = "connectOnlyToAllowedServers";
	public static final String FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES = "allowedServersToConnectWithPrefixes";
	public static final String FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING = "authenticationServerNameWorkspaceMapping";
	public static final String FIELD_LANDING_PAGE = "landingPage";
	public static final String FIELD_EVOUALA_SERVER_NAME_MAPPING = "evoualaServerNameMapping";
	public static final String FIELD_ORIGINAL_SERVER_NAME = "originalServerName";
	public static final String FIELD_NEW_SERVER_NAME = "newServerName";

	/**
	 * Appended to every startup lock key, so suffix Beta turns startupLockEnabled into
	 * startupLockEnabledBeta; no other key uses it.
	 */
	private final String lockSuffix;
	private final V2LandingPageConverter landingPageConverter;

	public V2AppConfigConverter(String lockSuffix) {
		this.lockSuffix = lockSuffix;
		landingPageConverter = new V2LandingPageConverter();
	}

	@Override
	public AppConfig convert(JSONMap data) {
		AppConfig appConfig = new AppConfig();

		appConfig.setStartupLockMessage(getStringMultiValue(data, FIELD_STARTUP_LOCK_MESSAGE+lockSuffix, null));

		// SimpleDateFormat is not thread-safe, so creating it inside the call keeps concurrent
		// calls apart; the pattern keeps only the day, month and year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String startupLockStartDateStr = getString(data, FIELD_STARTUP_LOCK_START_DATE+lockSuffix, null);
		if (startupLockStartDateStr != null) {
			// A value that does not parse, such as tomorrow, is silently dropped and the start
			// date stays unset; the end date below behaves the same way.
			try {
				appConfig.setStartupLockStartDate(simpleDateFormat.parse(startupLockStartDateStr));
			} catch (ParseException e) {
			}
		}
		String startupLockEndDateStr = getString(data, FIELD_STARTUP_LOCK_END_DATE+lockSuffix, null);
		if (startupLockEndDateStr != null) {
			try {
				appConfig.setStartupLockEndDate(simpleDateFormat.parse(startupLockEndDateStr));
			} catch (ParseException e) {
			}
		}

		appConfig.setStartupLockEnabled(getBoolean(data, FIELD_STARTUP_LOCK_ENABLED+lockSuffix, false));
		// Video defaults to true but the lock to false; the writer mirrors this by emitting each
		// one only when it differs from that default.
		appConfig.setStartupVideoActivated(getBoolean(data, FIELD_STARTUP_VIDEO_ACTIVATED, true));
		

		appConfig.setCatalogBundlesJSONUrl(getString(data, FIELD_CATALOG_BUNDLES_JSON_URL, null));
		appConfig.setCatalogSectionsJSONUrl(getString(data, FIELD_CATALOG_SECTIONS_JSON_URL, null));
		appConfig.setConnectOnlyToAllowedServers(getBoolean(data, FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS, false));
		// Copies each entry into a HashMap of strings; when the key is absent the setter is not
		// called, so the AppConfig keeps whatever its constructor set.
		JSONMap allowedServersMap = data.getMap(FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES);
		if(allowedServersMap != null){
			Map<String,String> map = new HashMap<String,String>();
			for(String key : allowedServersMap.keySet()){
				map.put(key,allowedServersMap.getString(key));
			}
			appConfig.setAllowedServersToConnectWithPrefixes(map);
		}
		// Passed through as the raw JSONMap, unlike the prefixes map, which is copied into a Map.
		appConfig.setAuthenticationServerNameWorkspaceMapping(data.getMap(FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING));
		
		JSONMap landingPageJSON = data.getMap(FIELD_LANDING_PAGE);
		if(landingPageJSON != null){
			appConfig.setLandingPage(landingPageConverter.convert(landingPageJSON));
		}
		
		// Each list item is a map with originalServerName and newServerName. Items missing either
		// key are skipped, and a later item with the same original name replaces an earlier one.
		JSONList evoualaServerNameMappingJSONList = data.getList(FIELD_EVOUALA_SERVER_NAME_MAPPING);
		if(evoualaServerNameMappingJSONList != null){
			Map<String,String> evoualaServerNameMapping = new HashMap<String, String>();
			for (int i = 0; i < evoualaServerNameMappingJSONList.size(); i++) {
				JSONMap evoualaServerNameMappingJSONMap = evoualaServerNameMappingJSONList.getMap(i);
				if(evoualaServerNameMappingJSONMap.hasField(FIELD_ORIGINAL_SERVER_NAME) && evoualaServerNameMappingJSONMap.hasField(FIELD_NEW_SERVER_NAME)) {
					evoualaServerNameMapping.put(evoualaServerNameMappingJSONMap.getString(FIELD_ORIGINAL_SERVER_NAME), evoualaServerNameMappingJSONMap.getString(FIELD_NEW_SERVER_NAME));	
				}
			}
			appConfig.setEvoualaServerNameMapping(evoualaServerNameMapping);
		}else{
			// Absence is stored explicitly as null, which differs from an empty list, since an
			// empty list gives an empty map.
			appConfig.setEvoualaServerNameMapping(null);
		}
		
		return appConfig;
	}

	@Override
	public JSONMap convert(AppConfig unit) {
		JSONMap data = new SimpleJSONMap();

		if (unit.getStartupLockMessage() != null) {
			// Written in the MultiValue's own JSON map form, not as a plain string.
			data.put(FIELD_STARTUP_LOCK_MESSAGE+lockSuffix, unit.getStartupLockMessage().toJSONMap());
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (unit.getStartupLockStartDate() != null) {
			String startupLockStartDateStr = simpleDateFormat.format(unit.getStartupLockStartDate());
			data.put(FIELD_STARTUP_LOCK_START_DATE+lockSuffix, startupLockStartDateStr);
		}
		if (unit.getStartupLockEndDate() != null) {
			String startupLockEndDateStr = simpleDateFormat.format(unit.getStartupLockEndDate());
			data.put(FIELD_STARTUP_LOCK_END_DATE+lockSuffix, startupLockEndDateStr);
		}

		// False is the reading default, so the flag is written only when true; the video flag
		// below is written only when false, and the same holds for the allowed-servers flag.
		if (unit.isStartupLockEnabled()) {
			data.put(FIELD_STARTUP_LOCK_ENABLED+lockSuffix, unit.isStartupLockEnabled());	
		}
		
		if (unit.isStartupVideoActivated() != true) {
			data.put(FIELD_STARTUP_VIDEO_ACTIVATED, unit.isStartupVideoActivated());	
		}
		
		if (unit.getCatalogBundlesJSONUrl() != null) {
			data.put(FIELD_CATALOG_BUNDLES_JSON_URL, unit.getCatalogBundlesJSONUrl());
		}
		if (unit.getCatalogSectionsJSONUrl() != null) {
			data.put(FIELD_CATALOG_SECTIONS_JSON_URL, unit.getCatalogSectionsJSONUrl());
		}

		if (unit.isConnectOnlyToAllowedServers()) {
			data.put(FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS, unit.isConnectOnlyToAllowedServers());	
		}
		
		Map<String,String> allowedServersToConnectWithPrefixes = unit.getAllowedServersToConnectWithPrefixes();
		if(allowedServersToConnectWithPrefixes != null){
			JSONMap allowedServersToConnectWithPrefixesMap = new SimpleJSONMap();
			for(String key : allowedServersToConnectWithPrefixes.keySet()){
				// Copied entry by entry into a new JSON map rather than stored as the Java map.
				allowedServersToConnectWithPrefixesMap.put(key, allowedServersToConnectWithPrefixes.get(key));
			}
			data.put(FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES, allowedServersToConnectWithPrefixesMap);
		}
		
		if(unit.getAuthenticationServerNameWorkspaceMapping() != null){
			data.put(FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING, unit.getAuthenticationServerNameWorkspaceMapping());
		}

		if (unit.getLandingPage() != null) {
			data.put(FIELD_LANDING_PAGE, landingPageConverter.convert(unit.getLandingPage()));
		}

		Map<String, String> evoualaServerNameMapping = unit.getEvoualaServerNameMapping();
		if (evoualaServerNameMapping != null) {
			JSONList evoualaServerNameMappingJSONList = new SimpleJSONList();
			for (String key : evoualaServerNameMapping.keySet()) {
				// Each map entry becomes one pair object: a mapped to b becomes originalServerName
				// a, newServerName b. The list order follows the map's iteration order.
				JSONMap evoualaServerNameMappingJSONMap = new SimpleJSONMap(FIELD_ORIGINAL_SERVER_NAME, key, FIELD_NEW_SERVER_NAME,evoualaServerNameMapping.get(key));
				evoualaServerNameMappingJSONList.add(evoualaServerNameMappingJSONMap);
			}
			data.put(FIELD_EVOUALA_SERVER_NAME_MAPPING, evoualaServerNameMappingJSONList);
		}
		
		return data;
	}

}
