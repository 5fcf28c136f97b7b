/*
 * Turns a deep-link URL into a DeepLinkInfo that says which screen to open and with which
 * identifiers. The public overloads fill missing arguments with null and all end in parseURL.
 * parseURL first lets an optional transformer reverse the URL, then asks extractDeepLinkPath for
 * the protocol, server and path, and extractParams for the query map. The path is split on "/" and
 * checked against an ordered chain of route shapes; the first shape that matches sets flags and
 * ids. Query values then add shared extras such as an access code and a location. Each call builds
 * a fresh result and keeps no state between calls.
 */
package com.zaltavik.shared.navigation

import com.zaltavik.models.MultiValue
import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.gps.Location
import com.zaltavik.models.navigation.DeepLinkInfo
import com.zaltavik.shared.system.Engine

object DeepLinkingParser {

    /**
     * Same as the full overload with no transformer, base domain or projections.
     */
    fun parse(url: String, supportedPrefixes: List<String>?): DeepLinkInfo {
        return parse(url, supportedPrefixes, null)
    }

    fun parse(url: String, supportedPrefixes: List<String>?, transformer: DeepLinkingTransformer?): DeepLinkInfo {
        return parse(url, supportedPrefixes, transformer, null)
    }

    /**
     * Forwards with both projections null, so parseURL falls back to its default source and
     * destination projections.
     */
    fun parse(
        url: String,
        supportedPrefixes: List<String>?,
        transformer: DeepLinkingTransformer?,
        baseAppDomain: String?
    ): DeepLinkInfo {
        return parse(url, supportedPrefixes, transformer, baseAppDomain, null, null)
    }

    /**
     * The defaulted parameters let Kotlin callers skip trailing arguments; every shorter overload
     * ends here and then in parseURL.
     */
    fun parse(
        url: String,
        supportedPrefixes: List<String>?,
        transformer: DeepLinkingTransformer? = null,
        baseAppDomain: String? = null,
        sourceProjectionName: CrsTransformation.EPSG_PROJECTION? = null,
        destinationProjectionName: CrsTransformation.EPSG_PROJECTION? = null
    ): DeepLinkInfo {
        return parseURL(url,
            supportedPrefixes,
            transformer,
            baseAppDomain,
            sourceProjectionName,
            destinationProjectionName
        )
    }

