/*
 * Talks to one WMS endpoint, given as a full request URL, in three ways. On construction it sends
 * a GetCapabilities request and, on an async task, fills the synchronized format list with the
 * formats listed under GetFeatureInfo. getFeatureInfo then rebuilds the URL as a GetFeatureInfo
 * request for a tapped point, picks an info format from that list and turns a JSON or GML reply
 * into map elements. getMap, for a signed-in non-anonymous user on the matching https server,
 * registers a local HTTP route that forwards tile requests with their own BBOX and exposes that
 * route through getWmsServiceUrl; unload removes the last route registered.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.JSONUtils;
import com.raldelio.ondagocommon.utils.URLUtils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WMSService {
    private final String wmsServiceUrl;
    private final LocalHttpServer localHttpServer;
    private final AuthenticationManager authenticationManager;
    private final NetworkManager networkManager;
    private final GeoJSONService geoJSONService;
    private final Clock clock;
    private final MapElementFactory mapElementFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final ProjectionProxy projectionProxy;
    private final AsyncManager asyncManager;
    private final Proj4 proj4;
    /**
     * Set on each MapObject built from a GetFeatureInfo reply through setFromEvoualaDatasourceId.
     */
    private int datasourceId;
    /**
     * Set by getMap to the local proxy URL; while non-null, getWmsServiceUrl returns it instead of
     * wmsServiceUrl. unload does not reset it.
     */
    private String overridenWMSServiceUrl;
    /**
     * These are final fields initialized with literals, so they are constant expressions and can
     * serve as case labels in the switch over currentFormat.
     */
    public final String FORMAT_GEOJSON = "geojson";
    public final String FORMAT_TEXT_HTML = "text/html";
    public final String FORMAT_TEXT_PLAIN = "text/plain";
    public final String FORMAT_JSON = "application/json";
    public final String FORMAT_GML = "gml";
    public final String FORMAT_APPLICATION_GML = "application/vnd.ogc.gml";
    /**
     * Info formats read from the capabilities reply. The list is filled on an async task and read
     * by getFeatureInfo, so it is wrapped to synchronize each add and contains. It stays empty
     * until that reply is parsed, and for good if the request or parsing fails.
     */
    private final List<String> format = Collections.synchronizedList(new ArrayList<>());
    /**
     * Format chosen by the most recent getFeatureInfo call; null until a call finds one in the
     * format list, and kept unchanged by later calls that find none.
     */
    private String currentFormat;
    /**
     * Route registered by the latest getMap call, kept so the next getMap or unload can remove it.
     */
    private String currentRoute;
    /**
     * Coordinate system the BBOX is projected into; taken from the URL's CRS or SRS parameter and
     * kept across calls when the URL has neither.
     */
    private String currentCRS = "WGS84";

    public WMSService(int datasourceId, String wmsServiceUrl, LocalHttpServer localHttpServer,
                      AuthenticationManager authenticationManager, NetworkManager networkManager, GeoJSONService geoJSONService,
                      Clock clock, MapElementFactory mapElementFactory, GenericBitmapRepository bitmapRepository,
                      ProjectionProxy projectionProxy, AsyncManager asyncManager, Proj4 proj4) {
        this.wmsServiceUrl = wmsServiceUrl;
        this.localHttpServer = localHttpServer;
        this.authenticationManager = authenticationManager;
        this.networkManager = networkManager;
        this.geoJSONService = geoJSONService;
        this.clock = clock;
        this.mapElementFactory = mapElementFactory;
        this.bitmapRepository = bitmapRepository;
        this.projectionProxy = projectionProxy;
        this.asyncManager = asyncManager;
        this.proj4 = proj4;
        this.datasourceId = datasourceId;
        // Starts the capabilities request at once; the reply arrives asynchronously, so a
        // getFeatureInfo call made before it is parsed finds no format.
        getCapabilities();
    }

    public String getWmsServiceUrl() {
        // getMap sets the override, so once it has succeeded this returns the local proxy URL.
        if (overridenWMSServiceUrl != null)
            return overridenWMSServiceUrl;
        return wmsServiceUrl;
    }

    /**
     * Bounds are WGS84 degrees and touchLocation is expected inside them; mapWidth and mapHeight
     * are unboxed, so null values throw. The promise resolves with an empty list when no format is
     * known, the reply is text or HTML, or parsing fails.
     */
    public Promise<List<MapElement>> getFeatureInfo(double southwestLatitude, double southwestLongitude, double northeastLatitude, double northeastLongitude, Location touchLocation, Float mapWidth, Float mapHeight) {
        // Parameters of the configured URL are removed from this map as they are rewritten, so the
        // loop further down appends only the ones not handled explicitly.
        Map<String, List<String>> parameters = URLUtils.extractParameters(wmsServiceUrl, false);
        StringBuilder requestUrlBuilder = new StringBuilder(URLUtils.getUrlWithoutParams(wmsServiceUrl));

        if (parameters.get("SERVICE") != null) {
            requestUrlBuilder.append("?SERVICE=");
            requestUrlBuilder.append(String.join(",", parameters.get("SERVICE")));
            parameters.remove("SERVICE");
        }
        if (parameters.get("VERSION") != null) {
            String version = String.join(",", parameters.get("VERSION"));
            requestUrlBuilder.append("&VERSION=");
            requestUrlBuilder.append(version);
            parameters.remove("VERSION");

            // Degrees per pixel on each axis. Example: longitudes 0 to 10 over a 500-pixel width
            // give 0.02, and latitudes 40 to 50 over 250 pixels give 0.04.
            double tempMapWidth = Math.abs(southwestLongitude - northeastLongitude) / mapWidth;
            double tempMapHeight = Math.abs(southwestLatitude - northeastLatitude) / mapHeight;

            // Pixel column of the touch. With the numbers above, longitude 2.5 gives 2.5 / 0.02 =
            // 125, and latitude 48 gives row (50 - 48) / 0.04 = 50.
            double x = Math.abs(touchLocation.longitude - southwestLongitude) / tempMapWidth;
            // The column is counted from the west edge and the row from the north edge.
            double y = Math.abs(northeastLatitude - touchLocation.latitude) / tempMapHeight;

            if (version.equals("1.3.0")) {
                requestUrlBuilder.append("&I=");
                requestUrlBuilder.append((int) x);
                requestUrlBuilder.append("&J=");
                requestUrlBuilder.append((int) y);
            } else {
                requestUrlBuilder.append("&X=");
                requestUrlBuilder.append((int) x);
                requestUrlBuilder.append("&Y=");
                requestUrlBuilder.append((int) y);
            }
        }
        requestUrlBuilder.append("&REQUEST=GetFeatureInfo");
        parameters.remove("REQUEST");
        // The LAYERS list is sent twice, also as QUERY_LAYERS, so every displayed layer is
        // queried.
        if (parameters.get("LAYERS") != null) {
            requestUrlBuilder.append("&QUERY_LAYERS=");
            requestUrlBuilder.append(String.join(",", parameters.get("LAYERS")));
            requestUrlBuilder.append("&LAYERS=");
            requestUrlBuilder.append(String.join(",", parameters.get("LAYERS")));
            parameters.remove("LAYERS");
        }
        // Width and height are rounded to whole pixels and replace any values already in the URL.
        requestUrlBuilder.append("&WIDTH=");
        requestUrlBuilder.append(Math.round(mapWidth));
        parameters.remove("WIDTH");
        requestUrlBuilder.append("&HEIGHT=");
        requestUrlBuilder.append(Math.round(mapHeight));
        parameters.remove("HEIGHT");

        // CRS takes precedence over SRS; whichever is used also becomes currentCRS for the BBOX
        // projection below. When both exist, SRS stays in the map and the loop further down
        // appends it as well.
        if (parameters.get("CRS") != null) {
            requestUrlBuilder.append("&CRS=");
            requestUrlBuilder.append(String.join(",", parameters.get("CRS")));
            currentCRS = String.join(",", parameters.get("CRS"));
            parameters.remove("CRS");
        } else if (parameters.get("SRS") != null) {
            requestUrlBuilder.append("&SRS=");
            requestUrlBuilder.append(String.join(",", parameters.get("SRS")));
            currentCRS = String.join(",", parameters.get("SRS"));
            parameters.remove("SRS");
        }

        // STYLE is always sent; when the URL has none its value is empty.
        requestUrlBuilder.append("&STYLE=");
        if (parameters.get("STYLE") != null) {
            requestUrlBuilder.append(String.join(",", parameters.get("STYLE")));
            parameters.remove("STYLE");
        }

        // Corners are converted from WGS84 into currentCRS so the BBOX is expressed in the CRS or
        // SRS sent above.
        Location southWest = proj4.convertLocation(new Location(southwestLatitude, southwestLongitude), "WGS84", currentCRS);
        Location northEast = proj4.convertLocation(new Location(northeastLatitude, northeastLongitude), "WGS84", currentCRS);

        // The order is southwest longitude, southwest latitude, northeast longitude, northeast
        // latitude.
        String bbox = southWest.longitude + "," + southWest.latitude + "," + northEast.longitude + "," + northEast.latitude;
        requestUrlBuilder.append("&BBOX=");
        requestUrlBuilder.append(bbox);
        parameters.remove("BBOX");

        // Every remaining parameter is passed through unchanged; one with no values or a null
        // first value is sent as an empty KEY=.
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            requestUrlBuilder.append("&" + entry.getKey() + "=");
            if (!entry.getValue().isEmpty() && entry.getValue().get(0) != null)
                requestUrlBuilder.append(String.join(",", entry.getValue()));
        }
        // Preference order is geojson, application/json, application/vnd.ogc.gml, gml, text/plain,
        // text/html. If the capabilities listed none of these, INFO_FORMAT is omitted and
        // currentFormat keeps its earlier value.
        if (format.contains(FORMAT_GEOJSON)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_GEOJSON);
            currentFormat = FORMAT_GEOJSON;
        } else if (format.contains(FORMAT_JSON)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_JSON);
            currentFormat = FORMAT_JSON;
        } else if (format.contains(FORMAT_APPLICATION_GML)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_APPLICATION_GML);
            currentFormat = FORMAT_APPLICATION_GML;
        } else if (format.contains(FORMAT_GML)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_GML);
            currentFormat = FORMAT_GML;
        } else if (format.contains(FORMAT_TEXT_PLAIN)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_TEXT_PLAIN);
            currentFormat = FORMAT_TEXT_PLAIN;
        } else if (format.contains(FORMAT_TEXT_HTML)) {
            requestUrlBuilder.append("&INFO_FORMAT=" + FORMAT_TEXT_HTML);
            currentFormat = FORMAT_TEXT_HTML;
        }

        return new Promise<>(callback -> {
            // Low priority, and the local cache is ignored so each tap fetches fresh feature info.
            NetworkRequest request = NetworkRequest.create(requestUrlBuilder.toString())
                    .withMethod(NetworkRequest.Method.GET)
                    .withPriority(NetworkRequest.Priority.LOW)
                    .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);

            networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void handleSuccess(NetworkResponse response) {
                    // Decoding and parsing run on an async task; the resulting list is handed back
                    // on the main thread.
                    asyncManager.executeOnce(new AsyncManagerTask() {
                        @Override
                        protected void doExecute() {
                            String message = new String(response.getData(), Charset.forName("UTF-8"));

                            List<MapElement> mapElements = new ArrayList<>();
                            // currentFormat is read here, when the reply is processed, not when
                            // the request URL was built.
                            if (currentFormat != null) {
                                switch (currentFormat) {
                                    case FORMAT_JSON:
                                    case FORMAT_GEOJSON:
                                        // Parse errors are swallowed and leave the list empty, as
                                        // does a parsed map with no entries.
                                        try {
                                            JSONMap geoJSONJSONMap = JSONUtils.parseJSONStringToJSONMap(message);
                                            if (!geoJSONJSONMap.isEmpty()) {
                                                mapElements = createMapElementFromJSON(geoJSONJSONMap, touchLocation);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                    case FORMAT_APPLICATION_GML:
                                    case FORMAT_GML:
                                        // GML is first converted to a GeoJSON map so both branches
                                        // share createMapElementFromJSON.
                                        try {
                                            JSONMap geoJSONJSONMap = JSONUtils.parseGMLStringToGeoJSON(message);
                                            if (!geoJSONJSONMap.isEmpty()) {
                                                mapElements = createMapElementFromJSON(geoJSONJSONMap, touchLocation);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                    case FORMAT_TEXT_PLAIN:
                                        // NOT IMPLEMENTED
                                        break;
                                    case FORMAT_TEXT_HTML:
                                        // NOT IMPLEMENTED
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Copied into an effectively final local so the main-thread lambda can
                            // capture it.
                            List<MapElement> finalMapElements = mapElements;
                            asyncManager.executeOnMainThread(() -> callback.resolve(finalMapElements));
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error, NetworkResponse response) {
                    System.out.println(error + "," + response);
                    // Network failures reject the promise with the error, whereas parse failures
                    // resolve it with an empty list.
                    callback.reject(error);
                }

                @Override
                public void handleProgress(long progress, long total) {

                }
            });
        });
    }

    public void getMap(String hash) {
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user != null && !user.isAnonymous()) {
            String evoualaServerName = user.getEvoualaServerName();
            if (evoualaServerName != null && wmsServiceUrl != null && wmsServiceUrl.startsWith("https://" + evoualaServerName)) {
                // append the current timestamp so that every call URL is distinct
                String call = wmsServiceUrl + "&timestamp=" + clock.currentTimeMillis();
                // The BBOX of the stored call is also copied to the proxy URL; it is the reference
                // text replaced on each forwarded request.
                String bboxParameter = extractBBOXParamFromUrl(call);
                int listeningport = localHttpServer.getListeningPort();
                String port = Integer.toString(listeningport);
                try {
                    // Route on localhost at the server's listening port; the full WMS call travels
                    // URL-encoded in the call parameter. An encoding exception skips the rest and
                    // leaves the override unchanged.
                    String route = "http://localhost:" + port + "/auth_wms_" + URLEncoder.encode(hash, "UTF-8");

                    StringBuilder urlBuilder = new StringBuilder(route);
                    urlBuilder.append("?call=");
                    urlBuilder.append(URLEncoder.encode(call, "UTF-8"));
                    if (bboxParameter != null) {
                        urlBuilder.append("&BBOX=");
                        urlBuilder.append(bboxParameter);
                    }
                    // From here on getWmsServiceUrl returns this proxy URL.
                    overridenWMSServiceUrl = urlBuilder.toString();
                    // The previous route is dropped first, so each getMap call leaves a single
                    // route of this service registered.
                    if (currentRoute != null)
                        localHttpServer.removeRoute(currentRoute);
                    currentRoute = route;
                    localHttpServer.addRoute(route, new LocalHttpServer.LocalHttpServerCallback() {
                        @Override
                        public void handleCall(String route, Map<String, String> parameters, LocalHttpServer.LocalHttpServerResponse response) {
                            try {
                                // Only requests carrying a BBOX parameter are forwarded; for
                                // others this handler sends nothing.
                                String bbox = parameters.get("BBOX");
                                if (bbox != null) {
                                    // first we take the original call registered with this route
                                    String decodedCall = call;
                                    // then we replace the existing BBOX by the new one
                                    String referenceBBOX = extractBBOXParamFromUrl(decodedCall);
                                    // and this is the call we'll send to the WMS server
                                    String finalCall = referenceBBOX != null ? decodedCall.replace(referenceBBOX, bbox) : decodedCall;
                                    // Example: if call holds BBOX=0,0,10,10 and the request brings
                                    // 5,5,6,6, the WMS server receives the same call with
                                    // BBOX=5,5,6,6. String.replace swaps every occurrence of the
                                    // reference text.
                                    networkManager.get(finalCall, new NetworkManager.NetworkManagerCallback() {
                                        @Override
                                        public void handleSuccess(NetworkResponse networkResponse) {
                                            response.send(200, null, "image/png", networkResponse.getData());
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error, NetworkResponse networkResponse) {
                                            // Failures are also answered with status 200 and the
                                            // failure response body, typed as image/png.
                                            response.send(200, null, "image/png", networkResponse.getData());
                                        }

                                        @Override
                                        public void handleProgress(long progress, long total) {
                                            // nop
                                        }
                                    });
                                }

                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    // nop
                }
            }
        }
    }

    /**
     * Only SERVICE, map and VERSION are kept from the configured URL; other parameters such as
     * LAYERS are left out of this request. The result goes into the format list rather than being
     * returned.
     */
    public void getCapabilities() {

        Map<String, List<String>> parameters = URLUtils.extractParameters(wmsServiceUrl, false);
        StringBuilder requestUrlBuilder = new StringBuilder(URLUtils.getUrlWithoutParams(wmsServiceUrl));

        if (parameters.get("SERVICE") != null) {
            requestUrlBuilder.append("?SERVICE=");
            requestUrlBuilder.append(String.join(",", parameters.get("SERVICE")));
        }
        if (parameters.get("map") != null) {
            requestUrlBuilder.append("&map=");
            requestUrlBuilder.append(String.join(",", parameters.get("map")));
        }
        if (parameters.get("VERSION") != null) {
            requestUrlBuilder.append("&VERSION=");
            requestUrlBuilder.append(String.join(",", parameters.get("VERSION")));
        }
        requestUrlBuilder.append("&REQUEST=GetCapabilities");

        networkManager.get(requestUrlBuilder.toString(), new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {
                asyncManager.executeOnce(new AsyncManagerTask() {
                    @Override
                    protected void doExecute() {
                        try {
                            // Entity expansion and external entities are turned off; if the parser
                            // rejects a feature name, that setting is skipped and parsing still
                            // proceeds.
                            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                            // do not resolve external entities from the remote document
                            builderFactory.setExpandEntityReferences(false);
                            try {
                                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (ParserConfigurationException ignored) {
                            }
                            DocumentBuilder builder = builderFactory.newDocumentBuilder();
                            Document command = builder.parse(new ByteArrayInputStream(response.getData()));
                            // Only the first GetFeatureInfo element is read. If the document has
                            // none, item(0) is null and the resulting exception is swallowed,
                            // leaving format unchanged.
                            NodeList root = command.getElementsByTagName("GetFeatureInfo").item(0).getChildNodes();
                            for (int i = 0; i < root.getLength(); i++) {
                                if (root.item(i).getNodeName().equals("Format")) { //Format is list of supported format
                                    Node format = root.item(i).getFirstChild();
                                    // Each Format child adds the text of its first child node;
                                    // duplicates from repeated calls do no harm because
                                    // getFeatureInfo only tests membership.
                                    WMSService.this.format.add(format.getTextContent());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse response) {
                // On failure the format list stays empty, so getFeatureInfo sends no INFO_FORMAT.
                System.out.println(error + "," + response);
            }

            @Override
            public void handleProgress(long progress, long total) {

            }
        });
    }

    /**
     * Removes the proxy route; overridenWMSServiceUrl and currentRoute keep their values.
     */
    public void unload() {
        if (currentRoute != null)
            localHttpServer.removeRoute(currentRoute);
    }

    /**
     * Features are extracted with every filtering option null. Each one receives the touch
     * location through setLocation, is tagged with datasourceId and made non-editable before the
     * factory builds map elements from the whole list.
     */
    private List<MapElement> createMapElementFromJSON(JSONMap geoJSONJSONMap, Location location) {
        List<MapObject> mapObjects = geoJSONService.extractFeaturesFromGeoJSONDocument(geoJSONJSONMap, null, null, null, null, null);
        if (!mapObjects.isEmpty()) {
            for (MapObject mapObject : mapObjects) {
                mapObject.setLocation(location);
                mapObject.setFromEvoualaDatasourceId(datasourceId);
                mapObject.setEditable(false);
            }
        }
        return mapElementFactory.createFor(mapObjects, false, false, false, bitmapRepository, projectionProxy, false);
    }

    // parameter names are matched case-insensitively
    private String extractBBOXParamFromUrl(String url) {
        // Returns the single BBOX value, or null when the URL has none or carries it more than
        // once.
        Map<String, List<String>> params = URLUtils.extractParameters(url, true);
        List<String> bboxParameter = params.get("bbox");
        if (bboxParameter != null && bboxParameter.size() == 1)
            return bboxParameter.get(0);
        return null;
    }

}
