/*
 * Converts an ExternalAppConfig to and from a JSONMap, reading with the BaseConverter getters and
 * writing into a SimpleJSONMap under the same FIELD_ keys. The four startup-lock keys carry the
 * constructor's lockSuffix in both directions, so one instance reads and writes one suffixed set
 * of lock settings. The landingPage subtree is handed to a LandingPageConverter, while the server
 * prefixes and the OS version lists are copied between nested maps directly.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.config.ExternalAppConfig
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

/**
 * lockSuffix is appended to the startup-lock keys only. With suffix "_beta", the enabled flag is
 * read from and written to "startupLockEnabled_beta", while startupVideoActivated keeps its plain
 * key.
 */
class ExternalAppConfigConverter(private val lockSuffix: String) : BaseConverter<ExternalAppConfig>() {

    private val landingPageConverter = LandingPageConverter()

    override fun convert(jsonObject: JSONMap): ExternalAppConfig {
        val externalAppConfig = ExternalAppConfig()

        externalAppConfig.startupLockMessage = getStringMultiValue(jsonObject, FIELD_STARTUP_LOCK_MESSAGE + lockSuffix)
        externalAppConfig.startupLockStartDate=getDate(jsonObject, FIELD_STARTUP_LOCK_START_DATE + lockSuffix)
        externalAppConfig.startupLockEndDate=getDate(jsonObject, FIELD_STARTUP_LOCK_END_DATE + lockSuffix)
        // A missing lock-enabled key reads as false and a missing video key reads as true, so an
        // empty JSON map gives no lock but an active startup video.
        externalAppConfig.startupLockEnabled = getBoolean(jsonObject, FIELD_STARTUP_LOCK_ENABLED + lockSuffix, false)
        externalAppConfig.startupVideoActivated = getBoolean(jsonObject, FIELD_STARTUP_VIDEO_ACTIVATED, true)

        externalAppConfig.catalogBundlesJSONUrl = getString(jsonObject, FIELD_CATALOG_BUNDLES_JSON_URL)
        externalAppConfig.catalogSectionsJSONUrl = getString(jsonObject, FIELD_CATALOG_SECTIONS_JSON_URL)

        externalAppConfig.connectOnlyToAllowedServers = getBoolean(jsonObject, FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS, false)
        // The prefix map is rebuilt into a LinkedHashMap, so entries keep the order that keySet()
        // yields. A key for which getString returns null is skipped, and when the whole map is
        // missing the field keeps whatever ExternalAppConfig() set.
        val servers = jsonObject.getMap(FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES)
        if (servers != null) {
            val map = LinkedHashMap<String, String>()
            for (value in servers.keySet()) {
                servers.getString(value)?.let { serverUrl ->
                    map.put(value, serverUrl)
                }
            }

            externalAppConfig.allowedServersToConnectWithPrefixes = map
        }

        val authenticationServerNameWorkspaceMapping = jsonObject.getMap(FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING)

        // Unlike the prefix map, this nested map is stored exactly as read, and a missing key
        // overwrites the field with null.
        externalAppConfig.authenticationServerNameWorkspaceMapping = authenticationServerNameWorkspaceMapping

        val landingPageMap = jsonObject.getMap(FIELD_LANDING_PAGE)
        if (landingPageMap != null) {
            externalAppConfig.landingPage = landingPageConverter.convert(landingPageMap)
        }

        // Both version lists sit under one OSVersionsToNotify object. If that object is missing,
        // the safe calls make both fields null, and each inner map that is present is copied out
        // with toMap().
        val OSVersionsToNotify: JSONMap? = jsonObject.getMap(FIELD_OS_VERSIONS_TO_NOTIFY)
        val androidVersionsToNotify: JSONMap? = OSVersionsToNotify?.getMap(FIELD_ANDROID_VERSIONS)
        val iOSVersionsToNotify: JSONMap? = OSVersionsToNotify?.getMap(FIELD_IOS_VERSIONS)

        externalAppConfig.androidVersionToNotify = androidVersionsToNotify?.toMap()
        externalAppConfig.iOSVersionsToNotify = iOSVersionsToNotify?.toMap()

        return externalAppConfig
    }

