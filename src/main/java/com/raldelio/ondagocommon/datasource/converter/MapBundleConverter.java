/*
 * Translates between a map bundle's JSON description and a MapBundle model in both directions.
 * Reading fills the model key by key, supplies defaults for absent keys, and passes tabs and map
 * infos to the two nested converters held as fields. Writing emits only values that differ from
 * those read defaults, so omitted keys come back as the same defaults when read again. The tab
 * converter's installation path is shared state, reset from the FileManager before each tab
 * conversion in either direction. The content language from SettingsManager selects the icon URL
 * entry when the newer icon key is missing.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.datasource.converter.V2.V2MapBundleMapInfoConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.zaltavik.models.Version;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * {@link BaseConverter} for MapBundle management.
 */
@Deprecated
public class MapBundleConverter extends BaseConverter<MapBundle> {

	
	/**
	 * JSON key names used by both directions; reading and writing must use the same constant so
	 * exported JSON reads back into the same model field.
	 */
	public static final String FIELD_UNIQUE_IDENTIFIER = "uniqueIdentifier";
	public static final String FIELD_ID = "id";
	public static final String FIELD_PUBLISHER_ID = "publisherId";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TEXT_DESCRIPTION = "description";
	public static final String FIELD_HTML_DESCRIPTION = "htmlDescription";
	public static final String FIELD_BANNER_IMAGE_BASE64 = "bannerImage";
	public static final String FIELD_ICON_IMAGE_BASE64 = "iconImage";
	public static final String FIELD_ICON_IMAGE_URL = "iconImageUrl";
	public static final String FIELD_ICON_URL = "iconUrl";
	public static final String FIELD_OMB_URL = "OMBUrl";
	public static final String FIELD_PARTIAL_OMB_URL = "partialOMBUrl";
	public static final String FIELD_ITEMS_URL = "itemsUrl";
	public static final String FIELD_VERSION = "version";
	public static final String FIELD_DOWNLOADABLE = "downloadable";
	public static final String FIELD_FORMAT_VERSION = "formatVersion";
	/**
	 * Read as a single string and appended to the access codes, so on export it reappears inside
	 * the accessCodes list rather than under this key.
	 */
	public static final String FIELD_DEMO_CODE = "demoCode"; // = accessCodes
	public static final String FIELD_QUALIFIER = "qualifier";
	public static final String FIELD_CATEGORY_IDS = "categories";
	public static final String FIELD_KEYWORDS = "keywords";
	public static final String FIELD_EVENT_START_DATE = "eventStartDate";
	public static final String FIELD_EVENT_END_DATE = "eventEndDate";
	public static final String FIELD_ACCESS_CODES = "accessCodes";
	public static final String FIELD_DOWNLOAD_ACCESS_CODES = "downloadAccessCodes";
	public static final String FIELD_SHOW_IN_NEAR_YOU_SECTION = "showInNearYouSection";
	public static final String FIELD_MIN_OPEN_IOS_APP_VERSION = "minOpenIOSAppVersion";
	public static final String FIELD_MIN_OPEN_ANDROID_APP_VERSION = "minOpenAndroidAppVersion";
	public static final String FIELD_MIN_VISIBLE_IOS_APP_VERSION = "minVisibleIOSAppVersion";
	public static final String FIELD_MIN_VISIBLE_ANDROID_APP_VERSION = "minVisibleAndroidAppVersion";
	public static final String FIELD_MAP_INFOS = "mapInfos";
	public static final String FIELD_TABS = "tabs";
	/**
	 * The centerPoint value is an object whose latLong key holds a two-element list of latitude
	 * then longitude.
	 */
	public static final String FIELD_CENTER_POINT = "centerPoint";
	public static final String FIELD_CENTER_POINT_LAT_LONG = "latLong";
	public static final String FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS = "allowShareLocationForEvents";
	public static final String FIELD_HAS_ASSOCIATED_PRODUCT = "hasAssociatedProduct";
	public static final String FIELD_MAP_OBJECT_LIST_MODE = "mapObjectListMode";
	public static final String FIELD_USE_NEW_MAP_UI = "useNewMapUI";
	public static final String FIELD_SUPPORT_PARTIAL_UPDATE = "supportPartialUpdate";
	public static final String FIELD_MAJOR_UPDATES_VERSIONS = "majorUpdatesVersions";
	public static final String FIELD_EMERGENCY_ACTION_AVAILABLE = "emergencyActionAvailable";
	public static final String FIELD_TERRAIN_REPORT_ACTION_AVAILABLE = "terrainReportActionAvailable";
	/**
	 * The value may be either a plain string or a per-language map; the reader accepts both.
	 */
	public static final String FIELD_BACKGROUND_IMAGE_URL = "backgroundImageUrl";
	
