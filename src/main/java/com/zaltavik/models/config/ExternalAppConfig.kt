/*
 * Holds configuration values as mutable fields: a startup video flag, a startup lock with a date
 * window and multi-value message, catalog JSON URLs, version-notification maps, allowed server
 * prefixes, a workspace-to-authentication-server mapping and a landing page. Callers set the
 * fields directly. The only lookup, getAuthenticationServerNameForWorkspace, reads the JSON
 * mapping each time it is called. Equality and hashing are value-based over the same set of
 * fields.
 */
package com.zaltavik.models.config

import com.zaltavik.models.MultiValue
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.landingpage.LandingPage
import com.zaltavik.models.utils.areValuesEqual
import kotlinx.datetime.LocalDate

class ExternalAppConfig {
    var startupVideoActivated = false
    var startupLockEnabled = false
    var startupLockStartDate: LocalDate? = null
    var startupLockEndDate: LocalDate? = null
    var startupLockMessage: MultiValue<String>? = null
    var catalogBundlesJSONUrl: String? = null
    var catalogSectionsJSONUrl: String? = null
    /**
     * Neither version map takes part in equals or hashCode.
     */
    var iOSVersionsToNotify: Map<String, Any?>? = null
    var androidVersionToNotify: Map<String, Any?>? = null
    var allowedServersToConnectWithPrefixes: Map<String, String>? = null
    var connectOnlyToAllowedServers = false
    /**
     * Each value is read as a nested map holding "workspace" and "serverName" strings.
     */
    var authenticationServerNameWorkspaceMapping: JSONMap? = null
    var landingPage: LandingPage? = null

    /**
     * Returns the serverName of the first entry whose workspace matches, using areValuesEqual.
     * Returns null when the mapping or workspace is null or nothing matches. For example, {"a":
     * {"workspace": "w1", "serverName": "s1"}} with workspace "w1" yields "s1".
     */
    fun getAuthenticationServerNameForWorkspace(workspace: String?): String? {
        if (authenticationServerNameWorkspaceMapping == null || workspace == null) return null

        authenticationServerNameWorkspaceMapping?.keySet()?.forEach { key ->
            val config = authenticationServerNameWorkspaceMapping?.getMap(key)
            // Entries for which getMap gives null are skipped rather than ending the lookup.
            if (config != null && areValuesEqual(config.getString("workspace"), workspace))
                // This return leaves the whole function from inside forEach, so later entries are
                // never examined. Among duplicate workspaces, keySet order decides the winner.
                return config.getString("serverName")
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance never equals an instance of a subclass.
        if (other == null || this::class != other::class) return false

        other as ExternalAppConfig

        if (startupLockMessage != other.startupLockMessage) return false
        if (startupLockStartDate != other.startupLockStartDate) return false
        if (startupLockEndDate != other.startupLockEndDate) return false
        if (startupLockEnabled != other.startupLockEnabled) return false
        if (catalogBundlesJSONUrl != other.catalogBundlesJSONUrl) return false
        if (catalogSectionsJSONUrl != other.catalogSectionsJSONUrl) return false
        if (connectOnlyToAllowedServers != other.connectOnlyToAllowedServers) return false
        if (allowedServersToConnectWithPrefixes != other.allowedServersToConnectWithPrefixes) return false
        if (startupVideoActivated != other.startupVideoActivated) return false
        if (authenticationServerNameWorkspaceMapping != other.authenticationServerNameWorkspaceMapping) return false
        if (landingPage != other.landingPage) return false

        return true
    }

    /**
     * Combines the same eleven fields as equals with the 31 multiplier, with null counting as 0,
     * so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = startupLockMessage?.hashCode() ?: 0
        result = 31 * result + (startupLockStartDate?.hashCode() ?: 0)
        result = 31 * result + (startupLockEndDate?.hashCode() ?: 0)
        result = 31 * result + startupLockEnabled.hashCode()
        result = 31 * result + (catalogBundlesJSONUrl?.hashCode() ?: 0)
        result = 31 * result + (catalogSectionsJSONUrl?.hashCode() ?: 0)
        result = 31 * result + connectOnlyToAllowedServers.hashCode()
        result = 31 * result + (allowedServersToConnectWithPrefixes?.hashCode() ?: 0)
        result = 31 * result + startupVideoActivated.hashCode()
        result = 31 * result + (authenticationServerNameWorkspaceMapping?.hashCode() ?: 0)
        result = 31 * result + (landingPage?.hashCode() ?: 0)
        return result
    }
}