    private fun parseURL(
        url: String,
        supportedPrefixes: List<String>?,
        transformer: DeepLinkingTransformer?,
        baseAppDomain: String?,
        sourceProjectionName: CrsTransformation.EPSG_PROJECTION?,
        destinationProjectionName: CrsTransformation.EPSG_PROJECTION?
    ): DeepLinkInfo {
        var result = DeepLinkInfo()

        // The reversed URL, not the raw one, feeds both path and query extraction, so prefixes and
        // parameter names must match the reversed form.
        var transformedURL = if (transformer != null) transformer.reverse(url) else url
        // A null path means no prefix, http(s) form or application start form matched; the fresh
        // DeepLinkInfo is then returned with no field set here.
        val extractedPath = extractDeepLinkPath(transformedURL, supportedPrefixes)
        val params: Map<String, String> = extractParams(transformedURL)

        if (extractedPath.path != null) {
            result.isValid = true
            result.protocol = extractedPath.protocol
            result.evoualaServerName = extractedPath.serverName

            // An empty path splits into one empty element, so a size of 1 with "" means nothing
            // followed the prefix or host. For example, "a/b" gives ["a","b"].
            val pathBits = extractedPath.path.split("/".toRegex()).toTypedArray()

            if (pathBits.size == 1 && pathBits[0] == "" && supportedPrefixes != null) {
                // The URL is exactly one of the supported prefixes:
                // open the catalog
                var valid = false

                for (supportedPrefix in supportedPrefixes!!) {
                    if (supportedPrefix == transformedURL) {
                        valid = true
                        result.isForCatalog = true
                    }
                }
                result.isValid = valid

            }
            else if (pathBits.size == 1 && pathBits[0] == "privacyPolicy") {
                result.isForPrivacyPolicy = true
            }
            else if (pathBits.size == 1 && pathBits[0] == "termsOfUse") {
                result.isForTermsOfUse = true
            }
            else if (pathBits.size == 1 && pathBits[0] == "startup") {
                result.isForStartup = true
            }
            else if (pathBits.size == 1 && pathBits[0] == "genericDetail") {
                result.isForGenericDetail = true
                result.saveToEvoualaDatasourceId = params["saveToEvoualaDatasourceId"]
                result.formPublisherId = params["formPublisherId"]
                result.formType = params["formType"]
            }
            else if (pathBits.size == 1 && pathBits[0] == "genericList") {
                result.isForGenericList = true
                result.isLoadEvoualaApplicationsList = "true" == params["loadEvoualaApplicationsList"]
                result.loadFromEvoualaDatasourceId = params["loadFromEvoualaDatasourceId"]
                result.isCanAdd = "true" == params["canAdd"]
                result.isCanDelete = "true" == params["canDelete"]
                result.isCanShowIcon = "true" == params["canShowIcon"]
                result.isCanSignOut = "true" == params["canSignOut"]

                // Values come as "key;value;key;value..."
                val screenTitles = params["screenTitle"]
                if (screenTitles != null) {
                    val screenTitlesPerKey = MultiValue<String>()
                    // Pairs are read two at a time and a trailing odd token is dropped. For
                    // example, "en;Hi;fr;Salut;de" gives en→Hi and fr→Salut. Values are not
                    // URL-decoded here.
                    val screenTitlesArr: Array<String> = screenTitles.split(";".toRegex()).toTypedArray()
                    var idx = 0
                    while (idx + 1 < screenTitlesArr.size) {
                        screenTitlesPerKey.set(screenTitlesArr[idx], screenTitlesArr[idx + 1])
                        idx += 2
                    }
                    result.screenTitle = screenTitlesPerKey
                }

                result.applicationId = params["applicationId"]
                result.iconUrlFieldId = params["iconUrlFieldId"]
                result.titleFieldId = params["titleFieldId"]
                result.summaryFieldId = params["summaryFieldId"]

                val navigateToDetailButtonLabel = params["navigateToDetailButtonLabel"]
                if (navigateToDetailButtonLabel != null) {
                    val navigateToDetailButtonLabelPerKey = MultiValue<String>()
                    val navigateToDetailButtonLabelArr: Array<String> = navigateToDetailButtonLabel.split(";".toRegex()).toTypedArray()
                    var idx = 0
                    // Same pairing as the screen titles: "en;Open;fr" keeps only en→Open.
                    while (idx + 1 < navigateToDetailButtonLabelArr.size) {
                        navigateToDetailButtonLabelPerKey.set(navigateToDetailButtonLabelArr[idx], navigateToDetailButtonLabelArr[idx + 1])
                        idx+=2
                    }
                    result.navigateToDetailButtonLabel = navigateToDetailButtonLabelPerKey
                }
            }
            else if (pathBits.size == 1 && pathBits[0] == "dataSync") {
                result.isForDataSync = true
            }
            else if (pathBits.size == 1 && pathBits[0] == "customScreen") {
                result.isForCustomScreen = true
                result.provider = params["provider"]
            }
            else if (extractedPath.serverName == null && pathBits.size == 1 && pathBits[0] == "customPage") {
                result.isForCustomPage = true
                result.provider = params["provider"]
            }
            else if (pathBits.size == 1 && pathBits[0] == "worldMap") {
                // A bare worldMap path is a local page shown on the world map; its query may name
                // the bundle, map, object or route to show there
                result.isForLocalPage = true
                result.isForWorldMap = true
                result.mapBundleId = params["bundleId"]
                result.mapId = params["mapId"]
                result.mapObjectId = params["mapObjectId"]
                result.routeId = params["routeId"]
            }
            else if (pathBits.size >= 2 && pathBits[0] == "bundles") {
                // Each later segment is read at a fixed index.
                // "bundles/b1/maps/m1/objects/o1/detail" has 7 parts and gives bundle b1, map m1,
                // object o1 and the detail flag.
                result.mapBundleId = pathBits[1]

                if (pathBits.size >= 4 && pathBits[2] == "maps") {
                    result.mapId = pathBits[3]
                }

                // The kind at index 4 is checked whatever index 2 holds. Only the first matching
                // kind in this chain is used.
                if (pathBits.size >= 6 && pathBits[4] == "objects") {
                    result.mapObjectId = pathBits[5]

                    if (pathBits.size == 7 && pathBits[6] == "detail") {
                        result.isForMapObjectDetail = true
                    }
                }
                else if (pathBits.size >= 6 && pathBits[4] == "recordedActivities") {
                    result.recordedActivityId = pathBits[5]
                }
                else if (pathBits.size >= 6 && pathBits[4] == "sharedRecordedActivity") {
                    result.sharedRecordedActivityId = pathBits[5]
                }
                else if (pathBits.size >= 6 && pathBits[4] == "routes") {
                    result.routeId = pathBits[5]
                }
                else if (pathBits.size >= 6 && pathBits[4] == "adminOpeningMessage") {
                    result.openingMessageId = pathBits[5]
                }
                else if (pathBits.size == 5) {
                    if ("admin" == pathBits[4]) {
                        result.isForMapAdmin = true
                    } else if ("manageTrailStatus" == pathBits[4]) {
                        result.isForManageTrailStatus = true
                    } else if ("managePOIStatus" == pathBits[4]) {
                        result.isForManagePOIStatus = true
                    }
                }
            } else if (pathBits.size >= 3 && pathBits[0] == "publishers") {
                result.publisherId = pathBits[1]

                // "publishers/p1/mapObjectStatusTemplates" sets only the admin flag. The template
                // id is taken only when there are exactly 4 parts.
                if ("mapObjectStatusTemplates" == pathBits[2]) {
                    result.isForStatusAdmin = true

                    if (pathBits.size == 4) {
                        result.mapObjectStatusTemplateId = pathBits[3]
                    }
                } else if ("bundles" == pathBits[2] && pathBits.size >= 4) {
                    result.mapBundleId = pathBits[3]

                    // "publishers/p1/bundles/b1/maps/m1/routes/r1" has 8 parts and gives publisher
                    // p1, bundle b1, map m1 and route r1.
                    if (pathBits.size >= 6 && "maps" == pathBits[4]) {
                        result.mapId = pathBits[5]

                        if (pathBits.size >= 8 && "objects" == pathBits[6]) {
                            result.mapObjectId = pathBits[7]
                        } else if (pathBits.size >= 8 && "routes" == pathBits[6]) {
                            result.routeId = pathBits[7]
                        }
                    }
                }
            }
            else if (pathBits.size >= 2 && pathBits[0] == "applications") {
                result.applicationId = pathBits[1]

                // The kind at index 2 needs its id at index 3. "applications/a1/objects" has 3
                // parts and sets only the application id.
                if (pathBits.size >= 4) {
                    if (pathBits[2] == "objects") {
                        result.mapObjectId = pathBits[3]
                    } else if (pathBits[2] == "recordedActivities") {
                        result.recordedActivityId = pathBits[3]
                    } else if (pathBits[2] == "sharedRecordedActivity") {
                        result.sharedRecordedActivityId = pathBits[3]
                    } else if (pathBits[2] == "routes") {
                        result.routeId = pathBits[3]
                    }
                }
            }
            else if (pathBits.size >= 2 && pathBits[0] == "views") {
                result.dynamicViewId = pathBits[1]
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "friendRequest") {
                result.friendRequestId = params["fr"]
                result.isForShareLocation = "true" == params["sl"]
            }
            else if ((pathBits.isNotEmpty()) && pathBits[0] == "shareLocation") {
                result.isForShareLocation = true

                val shareLocationForEvent = params["forEvent"]
                // Any forEvent value other than "true", including a missing one, makes this a
                // share with friends.
                if (shareLocationForEvent != null && shareLocationForEvent == "true") {
                    result.isForShareLocationForEvent = true
                    result.mapBundleId = params["bundleId"]
                    result.mapId = params["mapId"]
                } else {
                    result.isForShareLocationWithFriends = true
                }
            }
            else if ((pathBits.isNotEmpty()) && pathBits[0] == "receiveSharedLocationsForEvent") {
                result.isForReceiveSharedLocationForEvent = true
                result.mapBundleId = params["bundleId"]
                result.mapId = params["mapId"]
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "accessCodes") {
                result.isForAccessCodes = true
                result.isPopupAccessCodeEntryDialog = "true" == params["pop"]
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "upgradeToOndagoPlus") {
                result.isForUpgradeToOndagoPlus = true
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "contributeToOndago") {
                result.isForContributeToOndago = true
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "authentication") {
                result.isForAuthentication = true
                result.evoualaServerName = params["servername"]
                result.userName = params["username"]
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "shareInformation") {
                result.isForShareInformation = true
                result.mapBundleId = params["bundleId"]
                result.mapId = params["mapId"]
            }
            else if (pathBits.isNotEmpty() && pathBits[0] == "worldMap") {
                result.isForWorldMap = true
                result.mapBundleId = params["bundleId"]
                result.mapId = params["mapId"]
                result.mapObjectId = params["mapObjectId"]
                result.routeId = params["routeId"]
            }
            else if (pathBits.size >= 3 && (pathBits[0] == "application" || pathBits[0] == "dataapplication")) {
                // path from evouala, not from internal code
                // eg application/run/[applicationId] or application/[applicationId]/run
                if (pathBits[1] == "run") {
                    result.isPathFromEvouala = true
                    result.applicationId = pathBits[2]
                } else if (pathBits[2] == "run") {
                    result.isPathFromEvouala = true
                    result.applicationId = pathBits[1]
                }
            }
            else {
                // The only branch here that marks a non-empty path invalid; every earlier branch
                // keeps the valid flag unless it sets it itself.
                result.isValid = false
            }

            // This and the extras below run for every extracted path, including ones just marked
            // invalid.
            result.accessCodeToAdd = params["ac"]

            // On other app domains the location comes as projected "x%2Cy" coordinates in "glf"
            if (baseAppDomain != null && baseAppDomain != "" && !baseAppDomain!!.contains("vendor.example")) {
                val geoLocation = params["glf"]

                if (geoLocation != null) {
                    // Parameters are not decoded, so the comma arrives in its encoded form and the
                    // split is on that literal text. For example, "glf=-8238310.2%2C4970072.5"
                    // yields two numeric parts.
                    val geoLocationBits = geoLocation.split("%2C")

                    if (geoLocationBits.size == 2 && geoLocationBits.all { it.toDoubleOrNull() != null }) {
                        // With no projections given, the location is converted from EPSG3857 to
                        // WGS84.
                        val sourceProjection = if (sourceProjectionName != null) sourceProjectionName else CrsTransformation.EPSG_PROJECTION.EPSG3857
                        val destinationProjection = if (destinationProjectionName != null) destinationProjectionName else CrsTransformation.EPSG_PROJECTION.WGS84
                        // The second part goes into the argument position that holds the lat value
                        // in the else branch, and the first part into the long position. If the
                        // conversion returns null, no location is set.
                        val convertLocation = Engine.instance().crsTransformation.convert(
                            Location(geoLocationBits[1].toDouble(), geoLocationBits[0].toDouble(), sourceProjection!!),
                            destinationProjection!!)

                        if (convertLocation != null) {
                            result.location = convertLocation
                        }
                    }
                }
            }
            else {
                val latString = params["lat"]
                val longString = params["long"]

                // If only one of the two is present, or either fails to parse, that coordinate
                // becomes 0.0. For example, "lat=46.5" alone gives (46.5, 0.0).
                if (latString != null || longString != null) {
                    result.location = Location(latString?.toDoubleOrNull() ?: 0.0, longString?.toDoubleOrNull() ?: 0.0)
                }
            }

            result.encodedRouteWaypoints = params["rw"]
            result.redirectUrl = params["redirect"]
            result.isForEdition = "true" == params["edit"]
            result.isAllowStartupVideoPlayback = "true" == params["allowStartupVideoPlayback"]
        }

        return result
    }
    /**
     * Holds the pieces of the URL. protocol and serverName are set only by the http(s) split; path
     * is null when nothing matched.
     */
    private data class ExtractedPath(
        val protocol:String?,
        val serverName:String?,
        val path:String?
    )

