/*
 * Turns a bundle description held in a JSON map into a MapBundle and back. Reading pulls each
 * field with a fallback value, hands tabs to a TabConverter and map entries to a
 * MapBundleMapInfoConverter, and rounds version numbers to two decimals. Writing uses the same
 * keys but leaves out values equal to the reader's fallback, such as false flags, flags whose
 * fallback is true, and zero versions, so reading the written map restores those values. The tab
 * converter keeps an installation path between calls, so each direction sets that path from the
 * FileManager just before converting tabs.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.Version
import com.zaltavik.models.gps.Location
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.MapBundle
import com.zaltavik.shared.system.FileManager

import java.util.ArrayList

class MapBundleConverter(private val fileManager: FileManager) : BaseConverter<MapBundle>() {
    /**
     * Built once with a null path. The path is replaced before each tab conversion in either
     * direction, and the last path set stays on this instance.
     */
    private val tabConverter: TabConverter
    private val mapInfoConverter: MapBundleMapInfoConverter

    init {
        tabConverter = TabConverter(null)
        mapInfoConverter = MapBundleMapInfoConverter()
    }

    /**
     * Builds a new MapBundle on each call and fills it from top to bottom. Absent optional fields
     * get a fallback value instead of failing.
     */
    override fun convert(jsonBundle: JSONMap): MapBundle {
        val mapBundle = MapBundle()

        mapBundle.id = jsonBundle.getString(FIELD_ID)
        // A missing publisher falls back to a fixed default id, so writing this bundle back emits
        // publisherId even when the source map had none.
        mapBundle.publisherId = getString(jsonBundle, FIELD_PUBLISHER_ID, "ondago")
        mapBundle.name = getStringMultiValue(jsonBundle, FIELD_NAME, null)
        mapBundle.textDescription = getStringMultiValue(jsonBundle, FIELD_TEXT_DESCRIPTION, null)
        mapBundle.htmlDescription = getStringMultiValue(jsonBundle, FIELD_HTML_DESCRIPTION, null)
        mapBundle.ombUrl = getString(jsonBundle, FIELD_OMB_URL, null)
        mapBundle.partialOMBUrl = getString(jsonBundle, FIELD_PARTIAL_OMB_URL, null)
        mapBundle.itemsUrl = getString(jsonBundle, FIELD_ITEMS_URL, null)

        // A missing number reads as 0f, which the writer treats as unset and leaves out.
        val version = if (jsonBundle.getNumber(FIELD_VERSION) != null) jsonBundle.getNumber(FIELD_VERSION)!!.toFloat() else 0f
        // Rounds to two decimals by adding half a hundredth and then truncating. For example,
        // 1.236 becomes 1.241, times 100 gives 124.1, toInt gives 124, and dividing by 100 gives
        // 1.24, while 1.234 ends at 1.23. The result is the nearest float to that decimal, not an
        // exact value.
        mapBundle.version = ((100f * (version + 0.005f)).toInt() / 100f)

        val formatVersion = if (jsonBundle.getNumber(FIELD_FORMAT_VERSION) != null) jsonBundle.getNumber(FIELD_FORMAT_VERSION)!!.toFloat() else 0f
        // Uses the same two-decimal rounding as the bundle version.
        mapBundle.formatVersion = ((100f * (formatVersion + 0.005f)).toInt() / 100f)

        mapBundle.iconImageBase64 = getStringMultiValue(jsonBundle, FIELD_ICON_IMAGE_BASE64, null)
        mapBundle.bannerImageBase64 = getStringMultiValue(jsonBundle, FIELD_BANNER_IMAGE_BASE64, null)
        mapBundle.iconImageUrl = getUrlMultiValue(jsonBundle, FIELD_ICON_IMAGE_URL, null)
        mapBundle.qualifier = getString(jsonBundle, FIELD_QUALIFIER, null)

        // The center point is set only when the map, its latLong list and both numbers exist.
        // Index 0 is latitude and index 1 is longitude, the same order the writer uses; otherwise
        // centerPoint keeps its default.
        val centerPointMap = jsonBundle.getMap(FIELD_CENTER_POINT)
        if (centerPointMap != null) {
            val latLongList = centerPointMap.getList(FIELD_CENTER_POINT_LAT_LONG)
            if (latLongList != null) {
                val latitude = latLongList.getNumber(0)
                val longitude = latLongList.getNumber(1)
                if (latitude != null && longitude != null) {
                    mapBundle.centerPoint = Location(latitude.toDouble(), longitude.toDouble())
                }
            }
        }

        val accessCodesList = jsonBundle.getList(FIELD_ACCESS_CODES)
        if (accessCodesList != null) {
            mapBundle.accessCodes = accessCodesList.toStringList()
        }

        val downloadAccessCodesList = jsonBundle.getList(FIELD_DOWNLOAD_ACCESS_CODES)
        if (downloadAccessCodesList != null) {
            mapBundle.downloadAccessCodes = downloadAccessCodesList.toStringList()
        }

        // The demo code is appended to accessCodes through a null-safe call, so it is kept only
        // when the accessCodes list was present. On writing, it comes out inside accessCodes, not
        // as its own field.
        val demoCode = getString(jsonBundle, FIELD_DEMO_CODE, null)
        if (demoCode != null) {
            mapBundle.accessCodes?.add(demoCode)
        }

        val tabsList = jsonBundle.getList(FIELD_TABS)
        if (tabsList != null) {
            // TabConverter needs a way to know where this bundle will be installed (fileManager.getMapBundleInstallationPath)
            val bundlePath = fileManager.getMapBundleInstallationPath(mapBundle)
            // The path is computed from the bundle as filled so far, so only fields assigned above
            // this point are set when the lookup runs. The path must be on the shared tab
            // converter before convert runs.
            tabConverter.setMapBundleInstallationPath(bundlePath)

            mapBundle.tabs = tabConverter.convert(tabsList)
        }

        // Defaults to true when absent, so the writer emits this key only when it is false.
        mapBundle.isShowInNearYouSection = getBoolean(jsonBundle, FIELD_SHOW_IN_NEAR_YOU_SECTION, true)

        val minVersionIos = getString(jsonBundle, FIELD_MIN_OPEN_IOS_APP_VERSION, null)
        mapBundle.minOpenIOSAppVersion = if (minVersionIos != null) Version(minVersionIos) else null
        val minVersionAndroid = getString(jsonBundle, FIELD_MIN_OPEN_ANDROID_APP_VERSION, null)
        mapBundle.minOpenAndroidAppVersion = if (minVersionAndroid != null) Version(minVersionAndroid) else null

        val minVisibleIos = getString(jsonBundle, FIELD_MIN_VISIBLE_IOS_APP_VERSION, null)
        mapBundle.minVisibleIOSAppVersion = if (minVisibleIos != null) Version(minVisibleIos) else null
        val minVisibleAndroid = getString(jsonBundle, FIELD_MIN_VISIBLE_ANDROID_APP_VERSION, null)
        mapBundle.minVisibleAndroidAppVersion = if (minVisibleAndroid != null) Version(minVisibleAndroid) else null

        mapBundle.keywords = getString(jsonBundle, FIELD_KEYWORDS, null)
        // Each flag keeps its own fallback: downloadable defaults to true and the other two to
        // false, matching which values the writer leaves out.
        mapBundle.isAllowShareLocationForEvents = getBoolean(jsonBundle, FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS, false)
        mapBundle.isDownloadable = getBoolean(jsonBundle, FIELD_DOWNLOADABLE, true)
        mapBundle.isHasAssociatedProduct = getBoolean(jsonBundle, FIELD_HAS_ASSOCIATED_PRODUCT, false)

        // Checks the raw list first, so categoryIds keeps its default when the key is missing
        // instead of taking what getStringList returns for its null fallback.
        if (getList(jsonBundle, FIELD_CATEGORY_IDS, null) != null) {
            mapBundle.categoryIds = getStringList(jsonBundle, FIELD_CATEGORY_IDS, null)
        }

        val mapInfosList = getList(jsonBundle, FIELD_MAP_INFOS, null)
        if (mapInfosList != null) {
            // The list is handed to the shared MapBundleMapInfoConverter; a missing key leaves
            // mapInfos untouched.
            mapBundle.mapInfos = mapInfoConverter.convert(mapInfosList)
        }

        val objectListMode = getString(jsonBundle, FIELD_MAP_OBJECT_LIST_MODE, null)
        if (objectListMode != null) {
            // The stored text is uppercased before the enum lookup, so "default" and "DEFAULT"
            // both reach DEFAULT. A name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            mapBundle.mapObjectListMode = MapBundle.MapObjectListMode.valueOf(objectListMode.uppercase())
        } else {
            mapBundle.mapObjectListMode = MapBundle.MapObjectListMode.DEFAULT
        }

        mapBundle.isUseNewMapUI = getBoolean(jsonBundle, FIELD_USE_NEW_MAP_UI, false)
        mapBundle.isSupportPartialUpdate = getBoolean(jsonBundle, FIELD_SUPPORT_PARTIAL_UPDATE, false)
        mapBundle.isEmergencyActionAvailable = getBoolean(jsonBundle, FIELD_EMERGENCY_ACTION_AVAILABLE, false)
        mapBundle.isTerrainReportActionAvailable = getBoolean(jsonBundle, FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, false)

        val majorUpdatesVersionsList = getList(jsonBundle, FIELD_MAJOR_UPDATES_VERSIONS, null)
        if (majorUpdatesVersionsList != null) {
            // Entries for which getNumber gives null are skipped and the rest are truncated to
            // Int, so [3, null, 5.7] becomes [3, 5].
            val intList = ArrayList<Int>()
            var i = 0
            val size = majorUpdatesVersionsList.size()
            while (i < size) {
                val majorVersion = majorUpdatesVersionsList.getNumber(i)
                if (majorVersion != null) {
                    intList.add(majorVersion.toInt())
                }
                i++
            }
            mapBundle.majorUpdateVersions = intList
        }

        return mapBundle
    }

    /**
     * Only the id is written every time. Each other key appears only when it is non-null or
     * differs from the reader's fallback.
     */
    override fun convert(mapBundle: MapBundle): JSONMap {
        val jsonMap = SimpleJSONMap()

        jsonMap.put(FIELD_ID, mapBundle.id)

        if (mapBundle.name != null) {
            // Multi-value text fields are written as nested maps through toJSONMap.
            jsonMap.put(FIELD_NAME, mapBundle.name?.toJSONMap())
        }
        if (mapBundle.publisherId != null) {
            jsonMap.put(FIELD_PUBLISHER_ID, mapBundle.publisherId)
        }

        if (mapBundle.textDescription != null) {
            jsonMap.put(FIELD_TEXT_DESCRIPTION, mapBundle.textDescription?.toJSONMap())
        }
        if (mapBundle.htmlDescription != null) {
            jsonMap.put(FIELD_HTML_DESCRIPTION, mapBundle.htmlDescription?.toJSONMap())
        }

        if (mapBundle.ombUrl != null) {
            jsonMap.put(FIELD_OMB_URL, mapBundle.ombUrl)
        }
        if (mapBundle.partialOMBUrl != null) {
            jsonMap.put(FIELD_PARTIAL_OMB_URL, mapBundle.partialOMBUrl)
        }
        if (mapBundle.itemsUrl != null) {
            jsonMap.put(FIELD_ITEMS_URL, mapBundle.itemsUrl)
        }

        val bannerImageBase64 = mapBundle.bannerImageBase64
        if (bannerImageBase64 != null) {
            jsonMap.put(FIELD_BANNER_IMAGE_BASE64, bannerImageBase64.toJSONMap())
        }

        val iconImageBase64 = mapBundle.iconImageBase64
        if (iconImageBase64 != null) {
            jsonMap.put(FIELD_ICON_IMAGE_BASE64, iconImageBase64.toJSONMap())
        }

        if (mapBundle.iconImageUrl != null) {
            jsonMap.put(FIELD_ICON_IMAGE_URL, mapBundle.iconImageUrl?.toJSONMap())
        }

        // Zero is the reader's fallback for a missing version, so a zero version is left out.
        if (mapBundle.version != 0f) {
            jsonMap.put(FIELD_VERSION, mapBundle.version)
        }
        if (mapBundle.formatVersion != 0f) {
            jsonMap.put(FIELD_FORMAT_VERSION, mapBundle.formatVersion)
        }

        if (mapBundle.centerPoint != null) {
            // Written as {latLong: [latitude, longitude]}, the shape the reader looks for.
            jsonMap.put(FIELD_CENTER_POINT, SimpleJSONMap(
                    FIELD_CENTER_POINT_LAT_LONG, SimpleJSONList(
                    mapBundle.centerPoint?.latitude,
                    mapBundle.centerPoint?.longitude
            )
            ))
        }

        // An empty access code list is dropped just like a null one, so reading the result back
        // leaves accessCodes at its default instead of an empty list.
        if (!mapBundle.accessCodes.isNullOrEmpty()) {
            val codesArray = SimpleJSONList()
            codesArray.addAll(mapBundle.accessCodes!!)
            jsonMap.put(FIELD_ACCESS_CODES, codesArray)
        }

        if (!mapBundle.tabs.isNullOrEmpty()) {
            // Same order as in reading: the installation path goes onto the shared tab converter
            // before the tabs are converted.
            val bundlePath = fileManager.getMapBundleInstallationPath(mapBundle)
            tabConverter.setMapBundleInstallationPath(bundlePath)
            mapBundle.tabs?.let { jsonMap.put(FIELD_TABS, tabConverter.convert(it)) }
        }

        // Only false is written, because a missing key reads as true.
        if (!mapBundle.isShowInNearYouSection) {
            jsonMap.put(FIELD_SHOW_IN_NEAR_YOU_SECTION, mapBundle.isShowInNearYouSection)
        }

        if (mapBundle.minOpenIOSAppVersion != null) {
            jsonMap.put(FIELD_MIN_OPEN_IOS_APP_VERSION, mapBundle.minOpenIOSAppVersion.toString())
        }
        if (mapBundle.minOpenAndroidAppVersion != null) {
            jsonMap.put(FIELD_MIN_OPEN_ANDROID_APP_VERSION, mapBundle.minOpenAndroidAppVersion.toString())
        }

        if (mapBundle.minVisibleIOSAppVersion != null) {
            jsonMap.put(FIELD_MIN_VISIBLE_IOS_APP_VERSION, mapBundle.minVisibleIOSAppVersion.toString())
        }
        if (mapBundle.minVisibleAndroidAppVersion != null) {
            jsonMap.put(FIELD_MIN_VISIBLE_ANDROID_APP_VERSION, mapBundle.minVisibleAndroidAppVersion.toString())
        }

        if (mapBundle.keywords != null) {
            jsonMap.put(FIELD_KEYWORDS, mapBundle.keywords)
        }
        // Flags whose fallback is false are written only when true.
        if (mapBundle.isAllowShareLocationForEvents) {
            jsonMap.put(FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS, mapBundle.isAllowShareLocationForEvents)
        }

        // Like showInNearYouSection, only false is written, because reading defaults this flag to
        // true.
        if (!mapBundle.isDownloadable) {
            jsonMap.put(FIELD_DOWNLOADABLE, mapBundle.isDownloadable)
        }
        if (mapBundle.isHasAssociatedProduct) {
            jsonMap.put(FIELD_HAS_ASSOCIATED_PRODUCT, mapBundle.isHasAssociatedProduct)
        }

        if (mapBundle.mapObjectListMode != null) {
            // Written as the enum's toString; the reader uppercases it before valueOf.
            jsonMap.put(FIELD_MAP_OBJECT_LIST_MODE, mapBundle.mapObjectListMode.toString())
        }

        if (mapBundle.isUseNewMapUI) {
            jsonMap.put(FIELD_USE_NEW_MAP_UI, mapBundle.isUseNewMapUI)
        }

        if (mapBundle.isSupportPartialUpdate) {
            jsonMap.put(FIELD_SUPPORT_PARTIAL_UPDATE, mapBundle.isSupportPartialUpdate)
        }

        // Unlike access codes, an empty version list is still written, as an empty array.
        if (mapBundle.majorUpdateVersions != null) {
            val versionsArray = SimpleJSONList()
            mapBundle.majorUpdateVersions?.let { versions ->
                versions.forEach { versionsArray.add(it) }
            }
            jsonMap.put(FIELD_MAJOR_UPDATES_VERSIONS, versionsArray)
        }

        if (mapBundle.isEmergencyActionAvailable) {
            jsonMap.put(FIELD_EMERGENCY_ACTION_AVAILABLE, mapBundle.isEmergencyActionAvailable)
        }
        if (mapBundle.isTerrainReportActionAvailable) {
            jsonMap.put(FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, mapBundle.isTerrainReportActionAvailable)
        }

        return jsonMap
    }

    companion object {
        const val FIELD_ID = "uniqueIdentifier"
        const val FIELD_PUBLISHER_ID = "publisherId"

        const val FIELD_NAME = "name"
        const val FIELD_TEXT_DESCRIPTION = "description"
        const val FIELD_HTML_DESCRIPTION = "htmlDescription"

        const val FIELD_OMB_URL = "OMBUrl"
        const val FIELD_PARTIAL_OMB_URL = "partialOMBUrl"
        const val FIELD_ITEMS_URL = "itemsUrl"

        const val FIELD_VERSION = "version"
        const val FIELD_FORMAT_VERSION = "formatVersion"

        const val FIELD_QUALIFIER = "qualifier"

        const val FIELD_BANNER_IMAGE_BASE64 = "bannerImage"
        const val FIELD_ICON_IMAGE_BASE64 = "iconImage"
        const val FIELD_ICON_IMAGE_URL = "iconImageUrl"

        const val FIELD_CENTER_POINT = "centerPoint"
        const val FIELD_CENTER_POINT_LAT_LONG = "latLong"

        const val FIELD_ACCESS_CODES = "accessCodes"
        const val FIELD_DOWNLOAD_ACCESS_CODES = "downloadAccessCodes"
        const val FIELD_DEMO_CODE = "demoCode"

        const val FIELD_TABS = "tabs"

        const val FIELD_SHOW_IN_NEAR_YOU_SECTION = "showInNearYouSection"

        const val FIELD_MIN_OPEN_IOS_APP_VERSION = "minOpenIOSAppVersion"
        const val FIELD_MIN_OPEN_ANDROID_APP_VERSION = "minOpenAndroidAppVersion"

        const val FIELD_MIN_VISIBLE_IOS_APP_VERSION = "minVisibleIOSAppVersion"
        const val FIELD_MIN_VISIBLE_ANDROID_APP_VERSION = "minVisibleAndroidAppVersion"

        const val FIELD_KEYWORDS = "keywords"
        const val FIELD_ALLOW_SHARE_LOCATION_FOR_EVENTS = "allowShareLocationForEvents"
        const val FIELD_DOWNLOADABLE = "downloadable"
        const val FIELD_HAS_ASSOCIATED_PRODUCT = "hasAssociatedProduct"
        const val FIELD_CATEGORY_IDS = "categories"

        const val FIELD_MAP_INFOS = "mapInfos"

        const val FIELD_EMERGENCY_ACTION_AVAILABLE = "emergencyActionAvailable"
        const val FIELD_TERRAIN_REPORT_ACTION_AVAILABLE = "terrainReportActionAvailable"

        const val FIELD_MAP_OBJECT_LIST_MODE = "mapObjectListMode"
        const val FIELD_USE_NEW_MAP_UI = "useNewMapUI"
        const val FIELD_SUPPORT_PARTIAL_UPDATE = "supportPartialUpdate"

        const val FIELD_MAJOR_UPDATES_VERSIONS = "majorUpdatesVersions"
    }
}