	private final FileManager fileManager;
	private final SettingsManager settingsManager;
	/**
	 * Created once and reused; its installation path is set from the current bundle before every
	 * tab conversion in either direction, so each conversion uses that bundle's path.
	 */
	private final V101TabConverter tabConverter;
	private final V2MapBundleMapInfoConverter mapInfoConverter;

	/**
	 * FileManager supplies tab installation paths and SettingsManager the content language used
	 * for the icon URL fallback.
	 */
	public MapBundleConverter(FileManager fileManager, SettingsManager settingsManager) {
		super();
		this.fileManager = fileManager;
		this.settingsManager = settingsManager;
		tabConverter = new V101TabConverter(null);
		mapInfoConverter = new V2MapBundleMapInfoConverter();
	}

	/**
	 * Builds a MapBundle from JSON. Steps run in a set order: the demo code is appended only after
	 * access codes are set, and tab conversion runs after the bundle's earlier fields are filled.
	 * Absent keys get the default passed to each getter.
	 */
	@Override
	public MapBundle convert(JSONMap jsonMap) {
		MapBundle mapBundle = new MapBundle();
		// uniqueIdentifier takes precedence, and id is read only when it is missing or empty, e.g.
		// {"id":"b1"} gives the id b1.
		mapBundle.setId(jsonMap.getString(FIELD_UNIQUE_IDENTIFIER));
		if (mapBundle.getId() == null || Objects.equals(mapBundle.getId(), "")) {
			// fall back to the plain id field
			mapBundle.setId(jsonMap.getString(FIELD_ID));
		}
		// A missing publisher falls back to a fixed default string, unlike the other text fields,
		// which default to null.
		mapBundle.setPublisherId(getString(jsonMap, FIELD_PUBLISHER_ID, "ondago"));
		mapBundle.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
		mapBundle.setTextDescription(getStringMultiValue(jsonMap, FIELD_TEXT_DESCRIPTION, null));
		mapBundle.setHtmlDescription(getStringMultiValue(jsonMap, FIELD_HTML_DESCRIPTION, null));
		mapBundle.setOMBUrl(getString(jsonMap, FIELD_OMB_URL, null));
		mapBundle.setPartialOMBUrl(getString(jsonMap, FIELD_PARTIAL_OMB_URL, null));
		mapBundle.setItemsUrl(getString(jsonMap, FIELD_ITEMS_URL, null));
		// An absent version reads as 0, which convert(MapBundle) treats as unset and omits.
		float version = jsonMap.getNumber(FIELD_VERSION) != null ? jsonMap.getNumber(FIELD_VERSION).floatValue() : 0.0F;
		// Rounds to two decimals for non-negative values: 1.056 + 0.005 = 1.061, times 100 is
		// 106.1, the int cast truncates that to 106, and 106/100 gives 1.06; 2.994 becomes 2.99
		// the same way.
		mapBundle.setVersion((float) (int) ((version+0.005f)*100f)/100f); // ex 4.100000024 becomes 4.1 
		float formatVersion = jsonMap.getNumber(FIELD_FORMAT_VERSION) != null ? jsonMap.getNumber(FIELD_FORMAT_VERSION).floatValue() : 0.0F;
		mapBundle.setFormatVersion((float) (int) ((formatVersion+0.005f)*100f)/100f); // ex 4.100000024 becomes 4.1
		mapBundle.setIconImageBase64(getStringMultiValue(jsonMap, FIELD_ICON_IMAGE_BASE64, null));
		mapBundle.setBannerImageBase64(getStringMultiValue(jsonMap, FIELD_BANNER_IMAGE_BASE64, null));
		// The iconImageUrl key wins, and the older iconUrl map is consulted only when it yields
		// null.
		MultiValue<NetworkUrl> iconImageUrlMultiValue = getUrlMultiValue(jsonMap, FIELD_ICON_IMAGE_URL, null);
		if (iconImageUrlMultiValue == null) {
			// read iconUrl, create url for content language, and if not found create en url
			JSONMap iconUrlJSONMap = jsonMap.getMap(FIELD_ICON_URL);
			// Looks up the entry for the user's content language inside iconUrl, then falls back
			// to the "en" entry.
			iconImageUrlMultiValue = getUrlMultiValue(iconUrlJSONMap, settingsManager.getContentDisplayLanguage(), null);
			if (iconImageUrlMultiValue == null) {
				iconImageUrlMultiValue = getUrlMultiValue(iconUrlJSONMap, "en", null);
			}
		}
		// Applies to whichever source produced the value and edits each NetworkUrl in place, so
		// the model holds the ASCII strings.
		if (iconImageUrlMultiValue != null) {
			// convert each url to its ASCII form
			for (String lang : iconImageUrlMultiValue.keySet()) {
				NetworkUrl networkUrl = iconImageUrlMultiValue.get(lang);				
				networkUrl.setUrlString(StringUtils.toASCII(networkUrl.getUrlString()));
			}
		}
		mapBundle.setIconImageUrl(iconImageUrlMultiValue);
		
		mapBundle.setQualifier(getString(jsonMap, FIELD_QUALIFIER, null));
		// The center point is set only when both the centerPoint object and its latLong list
		// exist; element 0 is latitude and element 1 is longitude, matching the order that
		// convert(MapBundle) writes.
		JSONMap centerPointJSONMap = jsonMap.getMap(FIELD_CENTER_POINT);
		if (centerPointJSONMap != null) {
			JSONList centerPointJSONList = centerPointJSONMap.getList(FIELD_CENTER_POINT_LAT_LONG);
			if (centerPointJSONList != null) {
				mapBundle.setCenterPoint(new Location(centerPointJSONList.getNumber(0).doubleValue(), centerPointJSONList.getNumber(1).doubleValue()));
			}
		}
		// An absent list leaves the model's own access codes as they were rather than setting them
		// to null.
		JSONList accessCodes = jsonMap.getList(FIELD_ACCESS_CODES);
		if (accessCodes != null) {
			mapBundle.setAccessCodes(accessCodes.toStringList());
		}
		JSONList downloadAccessCodes = jsonMap.getList(FIELD_DOWNLOAD_ACCESS_CODES);
		if (downloadAccessCodes != null) {
			mapBundle.setDownloadAccessCodes(downloadAccessCodes.toStringList());
		}
		// Appended after the access codes are set so that it is not overwritten; it joins the list
		// as one more access code.
		String demoCode = getString(jsonMap, FIELD_DEMO_CODE, null);
		if (demoCode != null) {
			mapBundle.getAccessCodes().add(demoCode);
		}
		// The path is fetched from FileManager with the partly built bundle and pushed into the
		// shared tab converter before the tabs are converted.
		JSONList tabList = jsonMap.getList(FIELD_TABS);
		if (tabList != null) {
			final String mapBundleInstallationPath = fileManager.getMapBundleInstallationPath(mapBundle);
			tabConverter.setMapBundleInstallationPath(mapBundleInstallationPath);
			mapBundle.setTabs(tabConverter.convert(tabList));
		}
		mapBundle.setEventStartDate(getDate(jsonMap, FIELD_EVENT_START_DATE, null));
		mapBundle.setEventEndDate(getDate(jsonMap, FIELD_EVENT_END_DATE, null));
		// These defaults (true for near-you and downloadable, false for the other flags) are
		// exactly the values convert(MapBundle) leaves out on export.
		mapBundle.setShowInNearYouSection(getBoolean(jsonMap, FIELD_SHOW_IN_NEAR_YOU_SECTION, true));
		// A Version is set for each of the four minimum versions even when the key is absent, in
		// which case it is built from null; what that Version then holds depends on its own
		// constructor.
		String minOpenIOSVersionText = getString(jsonMap, FIELD_MIN_OPEN_IOS_APP_VERSION, null);	
		mapBundle.setMinOpenIOSAppVersion(new Version(minOpenIOSVersionText));
		String minOpenAndroidVersionText = getString(jsonMap, FIELD_MIN_OPEN_ANDROID_APP_VERSION, null);
		mapBundle.setMinOpenAndroidAppVersion(new Version(minOpenAndroidVersionText));
		String minVisibleIOSVersionText = getString(jsonMap, FIELD_MIN_VISIBLE_IOS_APP_VERSION, null);
		mapBundle.setMinVisibleIOSAppVersion(new Version(minVisibleIOSVersionText));
		String minVisibleAndroidVersionText = getString(jsonMap, FIELD_MIN_VISIBLE_ANDROID_APP_VERSION, null);
		mapBundle.setMinVisibleAndroidAppVersion(new Version(minVisibleAndroidVersionText));
		mapBundle.setKeywords(getString(jsonMap, FIELD_KEYWORDS, null));
		mapBundle.setAllowShareLocationForEvents(getBoolean(jsonMap, FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS, false));
		mapBundle.setDownloadable(getBoolean(jsonMap, FIELD_DOWNLOADABLE, true)); // Generally yes, otherwise there are a specific few
		mapBundle.setHasAssociatedProduct(getBoolean(jsonMap, FIELD_HAS_ASSOCIATED_PRODUCT, false)); // Generally no, but there are some
		// Categories are replaced only when the key is present; otherwise the model keeps its
		// initial value.
		if (getList(jsonMap, FIELD_CATEGORY_IDS, null) != null) {
			mapBundle.setCategoryIds(getStringList(jsonMap, FIELD_CATEGORY_IDS, null));
		}
		// Map infos go through the V2 map-info converter whatever the bundle's format version is.
		JSONList mapInfoJSONList = getList(jsonMap, FIELD_MAP_INFOS, null);
		if (mapInfoJSONList != null) {
			mapBundle.setMapInfos(mapInfoConverter.convert(mapInfoJSONList));
		}
		// An absent mode becomes DEFAULT, and a present string is mapped by
		// MapObjectListMode.fromString.
		String mapObjectListModeValue = getString(jsonMap, FIELD_MAP_OBJECT_LIST_MODE, null);
		if (mapObjectListModeValue != null) {
			mapBundle.setMapObjectListMode(MapBundle.MapObjectListMode.fromString(mapObjectListModeValue));
		} else {
			// default value
			mapBundle.setMapObjectListMode(MapBundle.MapObjectListMode.DEFAULT);
		}
		mapBundle.setUseNewMapUI(getBoolean(jsonMap, FIELD_USE_NEW_MAP_UI, false));
		mapBundle.setSupportPartialUpdate(getBoolean(jsonMap, FIELD_SUPPORT_PARTIAL_UPDATE, false));
		mapBundle.setEmergencyActionAvailable(getBoolean(jsonMap, FIELD_EMERGENCY_ACTION_AVAILABLE, false));
		mapBundle.setTerrainReportActionAvailable(getBoolean(jsonMap, FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, false));
		// Each entry is read as a number and truncated by intValue, e.g. [3, 5.0] becomes [3, 5].
		JSONList majorUpdatesVersionsJSONList = getList(jsonMap, FIELD_MAJOR_UPDATES_VERSIONS, null);
		if (majorUpdatesVersionsJSONList != null) {
			List<Integer> updatesVersionsList = new ArrayList<Integer>();
			for (int i = 0 ; i < majorUpdatesVersionsJSONList.size() ; i++) {
				updatesVersionsList.add(majorUpdatesVersionsJSONList.getNumber(i).intValue());
			}
			mapBundle.setMajorUpdateVersions(updatesVersionsList);
		}
		
		
		// ========================================================================================
		// imageUrl does not follow the same structure as other multilingual fields, different convertion
		Object bg = jsonMap.get(FIELD_BACKGROUND_IMAGE_URL);
		// For a map, only its default value is kept, so the model stores a single URL string
		// either way; values of any other type are ignored.
		if (bg != null) {
			if (bg instanceof String) {
				mapBundle.setBackgroundImageUrl((String) bg);
			} else if (bg instanceof JSONMap) {
				MultiValue<String> bgMultivalue = new MultiValue<String>((JSONMap) bg);
				mapBundle.setBackgroundImageUrl(bgMultivalue.getDefaultValue());
			}
		}
		// ========================================================================================
		
		
		return mapBundle;
	}

