/*
 * Serves WMS imagery to the map through a route on a local HTTP server. At construction it
 * registers a callback under the URL from getTilesetUrl. For each request carrying a bounding box
 * and x/y/z coordinates, the callback maps the coordinates through the projection proxy and
 * fetches the tile from the WMS tile provider. It replies with image bytes or a 404. The route is
 * removed when the layer unloads or its data listener is cleared, and removal finds it only if
 * getTilesetUrl still returns the value used at registration.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.raldelio.ondagocommon.ui.tile.WMSTileProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WMSLayer extends NewMapControlLayer<Void> {

    /**
     * Random per instance and placed in the local route path, so two layers with the same id still
     * get separate routes.
     */
    private final String internalUUID = UUID.randomUUID().toString();
    private final WMSTileProvider tileProvider;
    private final LocalHttpServer httpServer;
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Only reported by getTileSize; the request handler does not read it.
     */
    private final int tileSize;

    /**
     * Supplies the highest zoom the tile handler will serve.
     */
    private final FeatureAvailabilityManager featureAvailabilityManager;

    public WMSLayer(String id, ProjectionProxy projectionProxy,
                    AsyncManager asyncManager, WMSTileProvider tileProvider,
                    LocalHttpServer httpServer,
                    GenericBitmapFactory bitmapFactory, int tileSize, FeatureAvailabilityManager featureAvailabilityManager) {
        // Passes no data streams, predicates, styles, hideable or converter: the layer carries no
        // entities, which matches its Void item type.
        super(id, null, null, projectionProxy, null, null, null, null, null, null, asyncManager, null, null);
        this.tileProvider = tileProvider;
        this.httpServer = httpServer;
        this.bitmapFactory = bitmapFactory;
        this.tileSize = tileSize;
        this.featureAvailabilityManager = featureAvailabilityManager;

        // Must run last, because getTilesetUrl reads tileProvider and httpServer, which are
        // assigned just above.
        setup();
    }

    @Override
    protected void internalUnload() {
        // Removes the route that setup registered, using the same URL computation.
        httpServer.removeRoute(getTilesetUrl());
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /**
     * A provider that reports no localhost support is used through its own service URL. Otherwise,
     * including when the provider is null, the URL points at the local server and is built from
     * the port, the per-instance UUID and the layer id. It ends with placeholders for the bbox and
     * tile coordinates, which reach the handler as request params.
     */
    public String getTilesetUrl() {
        if (tileProvider != null && !tileProvider.isLocalHostServerSupported()) {
            return tileProvider.getServiceUrl();
        } else {
            return "http://localhost:"
                    + Integer.toString(httpServer.getListeningPort()) + "/"
                    + internalUUID + "/" + getId()
                    + "/tiles/{bbox-epsg-3857}/{x}/{y}/{z}";
        }
    }

    public String getRemoteTilesetUrl() {
        return tileProvider.getServiceUrl();
    }

    /**
     * XYZ tiling, matching the {x}/{y}/{z} placeholders in the local URL.
     */
    public String getScheme() {
        return "xyz";
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    protected List<NewMapControlStyle> retrieveActiveStyles() {
        return null;
    }

    @Override
    protected boolean isFillLayerNeeded(List<Void> items) {
        return false;
    }

    @Override
    protected List<String> getStrokePatternStrings(List<Void> items) {
        return null;
    }

    @Override
    public void setDataListener(
            NewMapControlLayerDataListener newMapControlLayerListener) {
        // Clearing the listener also drops the tile route, as internalUnload does.
        super.setDataListener(newMapControlLayerListener);

        if (newMapControlLayerListener == null) {
            httpServer.removeRoute(getTilesetUrl());
        }
    }

    private void setup() {
        httpServer.addRoute(getTilesetUrl(),
                new LocalHttpServer.LocalHttpServerCallback() {

                    @Override
                    public void handleCall(String relativeUrl, Map<String, String> params,
                                           final LocalHttpServer.LocalHttpServerResponse response) {
                        // The bbox arrives as comma-separated numbers read in west, south, east,
                        // north order; a non-numeric value or fewer than four parts throws out of
                        // the callback.
                        String bboxString = params.get("bbox-epsg-3857");
                        String[] bboxArray = bboxString != null ? bboxString.split(",") : null;
                        String xCoordString = params.get("x");
                        String yCoordString = params.get("y");
                        String zCoordString = params.get("z");

                        if (bboxArray != null && xCoordString != null && yCoordString != null && zCoordString != null) {
                            double west = Double.parseDouble(bboxArray[0]);
                            double south = Double.parseDouble(bboxArray[1]);
                            double east = Double.parseDouble(bboxArray[2]);
                            double north = Double.parseDouble(bboxArray[3]);

                            int x = Integer.parseInt(xCoordString);
                            int y = Integer.parseInt(yCoordString);
                            int z = Integer.parseInt(zCoordString);

                            // Negative x or y, or a zoom above the allowed maximum, is answered
                            // with 404 and a one-byte body, and the provider is not called.
                            if (!(x < 0 || y < 0 || z > featureAvailabilityManager.getMaxAllowedOSMZoom())) {
                                OSMTile osmTile = new OSMTile(x, y, z);
                                // Only the tile address is converted by the projection proxy; the
                                // bbox is passed to the provider unchanged.
                                OSMTile mapTile = getProjectionProxy().toMapOSMTile(osmTile);

                                tileProvider.getTile(mapTile.getX(), mapTile.getY(),
                                        mapTile.getZoom(), west, south, east, north,
                                        new TileProvider.TileProviderCallback() {

                                            @Override
                                            public void handleTile(Tile tile) {
                                                // Three tile layouts are handled: a single cell
                                                // sends its bitmap bytes, a single render unit sends
                                                // that unit's bytes, and anything else is drawn into
                                                // one bitmap by the factory. The MIME type comes
                                                // from the provider's format, e.g. "PNG" gives
                                                // "image/png".
                                                String mimeType = "image/" + tileProvider.getImageFormat().toLowerCase();

                                                int statusCode = 404;
                                                byte[] bitmapData = null;

                                                if (tile != null) {
                                                    if (tile.getNbColumns() == 1 && tile.getNbRows() == 1) {
                                                        bitmapData = tile.getBitmapData(0, 0);
                                                        // A null cell bitmap sends 404 with the octet-stream
                                                        // type and a null body.
                                                        response.send(bitmapData != null ? 200 : statusCode, null,
                                                                bitmapData == null ? "application/octet-stream" : mimeType,
                                                                bitmapData);
                                                    } else {
                                                        if (tile.getRenderUnits() != null &&
                                                                tile.getRenderUnits().size() == 1) {
                                                            bitmapData = tile.getRenderUnits().get(0).getBitmapData();
                                                            // Here an empty byte array also counts as missing,
                                                            // unlike the single-cell branch, which sends any
                                                            // non-null array with 200.
                                                            boolean hasData = bitmapData != null && bitmapData.length > 0;
                                                            response.send(hasData ? 200 : statusCode, null,
                                                                    hasData ? mimeType : "application/octet-stream",
                                                                    bitmapData);
                                                        } else {
                                                            GenericBitmap bitmap = bitmapFactory
                                                                    .renderTileToBitmap(tile);

                                                            if (bitmap != null) {
                                                                response.send(200, null, mimeType,
                                                                        bitmap.toByteArray());
                                                            } else {
                                                                response.send(404, null, mimeType, new byte[] {0x0});
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    // No tile at all: 404 with the image type and a
                                                    // single zero byte.
                                                    response.send(404, null, "image/" + tileProvider.getImageFormat().toLowerCase(), new byte[] {0x0});
                                                }
                                            }
                                        });
                            } else {
                                response.send(404, null, "image/" + tileProvider.getImageFormat().toLowerCase(), new byte[] {0x0});
                            }
                        }
                    }
                });
    }

    /**
     * Always false, since the layer takes no items from a stream.
     */
    @Override
    public boolean isProcessingDataFromStream(List<Void> items) {
        return false;
    }

    /**
     * Tiles are produced per request by the route handler registered in setup.
     */
    @Override
    public boolean isSupportingOnDemandContent() {
        return true;
    }
}
