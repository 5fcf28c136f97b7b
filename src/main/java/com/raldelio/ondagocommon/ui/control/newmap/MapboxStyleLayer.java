/*
 * Serves a Mapbox style through the local HTTP server. The style URL gets a route, and so does
 * every source, glyph, sprite and tile URL found in fetched style JSON; each route fetches the
 * remote file through the style provider on every request. JSON is rewritten so its URLs point at
 * these local routes, which lets the map load everything through localhost. All route paths are
 * recorded in styleUrls, mapped to their remote URLs, and removed again on unload. Routes are
 * added during construction, and again whenever a fetched JSON file is parsed.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.ui.tile.MapboxFile;
import com.raldelio.ondagocommon.ui.tile.MapboxStyleProvider;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class MapboxStyleLayer extends NewMapControlLayer<Void> {

    /**
     * Random for each instance, this keeps the local paths of two layers with the same style id
     * apart.
     */
    private final String internalUUID = UUID.randomUUID().toString();

    /**
     * Maps each local route path to the remote URL it proxies, for every route this layer added;
     * internalUnload walks its keys.
     */
    private final SimpleJSONMap styleUrls = new SimpleJSONMap();
    /**
     * Maps a local route path to the glyph URL most recently resolved for it by a request.
     */
    private final SimpleJSONMap glyphs = new SimpleJSONMap();
    private final LocalHttpServer httpServer;
    private final MapboxStyleProvider styleProvider;

    public MapboxStyleLayer(AsyncManager asyncManager, String styleId, LocalHttpServer httpServer, MapboxStyleProvider styleProvider, String styleVersionUrl) {
        super(styleId, null, null, null,null,
                null, null, null,null,
                null, asyncManager, null, null);
        this.httpServer = httpServer;
        this.styleProvider = styleProvider;

        // The first route is registered during construction; addRoute always uses httpServer, so
        // it must be non-null here.
        addRoute(getUrl(), styleVersionUrl);
    }

    public String getUrl() {
        if (styleProvider != null && !styleProvider.isLocalHostServerSupported()) {
            return styleProvider.getServiceUrl();
        } else {
            return "http://localhost:" + Integer.toString(httpServer.getListeningPort()) + "/" + internalUUID + "/" + getId();
        }
    }

    public String getRemoteTilesetUrl() {
        return styleProvider.getServiceUrl();
    }

    @Override
    protected void internalUnload() {
        for (String url : styleUrls.keySet()) {
            httpServer.removeRoute(url);
        }
    }

    public SimpleJSONMap getStyleUrls() {
        return styleUrls;
    }

    public SimpleJSONMap getGlyphs() {
        return glyphs;
    }

    /**
     * Records the path, parses the remote file ahead of time when it is plain JSON, then installs
     * a request handler; each path is registered only once.
     */
    private void addRoute(String path, String styleVersionUrl) {
        // Also stops JSON parsing from registering a path again when the same URL appears twice,
        // e.g. a sprite referenced from two fetched files.
        if (styleUrls.hasValue(path)) {
            // we already parsed this URL
            return;
        }
        styleUrls.put(path, styleVersionUrl);

        retrieveAndParseMapboxFile(styleVersionUrl);

        httpServer.addRoute(path, (requestPath, params, callback) -> {
            // Tile coordinates default to 0 for requests that are not tiles; y and z are read
            // whenever x is present.
            int x = 0;
            int y = 0;
            int z = 0;
            if (params.containsKey("x")) {
                x = Integer.parseInt(params.get("x"));
                y = Integer.parseInt(params.get("y"));
                z = Integer.parseInt(params.get("z"));
            }

            String url = styleVersionUrl;
            // Glyph requests fill the URL template with the encoded font stack and range. For
            // example, "{fontstack}/{range}.pbf" with "Open Sans" and "0-255" becomes
            // "Open+Sans/0-255.pbf". The result is also stored in glyphs under this path.
            if (params.containsKey("fontstack") && params.containsKey("range")) { // glyphs
                String fontstack = params.get("fontstack");
                String range = params.get("range");
                url = styleVersionUrl.replace("{fontstack}", URLEncoder.encode(fontstack)).replace("{range}", URLEncoder.encode(range));
                glyphs.put(path, url);
            }

            styleProvider.getStyle(url, x, y, z, mapboxFile -> {
                // If the provider returns no file or no data, the answer is 400 with a single zero
                // byte.
                if (mapboxFile == null || mapboxFile.getData() == null) {
                    byte[] error = new byte[1];
                    error[0] = 0;
                    callback.send(400, null, "application/octet-stream", error);
                    return;
                }
                // The content type comes from the remote URL, checked in the order .json, .pbf,
                // .png. JSON is rewritten before sending so its nested URLs also resolve locally.
                if (styleVersionUrl.contains(".json")) {
                    String json = parseUrlsFromJsonAndReturnModifiedJson(mapboxFile);
                    callback.send(200, null, "application/json", json.getBytes(StandardCharsets.UTF_8));
                } else if (styleVersionUrl.contains(".pbf")) {
                    callback.send(200, null, "application/x-protobuf", mapboxFile.getData());
                } else if (styleVersionUrl.contains(".png")) {
                    callback.send(200, null, "image/png", mapboxFile.getData());
                } else {
                    callback.send(200, null, "application/octet-stream", mapboxFile.getData());
                }
            });
        });
    }

    /**
     * Fetches a plain JSON file once so its nested routes are registered ahead of any request; the
     * rewritten text is discarded.
     */
    private void retrieveAndParseMapboxFile(String styleVersionUrl) {
        if (styleVersionUrl.contains("##test##")) {
            return;
        }
        // templated URLs are only resolved per request
        if (styleVersionUrl.contains("{") && styleVersionUrl.contains("}")) {
            return;
        }

        // Coordinates are 0,0,0 because a URL without placeholders needs no tile position.
        styleProvider.getStyle(styleVersionUrl, 0, 0, 0, mapboxFile -> {
            if (mapboxFile == null || mapboxFile.getData() == null) {
                return;
            }
            if (styleVersionUrl.contains(".json")) {
                parseUrlsFromJsonAndReturnModifiedJson(mapboxFile);
            }
        });
    }

    public MapboxStyleProvider getStyleProvider() {
        return styleProvider;
    }

    /**
     * Decodes the raw bytes as UTF-8 and, using the parsed JSON, registers a local route for each
     * remote URL it finds, replacing those URLs in the text.
     */
    private String parseUrlsFromJsonAndReturnModifiedJson(MapboxFile mapboxFile) {
        String input = new String(mapboxFile.getData(), StandardCharsets.UTF_8);
        String output = input;
        String httpServerPort = Integer.toString(httpServer.getListeningPort());
        if (mapboxFile.getJson() != null) {
            if (mapboxFile.getJson().hasValue("sources")) {
                SimpleJSONMap sources = (SimpleJSONMap) mapboxFile.getJson().getMap("sources");
                for (String id : sources.keySet()) {
                    SimpleJSONMap source = (SimpleJSONMap) sources.getMap(id);
                    if (source.hasValue("url")) {
                        String originalUrl = source.getString("url");
                        // The local path ends in the Java hash of the remote URL, so the same URL
                        // always maps to the same path within this layer.
                        String newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + originalUrl.hashCode();
                        addRoute(newUrl, originalUrl);
                        output = output.replace(originalUrl, newUrl);
                    }
                }
            }
            // For each layer using text-font, adds routes for glyph ranges 0-255 and 8192-8447 of
            // its comma-joined font stack; the text itself is not changed for these routes.
            if (mapboxFile.getJson().hasValue("layers") && mapboxFile.getJson().hasValue("glyphs")) {
                String glyphs = mapboxFile.getJson().getString("glyphs");
                for (SimpleJSONMap layer : (Iterable<SimpleJSONMap>) (Iterable) mapboxFile.getJson().getList("layers")) {
                    if (layer.hasValue("layout") && layer.getMap("layout").hasValue("text-font")) {
                        List<String> fontStack = layer.getMap("layout").getList("text-font").toStringList();
                        String url = glyphs.replace("{fontstack}", URLEncoder.encode(String.join(",", fontStack))).replace("{range}", "0-255");
                        String newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + url.hashCode();
                        addRoute(newUrl, url);
                        url = glyphs.replace("{fontstack}", URLEncoder.encode(String.join(",", fontStack))).replace("{range}", "8192-8447");
                        newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + url.hashCode();
                        addRoute(newUrl, url);
                    }
                }
            }
            if (mapboxFile.getJson().hasValue("glyphs")) {
                String originalUrl = mapboxFile.getJson().getString("glyphs");
                String newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + originalUrl.hashCode();
                // Template placeholders become trailing path segments, so a glyphs template with
                // both ends in ".../<hash>/{fontstack}/{range}".
                if (originalUrl.contains("{fontstack}")) {
                    newUrl = newUrl + "/{fontstack}";
                }
                if (originalUrl.contains("{range}")) {
                    newUrl = newUrl + "/{range}";
                }
                addRoute(newUrl, originalUrl);
                output = output.replace(originalUrl, newUrl);
            }
            if (mapboxFile.getJson().hasValue("sprite")) {
                String originalUrl = mapboxFile.getJson().getString("sprite");
                String newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + originalUrl.hashCode();
                addRoute(newUrl, originalUrl);
                output = output.replace(originalUrl, newUrl);
            }
            if (mapboxFile.getJson().hasValue("tiles")) {
                SimpleJSONList tilesList = (SimpleJSONList) mapboxFile.getJson().getList("tiles");
                for (String originalUrl : tilesList.toStringList()) {
                    String newUrl = "http://localhost:" + httpServerPort + "/" + internalUUID + "/" + getId() + "/" + originalUrl.hashCode();
                    if (originalUrl.contains("{x}")) {
                        newUrl = newUrl + "/{x}";
                    }
                    if (originalUrl.contains("{y}")) {
                        newUrl = newUrl + "/{y}";
                    }
                    if (originalUrl.contains("{z}")) {
                        newUrl = newUrl + "/{z}";
                    }
                    addRoute(newUrl, originalUrl);
                    // Plain text replacement changes every occurrence of the URL in the JSON, not
                    // only this field.
                    output = output.replace(originalUrl, newUrl);
                }
            }
        }
        // When the file has no parsed JSON, the input text is returned unchanged.
        return output;
    }

    @Override
    protected boolean isFillLayerNeeded(List<Void> voids) {
        return false;
    }

    @Override
    protected List<String> getStrokePatternStrings(List<Void> voids) {
        return null;
    }
}
