/*
 * Turns a URL string into a DeepLinkInfo by matching its path against a fixed set of route shapes
 * and copying query parameters into typed fields. The public overloads only fill trailing
 * arguments with null and funnel into parseURL. parseURL optionally reverses a
 * DeepLinkingTransformer, then asks extractDeepLinkPath for the protocol, server name and bare
 * path, and asks extractParams for the raw query map. The first path segment selects one branch of
 * a long if/else chain, and every URL with a path then also receives the shared trailing
 * parameters (access code, location, waypoints, redirect and flags). All methods are static and no
 * state is kept between calls.
 */
package com.raldelio.ondagocommon.navigation;

import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class DeepLinkingParser {
    /**
     * Each shorter overload passes null for the next missing argument. A null transformer skips
     * the reverse step, a null server URL selects the lat/long location branch, a null Proj4 means
     * glf is ignored, and null CRS names fall back to the defaults inside parseURL.
     */
    public static DeepLinkInfo parse(String url,
                                     List<String> schemesAndDomains) {
        return parse(url, schemesAndDomains, null);
    }


    public static DeepLinkInfo parse(String url,
                                     List<String> schemesAndDomains,
                                     DeepLinkingTransformer transformer) {
        return parse(url, schemesAndDomains, transformer, null);
    }

    public static DeepLinkInfo parse(String url,
                                     List<String> schemesAndDomains,
                                     DeepLinkingTransformer transformer,
                                     String evoualaServerURL) {
        return parse(url, schemesAndDomains, transformer, evoualaServerURL, null);
    }

    public static DeepLinkInfo parse(String url,
                              List<String> schemesAndDomains,
                              DeepLinkingTransformer transformer,
                              String evoualaServerURL,
                              Proj4 proj4) {
        return parse(url, schemesAndDomains, transformer, evoualaServerURL, proj4, null, null);
    }

    /**
     * Only this overload reaches parseURL directly; the others arrive here with nulls filled in.
     */
    public static DeepLinkInfo parse(String url,
                              List<String> schemesAndDomains,
                              DeepLinkingTransformer transformer,
                              String evoualaServerURL,
                              Proj4 proj4,
                              String glfSourceCrs,
                              String glfTargetCrs) {
        return parseURL(url, schemesAndDomains, transformer, evoualaServerURL, proj4, glfSourceCrs, glfTargetCrs);
    }

    private static DeepLinkInfo parseURL(String url,
                                  List<String> schemesAndDomains,
                                  DeepLinkingTransformer transformer,
                                  String evoualaServerURL,
                                  Proj4 proj4, String glfSourceCrs, String glfTargetCrs) {

        // Kept apart from url because the transformer may rewrite it; everything after this,
        // including the exact root comparison for the catalog case, works on the rewritten string.
        String urlToProcess = url;
        DeepLinkInfo deepLinkInfo = new DeepLinkInfo();

        // A null URL gives an invalid result with no other field set, and it also skips
        // extractParams, whose first call on url would throw on null.
        if (urlToProcess == null) {
            deepLinkInfo.setValid(false);
        }
        else {
            if (transformer != null) {
                // reverse swaps each mapping value back to its key before any matching, so the
                // roots in schemesAndDomains must be written in the key form of the mapping.
                urlToProcess = transformer.reverse(urlToProcess);
            }

            // Path and parameters come from the same string independently: the query is cut off
            // the path, while extractParams reads it from the first '?'.
            ExtractedPath extractedPath = extractDeepLinkPath(urlToProcess, schemesAndDomains);
            Map<String, String> params = extractParams(urlToProcess);

            // extractDeepLinkPath always returns an object, so only a null path stops parsing
            // here; in that case no field of deepLinkInfo is set, not even validity.
            if (extractedPath != null && extractedPath.getPath() != null) {
                // Validity starts true and is cleared only by the catalog exact-match test or by
                // the final else of the chain.
                deepLinkInfo.setValid(true);
                deepLinkInfo.setProtocol(extractedPath.getProtocol());
                // The server name is non-null only when no listed root matched and the URL was
                // split as http(s)://host/path; the authentication branch overwrites it.
                deepLinkInfo.setEvoualaServerName(extractedPath.getServerName());
                // split drops trailing empty strings, so "genericDetail/" gives one component and
                // "bundles/b1/" gives two, while an empty path gives [""] with length 1, which the
                // first branch tests.
                String[] pathComponents = extractedPath.getPath().split("/");

                // check if for catalog
                if (pathComponents.length == 1 && pathComponents[0].equals("")) {
                    // An empty path comes from "root", "root/" or "root?query", but only a URL
                    // equal to a listed root counts as the catalog; "root?x=1" is therefore marked
                    // invalid.
                    boolean exactMatch = false;
                    for (String urlRoot : schemesAndDomains) {
                        if (urlRoot.equals(urlToProcess)) {
                            deepLinkInfo.setForCatalog(true);
                            exactMatch = true;
                        }
                    }
                    deepLinkInfo.setValid(exactMatch);
                }
                // check if for privacy policy
                else if (pathComponents.length == 1 && pathComponents[0].equals("privacyPolicy")) {
                    deepLinkInfo.setForPrivacyPolicy(true);
                }
                // check if for terms of use
                else if (pathComponents.length == 1 && pathComponents[0].equals("termsOfUse")) {
                    deepLinkInfo.setForTermsOfUse(true);
                }
                // check if for startup
                else if (pathComponents.length == 1 && pathComponents[0].equals("startup")) {
                    deepLinkInfo.setForStartup(true);
                }
                // check if for generic detail
                // the various errors should be handled by the generic detail view
                else if (pathComponents.length == 1 && pathComponents[0].equals("genericDetail")) {
                    deepLinkInfo.setForGenericDetail(true);
                    deepLinkInfo.setSaveToEvoualaDatasourceId(params.get("saveToEvoualaDatasourceId"));
                    deepLinkInfo.setFormPublisherId(params.get("formPublisherId"));
                    deepLinkInfo.setFormType(params.get("formType"));
                }
                // check if for generic list
                // the various errors should be handled by the generic list view
                else if (pathComponents.length >= 1 && pathComponents[0].equals("genericList")) {
                    deepLinkInfo.setForGenericList(true);
                    deepLinkInfo.setLoadEvoualaApplicationsList("true".equals(params.get("loadEvoualaApplicationsList")));
                    deepLinkInfo.setLoadFromEvoualaDatasourceId(params.get("loadFromEvoualaDatasourceId"));
                    deepLinkInfo.setCanAdd("true".equals(params.get("canAdd")));
                    deepLinkInfo.setCanDelete("true".equals(params.get("canDelete")));
                    deepLinkInfo.setCanShowIcon("true".equals(params.get("canShowIcon")));
                    deepLinkInfo.setCanSignOut("true".equals(params.get("canSignOut")));

                    String screenTitle = params.get("screenTitle");
                    // The value is split on ';' into alternating key/value pairs:
                    // "en;Maps;fr;Cartes" calls set("en","Maps") and set("fr","Cartes"). A
                    // trailing odd item is dropped because the loop needs idx+1 in range. Values
                    // are not URL-decoded, so the separators must arrive literally.
                    if (screenTitle != null) {
                        MultiValue<String> screenTitleMV = new MultiValue<String>();
                        String[] screenTitleComponents = screenTitle.split(";");
                        for (int idx = 0; idx + 1 < screenTitleComponents.length; idx += 2) {
                            screenTitleMV.set(screenTitleComponents[idx], screenTitleComponents[idx+1]);
                        }
                        deepLinkInfo.setScreenTitle(screenTitleMV);

                    }

                    deepLinkInfo.setApplicationId(params.get("applicationId"));
                    deepLinkInfo.setIconUrlFieldId(params.get("iconUrlFieldId"));
                    deepLinkInfo.setTitleFieldId(params.get("titleFieldId"));
                    deepLinkInfo.setSummaryFieldId(params.get("summaryFieldId"));

                    String title = params.get("navigateToDetailButtonLabel");
                    // Uses the same pairing rule as the screen title above.
                    if (title != null) {
                        MultiValue<String> titleMV = new MultiValue<String>();
                        String[] titleComponents = title.split(";");
                        for (int idx = 0; idx + 1 < titleComponents.length; idx += 2) {
                            titleMV.set(titleComponents[idx], titleComponents[idx+1]);
                        }
                        deepLinkInfo.setNavigateToDetailButtonLabel(titleMV);
                    }
                }
                // check if for data sync
                else if (pathComponents.length == 1 && pathComponents[0].equals("dataSync")) {
                    deepLinkInfo.setForDataSync(true);
                }
                // check if for custom screen
                else if (pathComponents.length == 1 && pathComponents[0].equals("customScreen")) {
                    deepLinkInfo.setForCustomScreen(true);
                    String provider = params.get("provider");
                    // provider is the only parameter that is URL-decoded. The checked exception
                    // cannot occur for UTF-8, which every Java platform supports, so the catch
                    // leaves provider as already decoded.
                    if (provider != null) {
                        try {
                            provider = URLDecoder.decode(provider, "UTF-8");
                        } catch (UnsupportedEncodingException e) {}
                    }
                    deepLinkInfo.setProvider(provider);
                }
                // check if for downloaded map bundle list
                else if (pathComponents.length == 1 && pathComponents[0].equals("downloadedMapBundleList")) {
                    deepLinkInfo.setDownloadedMapBundleList(true);
                }
                else if (pathComponents.length >= 2 && pathComponents[0].equals("bundles")) {
                    deepLinkInfo.setMapBundleId(pathComponents[1]);

                    // has map
                    if (pathComponents.length >= 4 && pathComponents[2].equals("maps")) {
                        deepLinkInfo.setMapId(pathComponents[3]);
                    }

                    // has map object
                    if (pathComponents.length >= 6 && pathComponents[4].equals("objects")) {
                        deepLinkInfo.setMapObjectId(pathComponents[5]);
                        deepLinkInfo.setPoiType(params.get("poiType"));

                        // for map object detail
                        if (pathComponents.length == 7 && pathComponents[6].equals("detail")) {
                            deepLinkInfo.setForMapObjectDetail(true);
                        }
                    }
                    // has recorded activity
                    else if (pathComponents.length >= 6 && pathComponents[4].equals("recordedActivities")) {
                        deepLinkInfo.setRecordedActivityId(pathComponents[5]);
                    }
                    // has shared recorded activity
                    else if (pathComponents.length >= 6 && pathComponents[4].equals("sharedRecordedActivity")) {
                        deepLinkInfo.setSharedRecordedActivityId(pathComponents[5]);
                    }
                    // has route
                    else if (pathComponents.length >= 6 && pathComponents[4].equals("routes")) {
                        deepLinkInfo.setRouteId(pathComponents[5]);
                    }
                    // has admin opening message
                    else if (pathComponents.length >= 6 && pathComponents[4].equals("adminOpeningMessage")) {
                        deepLinkInfo.setOpeningMessageId(pathComponents[5]);
                    }
                    else if (pathComponents.length == 5) {
                        // for map admin
                        if ("admin".equals(pathComponents[4])) {
                            deepLinkInfo.setForMapAdmin(true);
                        }
                        // for map trail status management
                        else if ("manageTrailStatus".equals(pathComponents[4])) {
                            deepLinkInfo.setForManageTrailStatus(true);
                        }
                        // for map poi status management
                        else if ("managePOIStatus".equals(pathComponents[4])) {
                            deepLinkInfo.setForManagePOIStatus(true);
                        }
                    }
                }
                // parsing publisher
                else if (pathComponents.length >= 3 && pathComponents[0].equals("publishers")) {
                    deepLinkInfo.setPublisherId(pathComponents[1]);

                    // check status templates
                    if ("mapObjectStatusTemplates".equals(pathComponents[2])) {
                        deepLinkInfo.setForMapObjectStatusTemplates(true);
                        if (pathComponents.length == 4) {
                            deepLinkInfo.setMapObjectStatusTemplateId(pathComponents[3]);
                        }
                    }
                    // check packages / maps
                    else if (pathComponents.length >= 4 && "bundles".equals(pathComponents[2])) {
                        deepLinkInfo.setMapBundleId(pathComponents[3]);

                        // has map
                        if (pathComponents.length >= 6 && "maps".equals(pathComponents[4])) {
                            deepLinkInfo.setMapId(pathComponents[5]);

                            // has map object
                            if (pathComponents.length >= 8 && "objects".equals(pathComponents[6])) {
                                deepLinkInfo.setMapObjectId(pathComponents[7]);
                                deepLinkInfo.setPoiType(params.get("poiType"));
                            }
                            // has route
                            else if (pathComponents.length >= 8 && "routes".equals(pathComponents[6])) {
                                deepLinkInfo.setRouteId(pathComponents[7]);
                            }
                        }
                    }
                }
                // parsing application
                else if (pathComponents.length >= 2 && pathComponents[0].equals("applications")) {
                    deepLinkInfo.setApplicationId(pathComponents[1]);
                    if (pathComponents.length >= 4) {
                        if (pathComponents[2].equals("objects")) {
                            deepLinkInfo.setMapObjectId(pathComponents[3]);
                        }
                        else if (pathComponents[2].equals("recordedActivities")) {
                            deepLinkInfo.setRecordedActivityId(pathComponents[3]);
                        }
                        else if (pathComponents[2].equals("sharedRecordedActivity")) {
                            deepLinkInfo.setSharedRecordedActivityId(pathComponents[3]);
                        }
                        else if (pathComponents[2].equals("routes")) {
                            deepLinkInfo.setRouteId(pathComponents[3]);
                        }
                    }
                }
                // parsing dynamic view
                else if (pathComponents.length >= 2 && pathComponents[0].equals("views")) {
                    deepLinkInfo.setDynamicViewId(pathComponents[1]);
                }
                // parsing friend request
                else if (pathComponents.length >= 1 && pathComponents[0].equals("friendRequest")) {
                    deepLinkInfo.setFriendRequestId(params.get("fr"));
                    deepLinkInfo.setForShareLocation("true".equals(params.get("sl")));
                }
                // parsing share / receive location with friends
                else if (pathComponents.length >= 1 && pathComponents[0].equals("shareLocation")) {
                    deepLinkInfo.setForShareLocation(true);
                    String forEvent = params.get("forEvent");
                    if (forEvent != null && forEvent.equals("true")) {
                        deepLinkInfo.setForShareLocationForEvent(true);
                        deepLinkInfo.setMapBundleId(params.get("bundleId"));
                        deepLinkInfo.setMapId(params.get("mapId"));
                    }
                    else {
                        deepLinkInfo.setForShareLocationWithFriends(true);
                    }
                }
                // parsing receive location for event
                else if (pathComponents.length >= 1 && pathComponents[0].equals("receiveSharedLocationsForEvent")) {
                    deepLinkInfo.setForReceiveSharedLocationForEvent(true);
                    deepLinkInfo.setMapBundleId(params.get("bundleId"));
                    deepLinkInfo.setMapId(params.get("mapId"));
                }
                // parsing access codes
                else if (pathComponents.length >= 1 && pathComponents[0].equals("accessCodes")) {
                    deepLinkInfo.setForAccessCodes(true);
                    deepLinkInfo.setPopupAccessCodeEntryDialog("true".equals(params.get("pop")));
                }
                // parsing upgrade to sub
                else if (pathComponents.length >= 1 && pathComponents[0].equals("upgradeToSubscription")) {
                    deepLinkInfo.setForUpgradeToSubscrption(true);
                }
                // settings
                else if (pathComponents.length >= 1 && pathComponents[0].equals("settings")) {
                    deepLinkInfo.setForSettings(true);
                }
                // contribute to ondago
                else if (pathComponents.length >= 1 && pathComponents[0].equals("contributeToOndago")) {
                    deepLinkInfo.setForContributeToOndago(true);
                }
                // authentication
                else if (pathComponents.length >= 1 && pathComponents[0].equals("authentication")) {
                    // The servername parameter replaces any host name taken from the URL itself.
                    deepLinkInfo.setForAuthentication(true);
                    deepLinkInfo.setEvoualaServerName(params.get("servername"));
                    deepLinkInfo.setUserName(params.get("username"));
                }
                // share information
                else if (pathComponents.length >= 1 && pathComponents[0].equals("shareInformation")) {
                    deepLinkInfo.setForShareInformation(true);
                    deepLinkInfo.setMapBundleId(params.get("bundleId"));
                    deepLinkInfo.setMapId(params.get("mapId"));
                }
                // world map
                else if (pathComponents.length >= 1 && pathComponents[0].equals("worldMap")) {
                    deepLinkInfo.setForWorldMap(true);
                    deepLinkInfo.setMapBundleId(params.get("bundleId"));
                    deepLinkInfo.setMapId(params.get("mapId"));
                    deepLinkInfo.setMapObjectId(params.get("mapObjectId"));
                    deepLinkInfo.setRouteId(params.get("routeId"));
                }
                else if (pathComponents.length >= 3 &&
                        (pathComponents[0].equals("application") || pathComponents[0].equals("dataapplication"))) {
                    // "run" as neither the second nor the third segment leaves the link valid but
                    // with no target set.
                    if (pathComponents[1].equals("run")) {
                        deepLinkInfo.setPathFromEvouala(true);
                        deepLinkInfo.setApplicationId(pathComponents[2]);
                    } else if (pathComponents[2].equals("run")) {
                        deepLinkInfo.setPathFromEvouala(true);
                        deepLinkInfo.setApplicationId(pathComponents[1]);
                    }
                }
                else {
                    deepLinkInfo.setValid(false);
                }

                // This and everything below run for every URL that produced a path, valid or not.
                deepLinkInfo.setAccessCodeToAdd(params.get("ac"));

                // The source of the location depends on the server URL: plain lat/long decimal
                // parameters are read when the URL is null, empty or contains the listed host, and
                // otherwise the glf parameter is converted through Proj4.
                if (evoualaServerURL == null || evoualaServerURL.isEmpty() || evoualaServerURL.contains("vendor-server.example")) {
                    String lat = params.get("lat");
                    String _long = params.get("long");
                    // A missing coordinate defaults to 0, so "?lat=45.5" gives Location(45.5, 0).
                    // A malformed number throws NumberFormatException and leaves the location
                    // unset.
                    if (lat != null || _long != null) {
                        try {
                            deepLinkInfo.setLocation(new Location(
                                    lat != null ? Double.valueOf(lat) : 0,
                                    _long != null ? Double.valueOf(_long) : 0));
                        } catch (NumberFormatException e) {}
                    }
                }
                else {
                    String glf = params.get("glf");
                    if (glf != null && proj4 != null) {
                        // glf is split on the literal percent-encoded comma because parameters are
                        // never decoded, and exactly two parts are required. The second part is
                        // passed first, so "100%2C200" builds Location(200.0, 100.0) in srcCrs
                        // before the conversion to dstCrs.
                        String[] glfComponents = glf.split("%2C");
                        if (glfComponents != null && glfComponents.length == 2) {
                            // TODO: something to identify CRS
                            String srcCrs = glfSourceCrs == null || glfSourceCrs.isEmpty() ? "EPSG:3857" : glfSourceCrs;
                            String dstCrs = glfTargetCrs == null || glfTargetCrs.isEmpty() ? "WGS84" : glfTargetCrs;

                            try {
                                Location loc = proj4.convertLocation(
                                        new Location(Double.valueOf(glfComponents[1]),
                                                Double.valueOf(glfComponents[0])),
                                        srcCrs,
                                        dstCrs);
                                // A null conversion result leaves the location unset rather than
                                // clearing it.
                                if (loc != null) {
                                    deepLinkInfo.setLocation(loc);
                                }
                            } catch (NumberFormatException e) {}
                        }
                    }
                }

                // These four values are read for every route kind, so any link can carry
                // waypoints, a redirect, the edit flag or the video flag.
                deepLinkInfo.setEncodedRouteWaypoints(params.get("rw"));
                deepLinkInfo.setRedirectUrl(params.get("redirect"));
                deepLinkInfo.setForEdition("true".equals(params.get("edit")));
                deepLinkInfo.setAllowStartupVideoPlayback("true".equals(params.get("allowStartupVideoPlayback")));
            }
        }

        return deepLinkInfo;
    }

    /**
     * Produces the protocol, the server name and the path without its leading '/' or query, in one
     * of three ways: a leading '/' with application or dataapplication plus /run, a prefix match
     * against schemesAndDomains, or a split of http(s)://host/. A null path in the result means
     * that no shape matched.
     */
    private static ExtractedPath extractDeepLinkPath(String urlToProcess,
                                                     List<String> schemesAndDomains) {

        String path = null;
        String protocol = null;
        String serverName = null;

        // A URL with a leading '/' but without those markers gets no path, because it skips the
        // root loop and does not start with http. The contains tests scan the whole string, query
        // included.
        if (urlToProcess != null && urlToProcess.startsWith("/")) {
            // A URL starting with '/' is accepted only if it contains application/dataapplication
            // and /run. It returns early, so its query is cut here: "/application/run/a1?x=1"
            // gives "application/run/a1".
            if ((urlToProcess.contains("/application") && urlToProcess.contains("/run")) ||
                    (urlToProcess.contains("/dataapplication") && urlToProcess.contains("/run"))) {
                return new ExtractedPath(null, null, urlToProcess.substring(1).split("\\?")[0]);
            }
        }
        else if (urlToProcess != null) {
            // Roots are tried in list order and the first prefix match wins, so a shorter root
            // listed before a longer one with the same start takes over. The remaining text keeps
            // its leading '/' and query until the cleanup below.
            for (int idx = 0 ; idx < schemesAndDomains.size() ; idx++) {
                String root = schemesAndDomains.get(idx);
                int index = urlToProcess.indexOf(root);
                if (index == 0) {
                    // extract path
                    path = urlToProcess.substring(root.length());
                    break;
                }
            }
        }

        // if no scheme or domain name in list is detected
        // something like https://hostname maybe present
        if (path == null && (urlToProcess.startsWith("https://") || urlToProcess.startsWith("http://"))) {
            int protIndex = urlToProcess.indexOf("//");
            int serverStartIndex = protIndex + 2;
            int serverEndindex = urlToProcess.indexOf("/", serverStartIndex);
            if (!(serverStartIndex < 0 || serverEndindex < 0)) { // we have a potential URL
                // protIndex - 1 excludes the ':' that precedes "//".
                protocol = urlToProcess.substring(0, protIndex - 1);
                serverName = urlToProcess.substring(serverStartIndex, serverEndindex);
                path = urlToProcess.substring(serverEndindex);
            }
        }

        // Only one leading '/' is removed, so "root//a" leaves "/a", which splits into ["", "a"]
        // and matches no branch in parseURL.
        if (path != null) {
            // remove first '/'
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // remove anything that follows a '?' if present
            int interrogationMarkIndex = path.indexOf("?");
            if (interrogationMarkIndex >= 0) {
                path = path.substring(0, interrogationMarkIndex);
            }
        }

        return new ExtractedPath(protocol, serverName, path);
    }

    /**
     * Reads everything after the first '?' as '&'-separated name=value pairs, with no URL
     * decoding. The limit of 2 keeps '=' inside values, so "redirect=a=b" gives "a=b". A pair
     * without '=' is dropped, "x=" maps x to "", and a repeated name keeps its last value.
     */
    private static Map<String, String> extractParams(String url) {
        Map<String, String> params = new HashMap<String, String>();

        // extract params
        int startIndex = url.indexOf("?");
        if (startIndex >= 0) {
            // let's split params
            String paramString = url.substring(startIndex + 1);
            String[] components = paramString.split("&");
            for (String paramURLString : components) {
                String[] paramComponents = paramURLString.split("=", 2);
                if (paramComponents != null && paramComponents.length == 2) {
                    params.put(paramComponents[0], paramComponents[1]);
                }
            }
        }

        return params;
    }

    /**
     * Immutable holder for the result of extractDeepLinkPath. protocol and serverName are filled
     * only by the http(s) fallback, so root matches and leading-'/' matches leave them null.
     */
    private static class ExtractedPath {
        private final String protocol;
        private final String serverName;
        private final String path;

        public ExtractedPath(String protocol, String serverName, String path) {
            this.protocol = protocol;
            this.serverName = serverName;
            this.path = path;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getServerName() {
            return serverName;
        }

        public String getPath() {
            return path;
        }
    }
}