    /**
     * The write side leaves out null optional fields instead of writing nulls, but it always
     * writes the three booleans, so writing back a freshly read config includes those keys even if
     * the source lacked them.
     */
    override fun convert(obj: ExternalAppConfig): JSONMap {
        val map = SimpleJSONMap()

        obj.startupLockMessage?.let {
            map.put(FIELD_STARTUP_LOCK_MESSAGE + lockSuffix, it.toJSONMap())
        }
        obj.startupLockStartDate?.let {
            // Dates are written as their toString() text under the same suffixed keys that getDate
            // reads.
            map.put(FIELD_STARTUP_LOCK_START_DATE + lockSuffix, it.toString())
        }
        obj.startupLockEndDate?.let {
            map.put(FIELD_STARTUP_LOCK_END_DATE + lockSuffix, it.toString())
        }
        map.put(FIELD_STARTUP_LOCK_ENABLED + lockSuffix, obj.startupLockEnabled)
        map.put(FIELD_STARTUP_VIDEO_ACTIVATED, obj.startupVideoActivated)

        obj.catalogBundlesJSONUrl?.let {
            map.put(FIELD_CATALOG_BUNDLES_JSON_URL, it)
        }
        obj.catalogSectionsJSONUrl?.let {
            map.put(FIELD_CATALOG_SECTIONS_JSON_URL, it)
        }

        map.put(FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS, obj.connectOnlyToAllowedServers)

        val servers = obj.allowedServersToConnectWithPrefixes
        if (servers != null) {
            val serversJSONMap = SimpleJSONMap()
            for ((key, value) in servers) {
                serversJSONMap.put(key, value)
            }
            map.put(FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES, serversJSONMap)
        }

        if (obj.authenticationServerNameWorkspaceMapping != null) {
            map.put(
                FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING,
                obj.authenticationServerNameWorkspaceMapping
            )
        }

        obj.landingPage?.let {
            map.put(FIELD_LANDING_PAGE, landingPageConverter.convert(it))
        }

        // The OSVersionsToNotify wrapper is written only when at least one list exists, and it
        // then holds only the lists that are non-null.
        if (obj.androidVersionToNotify != null || obj.iOSVersionsToNotify != null) {
            val osVersionsJSONMap = SimpleJSONMap()
            obj.androidVersionToNotify?.let {
                osVersionsJSONMap.put(FIELD_ANDROID_VERSIONS, SimpleJSONMap(it))
            }
            obj.iOSVersionsToNotify?.let {
                osVersionsJSONMap.put(FIELD_IOS_VERSIONS, SimpleJSONMap(it))
            }
            map.put(FIELD_OS_VERSIONS_TO_NOTIFY, osVersionsJSONMap)
        }

        return map
    }

    companion object {
        const val FIELD_CONNECT_ONLY_TO_ALLOWED_SERVERS = "connectOnlyToAllowedServers"
        const val FIELD_ALLOWED_SERVERS_TO_CONNECT_WITH_PREFIXES = "allowedServersToConnectWithPrefixes"
        const val FIELD_OS_VERSIONS_TO_NOTIFY="OSVersionsToNotify"
        const val FIELD_ANDROID_VERSIONS="AndroidVersions"
        const val FIELD_IOS_VERSIONS="iOSVersions"
        const val FIELD_LANDING_PAGE = "landingPage"
        const val FIELD_CATALOG_BUNDLES_JSON_URL = "catalogBundlesJSONUrl"
        /**
         * Keys are matched exactly, so this one ends in upper-case JSONURL while the bundles key
         * ends in JSONUrl.
         */
        const val FIELD_CATALOG_SECTIONS_JSON_URL = "catalogSectionsJSONURL"
        const val FIELD_AUTHENTICATION_SERVER_NAME_WORKSPACE_MAPPING = "authenticationServerNameWorkspaceMapping"
        const val FIELD_STARTUP_LOCK_START_DATE = "startupLockStartDate"
        const val FIELD_STARTUP_LOCK_END_DATE = "startupLockEndDate"
        const val FIELD_STARTUP_LOCK_ENABLED = "startupLockEnabled"
        const val FIELD_STARTUP_LOCK_MESSAGE = "startupLockMessage"
        const val FIELD_STARTUP_VIDEO_ACTIVATED = "startupVideoActivated"
    }
}