    /**
     * The three ways of reading the URL are tried in order: the application start form, then the
     * supported prefixes, then an http(s) split. Leading "/" and any query are removed from
     * whichever path was found.
     */
    private fun extractDeepLinkPath(externalUrl: String, supportedPrefixes: List<String>?): ExtractedPath {
        var internalUrl: String? = null
        var serverName: String? = null
        var protocol: String? = null

        // Special treatment for startup urls from evouala, which have this format:
        // /application/[applicationId]/run
        // /dataapplication/[applicationId]/run
        if (externalUrl.startsWith("/") && ((externalUrl.contains("/application") && externalUrl.contains("/run")) || (externalUrl.contains("/dataapplication") && externalUrl.contains("/run")))) {
            // This path keeps no protocol or server name. Dropping the first character removes the
            // leading "/".
            internalUrl = externalUrl.substring(1).substringBefore("?")
            return ExtractedPath(null, null, internalUrl)
        }

        // Extract path without protocol and server name if it matches one of the supported prefixes
        if (!externalUrl.startsWith("/") && supportedPrefixes != null) {
            // The first prefix in list order that starts the URL wins, so a shorter prefix listed
            // before a longer one with the same start takes precedence. The rest of the URL, query
            // included, becomes the path candidate.
            for (supportedPrefix in supportedPrefixes!!) {
                if (externalUrl.indexOf(supportedPrefix) == 0) {
                    internalUrl = externalUrl.substring(supportedPrefix.length)
                    break
                }
            }
        }

        // Otherwise split protocol, server name and path of an http(s) URL
        if (internalUrl == null) {
            if (externalUrl.startsWith("https://") || externalUrl.startsWith("http://")) {
                var startIndex = externalUrl.indexOf("//") + 2
                var endIndex = externalUrl.indexOf("/", startIndex)
                if (startIndex >= 0 && endIndex >= 0) {
                    protocol = externalUrl.substring(0, startIndex - 3)
                    serverName = externalUrl.substring(startIndex, endIndex)
                    internalUrl = externalUrl.substring(endIndex)
                }
            }
        }

        // Remove '/' at the start of the path
        if (internalUrl != null && internalUrl.startsWith("/")) {
            internalUrl = internalUrl.substring(1)
        }

        // Remove params from URL
        if (internalUrl != null) {
            // Only the first "?" splits, so any further "?" stays in the query.
            var paramIndex = internalUrl.indexOf("?")
            if (paramIndex >= 0) {
                internalUrl = internalUrl.substring(0, paramIndex)
            }
        }

        return ExtractedPath(protocol, serverName, internalUrl)
    }

    /**
     * Reads the query after the first "?" of the whole URL, whichever form matched. Names and
     * values are kept as raw, undecoded text.
     */
    private fun extractParams(url: String): Map<String, String> {
        val paramMap = HashMap<String, String>()

        // Find parameters in form {...}?param1=value&param2=...
        val paramStartIndex = url.indexOf("?")
        if (paramStartIndex >= 0) {
            val paramString = url.substring(paramStartIndex + 1)
            val paramBits = paramString.split("&".toRegex()).toTypedArray()
            for (paramBit in paramBits) {
                // The split is limited to 2, so "a=b=c" maps a to "b=c" and "a=" maps a to an
                // empty string. A part with no "=" is skipped.
                val nameAndValues = paramBit.split("=".toRegex(), 2).toTypedArray()
                if (nameAndValues.size == 2) {
                    val name = nameAndValues[0]
                    val value = nameAndValues[1]

                    // With duplicate names the last value wins. For example, "x=1&x=2" keeps "2".
                    paramMap.put(name, value)
                }
            }
        }

        return paramMap
    }
}