	/**
	 * Builds JSON from a MapBundle and always writes the unique identifier. Every other key is
	 * written only when set: null objects, zero versions, empty access code and tab lists, and
	 * flags equal to their read defaults are left out, and the reader restores them from those
	 * defaults.
	 */
	@Override
	public JSONMap convert(MapBundle obj) {
		JSONMap jsonMap = new SimpleJSONMap();
		
		// Mandatory fields
		jsonMap.put(FIELD_UNIQUE_IDENTIFIER, obj.getId());
		
		// Optional fields
		if (obj.getName() != null) {
			jsonMap.put(FIELD_NAME, obj.getName().toJSONMap());
		}
		if (obj.getPublisherId() != null) {
			jsonMap.put(FIELD_PUBLISHER_ID, obj.getPublisherId());
		}
		if (obj.getTextDescription() != null) {
			jsonMap.put(FIELD_TEXT_DESCRIPTION, obj.getTextDescription().toJSONMap());
		}
		if (obj.getHtmlDescription() != null) {
			jsonMap.put(FIELD_HTML_DESCRIPTION, obj.getHtmlDescription().toJSONMap());
		}
		if (obj.getOMBUrl() != null) {
			jsonMap.put(FIELD_OMB_URL, obj.getOMBUrl());
		}
		if (obj.getPartialOMBUrl() != null) {
			jsonMap.put(FIELD_PARTIAL_OMB_URL, obj.getPartialOMBUrl());
		}
		if (obj.getItemsUrl() != null) {
			jsonMap.put(FIELD_ITEMS_URL, obj.getItemsUrl());
		}
		if (obj.getBannerImageBase64() != null) {
			jsonMap.put(FIELD_BANNER_IMAGE_BASE64, obj.getBannerImageBase64().toJSONMap());
		}
		if (obj.getIconImageBase64() != null) {
			jsonMap.put(FIELD_ICON_IMAGE_BASE64, obj.getIconImageBase64().toJSONMap());
		}
		if (obj.getIconImageUrl() != null) {
			jsonMap.put(FIELD_ICON_IMAGE_URL, obj.getIconImageUrl().toJSONMap());
		}
		// A version of exactly 0 is omitted, and the reader turns it back into 0.
		if (obj.getVersion() != 0.0F) {
			jsonMap.put(FIELD_VERSION, obj.getVersion());
		}
		
		if (obj.getFormatVersion() != 0.0F) {
			jsonMap.put(FIELD_FORMAT_VERSION, obj.getFormatVersion());
		}
		
		if (obj.getCenterPoint() != null) {
			// Written as {latLong:[latitude, longitude]}, the shape the reader expects.
			JSONMap centerPointJSONMap = new SimpleJSONMap(FIELD_CENTER_POINT_LAT_LONG,
					new SimpleJSONList(obj.getCenterPoint().latitude, obj.getCenterPoint().longitude));
			jsonMap.put(FIELD_CENTER_POINT, centerPointJSONMap);
		}
		// Demo codes were merged into this list on read, so they are exported here as ordinary
		// access codes.
		if (obj.getAccessCodes() != null && obj.getAccessCodes().size() > 0) {
			jsonMap.put(FIELD_ACCESS_CODES, new SimpleJSONList().addAll(obj.getAccessCodes()));
		}
		if (obj.getTabs() != null && obj.getTabs().size() > 0) {
			// Same path setup as on read; the shared tab converter is pointed at this bundle
			// before it converts the tabs.
			final String mapBundleInstallationPath = fileManager.getMapBundleInstallationPath(obj);
			tabConverter.setMapBundleInstallationPath(mapBundleInstallationPath);
			jsonMap.put(FIELD_TABS, tabConverter.convert(obj.getTabs()));
		}
		if (obj.getEventStartDate() != null) {
			// Dates are turned into text through the shared DateFormatter instance.
			jsonMap.put(FIELD_EVENT_START_DATE, DateFormatter.getInstance().format(obj.getEventStartDate()));
		}
		if (obj.getEventEndDate() != null) {
			jsonMap.put(FIELD_EVENT_END_DATE, DateFormatter.getInstance().format(obj.getEventEndDate()));
		}	
		// Written only when false, since the reader defaults this flag to true.
		if (obj.isShowInNearYouSection() != true) { // Generally yes, otherwise there are a specific few
			jsonMap.put(FIELD_SHOW_IN_NEAR_YOU_SECTION, obj.isShowInNearYouSection());
		}
		if (obj.getMinOpenIOSAppVersion() != null) {
			jsonMap.put(FIELD_MIN_OPEN_IOS_APP_VERSION, obj.getMinOpenIOSAppVersion().toString());	
		}
		if (obj.getMinOpenAndroidAppVersion() != null) {
			jsonMap.put(FIELD_MIN_OPEN_ANDROID_APP_VERSION, obj.getMinOpenAndroidAppVersion().toString()); 
		}
		if (obj.getMinVisibleIOSAppVersion() != null) {
			jsonMap.put(FIELD_MIN_VISIBLE_IOS_APP_VERSION, obj.getMinVisibleIOSAppVersion().toString()); 
		}
		if (obj.getMinVisibleAndroidAppVersion() != null) {
			jsonMap.put(FIELD_MIN_VISIBLE_ANDROID_APP_VERSION, obj.getMinVisibleAndroidAppVersion().toString()); 
		}
		if (obj.getKeywords() != null) {
			jsonMap.put(FIELD_KEYWORDS, obj.getKeywords());
		}
		// Written only when true; an absent key reads back as false.
		if (obj.isAllowShareLocationForEvents() == true) { // Generally no, but there are some
			jsonMap.put(FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS, obj.isAllowShareLocationForEvents());
		}
		if (obj.isDownloadable() != true) { // Generally yes, otherwise there are a specific few
			jsonMap.put(FIELD_DOWNLOADABLE, obj.isDownloadable());	
		}
		if (obj.isHasAssociatedProduct() == true) { // Generally no, but there are some
			jsonMap.put(FIELD_HAS_ASSOCIATED_PRODUCT, obj.isHasAssociatedProduct());	
		}
		// Written with toString, and the reader parses it back with fromString.
		if (obj.getMapObjectListMode() != null) {
			jsonMap.put(FIELD_MAP_OBJECT_LIST_MODE, obj.getMapObjectListMode().toString());
		}
		if (obj.isUseNewMapUI() == true) {
			jsonMap.put(FIELD_USE_NEW_MAP_UI, obj.isUseNewMapUI());
		}
		if (obj.isSupportPartialUpdate() == true) {
			jsonMap.put(FIELD_SUPPORT_PARTIAL_UPDATE, obj.isSupportPartialUpdate());
		}
		// An empty list is still written as [], unlike access codes and tabs, which are skipped
		// when empty.
		if (obj.getMajorUpdateVersions() != null) {
			JSONList versions = new SimpleJSONList();
			for(Integer version : obj.getMajorUpdateVersions()) {
				versions.add(version);
			}
			jsonMap.put(FIELD_MAJOR_UPDATES_VERSIONS, versions);
		}
		if (obj.isEmergencyActionAvailable() == true) {
			jsonMap.put(FIELD_EMERGENCY_ACTION_AVAILABLE, obj.isEmergencyActionAvailable());
		}
		if (obj.isTerrainReportActionAvailable() == true) {
			jsonMap.put(FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, obj.isTerrainReportActionAvailable());
		}
		// Written as a plain string, which the reader accepts directly.
		if (obj.getBackgroundImageUrl() != null) {
			jsonMap.put(FIELD_BACKGROUND_IMAGE_URL, obj.getBackgroundImageUrl());
		}
		return jsonMap;
	}
	
}
