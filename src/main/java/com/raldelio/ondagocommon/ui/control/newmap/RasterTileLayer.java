/*
 * Serves raster map tiles to the map through a local HTTP route. The constructor registers a
 * handler on the LocalHttpServer under the URL from getTilesetUrl. The handler maps each requested
 * z/x/y tile through the ProjectionProxy, fetches it asynchronously from the TileProvider, and
 * answers with image bytes or a 404. A fetched tile comes back as a single bitmap, a single render
 * unit, or a composite rendered through the GenericBitmapFactory. When edge clipping is on,
 * single-bitmap tiles are painted with the map background colour wherever they fall outside the
 * visible map area. Unloading the layer or clearing its data listener removes the route, each by
 * recomputing the same URL.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.ui.tile.FileProvider;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.raldelio.ondagocommon.utils.OSMUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uses Void as its data type because tiles come from the route, not from layer data; the pattern
 * and style hooks below return null or false.
 */
public class RasterTileLayer extends NewMapControlLayer<Void> {

    /**
     * Cast from the FileProvider passed in, so construction throws ClassCastException for a
     * non-null provider that is not a TileProvider.
     */
    private final TileProvider tileProvider;
    private final LocalHttpServer httpServer;
    private final GenericBitmapFactory bitmapFactory;
    private final ProjectionProxy projectionProxy;
    private final int tileSize;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    /**
     * Random for each instance and built into the route path, so two layers that share an id still
     * register different routes.
     */
    private final String internalUUID;
    /**
     * Passed through projectionProxy.toWorldZoom and truncated to int, giving the zoom at which
     * clipping compares tile positions.
     */
    private final int baseZoom;
    /**
     * Visible map size. Its corners (0,0) and (width,height) are projected to find the on-screen
     * tile range, and null turns clipping off.
     */
    private final Size mapSize;
    private final boolean clipEdgeTiles;
    /**
     * Adds a second clip pass that trims the right and bottom of the tile against the map size
     * scaled to the tile's zoom.
     */
    private final boolean clipTileExtra;
    private boolean baseMap;

    public RasterTileLayer(String layerID, FileProvider fileProvider, LocalHttpServer localHttpServer,
                           GenericBitmapFactory bitmapFactory, int tileSize, ProjectionProxy projectionProxy,
                           FeatureAvailabilityManager featureAvailabilityManager,
                           AsyncManager asyncManager, int baseZoom, Size mapSize, boolean clipEdgeTiles, boolean clipTileExtra) {
        // Only the id, projection proxy and async manager reach the base class; every other
        // collaborator argument is null for this layer.
        super(layerID, null, null, projectionProxy,
                null, null, null, null, null,
                null, asyncManager, null, null);
        // Assigned before setup(), because the route URL built there contains it.
        this.internalUUID = UUID.randomUUID().toString();
        this.tileProvider = (TileProvider) fileProvider;
        this.httpServer = localHttpServer;
        this.bitmapFactory = bitmapFactory;
        this.projectionProxy = projectionProxy;
        this.baseMap = false;
        this.tileSize = tileSize;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.baseZoom = baseZoom;
        this.mapSize = mapSize;
        this.clipEdgeTiles = clipEdgeTiles;
        this.clipTileExtra = clipTileExtra;
        // Runs last so that every field read by getTilesetUrl and by the route handler is already
        // set.
        setup();
    }

    public TileProvider getTileProvider() {
        return this.tileProvider;
    }

    public String getTilesetUrl() {
        if (this.tileProvider != null && !this.tileProvider.isLocalHostServerSupported())
            return this.tileProvider.getServiceUrl();
        else
            return "http://localhost:" + Integer.toString(this.httpServer.getListeningPort()) + "/" + this.internalUUID + "/" + getId() + "/tiles/{z}/{x}/{y}";
    }

    public String getRemoteTilesetUrl() {
            // Unlike getTilesetUrl, this ignores localhost support and throws NullPointerException
            // when tileProvider is null.
            return this.tileProvider.getServiceUrl();
    }

    public String getScheme() {
        // XYZ numbering counts tile rows from the top, which matches the OSMTile coordinates the
        // handler receives.
        return "xyz";
    }

    public boolean isBaseMap() {
        return this.baseMap;
    }

    public void setBaseMap(boolean baseMap) {
        this.baseMap = baseMap;
    }

    public int getTileSize() {
        return this.tileSize;
    }

    @Override
    protected List<String> getStrokePatternStrings(List<Void> patternData) {
        return null;
    }

    @Override
    protected boolean isFillLayerNeeded(List<Void> patternData) {
        return false;
    }

    public void setDataListener(NewMapControlLayerDataListener dataListener) {
        super.setDataListener(dataListener);
        // Clearing the listener drops the route so no more tiles are served; setting a non-null
        // listener later does not register it again, since only the constructor calls setup().
        if (dataListener == null) {
            this.httpServer.removeRoute(this.getTilesetUrl());
        }
    }

    @Override
    protected void internalUnload() {
        // Removes the route using the same URL that setup registered, because the uuid, id and
        // provider it depends on do not change.
        this.httpServer.removeRoute(this.getTilesetUrl());
    }

    private void setup() {
        this.httpServer.addRoute(this.getTilesetUrl(), new LocalHttpServer.LocalHttpServerCallback() {
            @Override
            public void handleCall(String url, Map<String, String> params, LocalHttpServer.LocalHttpServerResponse response) {
                // Every request is gated on this feature check; when it is denied, the reply is a
                // 404 with a one-byte body.
                if (featureAvailabilityManager.canShowMapBackground()) {
                    // The names x, y and z match the placeholders in the route template.
                    String xS = params.get("x");
                    String yS = params.get("y");
                    String zS = params.get("z");
                    if (xS != null && yS != null && zS != null) {
                        // Integer.parseInt throws NumberFormatException on a non-numeric value.
                        final int x = Integer.parseInt(xS);
                        final int y = Integer.parseInt(yS);
                        final int z = Integer.parseInt(zS);
                        // Negative x or y, or a zoom above the allowed maximum, gets a 404; x and
                        // y have no upper bound here.
                        if (x >= 0 && y >= 0 && z <= featureAvailabilityManager.getMaxAllowedOSMZoom()) {
                            final OSMTile tileRequest = new OSMTile(x, y, z);
                            // The request is translated into the map's own tile grid for fetching,
                            // while clipping below still uses the original request coordinates.
                            OSMTile mapTileRequest = getProjectionProxy().toMapOSMTile(tileRequest);
                            // The fetch is asynchronous, so the response is sent from handleTile
                            // and not from handleCall.
                            tileProvider.getTile(mapTileRequest.getX(), mapTileRequest.getY(),
                                    mapTileRequest.getZoom(), tileProvider.getMapDeviceScale(), tileProvider.getTileSize(),
                                    new TileProvider.TileProviderCallback() {
                                        @Override
                                        public void handleTile(Tile data) {
                                            // For example, an image format of "PNG" gives
                                            // "image/png".
                                            String mimeType = "image/" + tileProvider.getImageFormat().toLowerCase();
                                            int statusCode = 404;
                                            if (data != null) {
                                                // A one-by-one tile holds exactly one bitmap, which
                                                // is the only shape that can be clipped.
                                                if (data.getNbColumns() == 1 && data.getNbRows() == 1) {
                                                    byte[] bitmapData;
                                                    if (clipEdgeTiles) {
                                                        // toWorldZoom returns a fractional zoom, and the
                                                        // cast truncates it, so 12.7 becomes 12.
                                                        bitmapData = clipTileIfRequired(tileRequest.getX(), tileRequest.getY(), tileRequest.getZoom(),
                                                                (int) projectionProxy.toWorldZoom(baseZoom), mapSize, data.getBitmapData(0, 0),
                                                                clipTileExtra);
                                                    } else
                                                        bitmapData = data.getBitmapData(0, 0);
                                                    // A null result after clipping becomes a 404 with an
                                                    // octet-stream type instead of the image type.
                                                    statusCode = bitmapData != null ? 200 : statusCode;
                                                    response.send(statusCode, null, bitmapData == null ? "application/octet-stream" : mimeType, bitmapData);
                                                } else if (data.getRenderUnits() != null && data.getRenderUnits().size() == 1) {
                                                    byte[] bitmapData = data.getRenderUnits().get(0).getBitmapData();
                                                    // An empty byte array counts as no data, in the same
                                                    // way as null.
                                                    boolean hasData = bitmapData != null && bitmapData.length > 0;
                                                    response.send(hasData ? 200 : statusCode, null, hasData ? mimeType : "application/octet-stream", bitmapData);
                                                } else {
                                                    // Any other shape, such as a multi-cell grid, is
                                                    // composed into one bitmap and then encoded.
                                                    GenericBitmap bitmap = bitmapFactory.renderTileToBitmap(data);
                                                    if (bitmap != null) {
                                                        statusCode = 200;
                                                        response.send(statusCode, null, mimeType, bitmap.toByteArray());
                                                    } else {
                                                        response.send(statusCode, null, mimeType, new byte[]{0});
                                                    }
                                                }
                                            } else
                                                response.send(statusCode, null, "image/" + tileProvider.getImageFormat().toLowerCase(), new byte[]{0});
                                        }
                                    });
                        } else {
                            String contentType = "image/" + tileProvider.getImageFormat().toLowerCase();
                            response.send(404, null, contentType, new byte[] { 0 });
                        }
                    }
                } else {
                    String contentType = "image/" + tileProvider.getImageFormat().toLowerCase();
                    response.send(404, null, contentType, new byte[] { 0 });
                }
            }
        });
    }


    /**
     * Returns the input unchanged when worldZoom is 0 or less or mapSize is null, and returns null
     * for null data. Otherwise it decodes the bitmap, paints the background colour over the
     * off-screen parts, and re-encodes it.
     */
    private byte[] clipTileIfRequired(int x, int y, int zoom, int worldZoom, Size mapSize, byte[] bitmapData, boolean clipTileExtra) {
        if (worldZoom <= 0 || mapSize == null)
            return bitmapData;
        if (bitmapData == null)
            return null;

        GenericBitmap serverBitmap = this.bitmapFactory.createFromBytes(bitmapData, 1);
        double mapW = mapSize.getWidth();
        double mapH = mapSize.getHeight();
        Point screenTopLeft = new Point(0,0);
        Point screenBottomRight = new Point(mapW, mapH);

        // Each tile at zoom spans 2^zoomDiff world tiles per side, e.g. zoom 10 with world zoom 12
        // gives 4.
        int zoomDiff = worldZoom - zoom;
        Location tileTopLeftOriginal = OSMUtils.toLocation(x, y, zoom);
        // Nudging south-east moves the corner strictly inside the tile, so fromLocation does not
        // land in a neighbour on the boundary.
        tileTopLeftOriginal.setLatitude(tileTopLeftOriginal.getLatitude() - .00001);
        tileTopLeftOriginal.setLongitude(tileTopLeftOriginal.getLongitude() + .00001);

        OSMTile tileTopLeftWorldTile = OSMUtils.fromLocation(tileTopLeftOriginal, worldZoom);

        // The same south-east nudge on corner (x+1,y+1) lands just past the tile, so this index is
        // an exclusive end.
        Location tileBottomRightOriginal = OSMUtils.toLocation(x + 1, y + 1, zoom);
        tileBottomRightOriginal.setLatitude(tileBottomRightOriginal.getLatitude() - .00001);
        tileBottomRightOriginal.setLongitude(tileBottomRightOriginal.getLongitude() + .00001);
        OSMTile tileBottomRightWorldTileOriginal = OSMUtils.fromLocation(tileBottomRightOriginal, worldZoom);

        Location screenTopLeftLocation = this.projectionProxy.toWorldLocation(screenTopLeft);
        screenTopLeftLocation.setLatitude(screenTopLeftLocation.getLatitude() - .00001);
        screenTopLeftLocation.setLongitude(screenTopLeftLocation.getLongitude() + .00001);
        OSMTile screenTopLeftWorldTile = OSMUtils.fromLocation(screenTopLeftLocation, worldZoom);

        Location screenBottomRightLocation = this.projectionProxy.toWorldLocation(screenBottomRight);
        // This corner is nudged north-west to stay inside the screen, and the +1 below turns it
        // into an exclusive end as well.
        screenBottomRightLocation.setLatitude(screenBottomRightLocation.getLatitude() + .00001);
        screenBottomRightLocation.setLongitude(screenBottomRightLocation.getLongitude() - .00001);
        OSMTile screenBottomRightWorldTile = OSMUtils.fromLocation(screenBottomRightLocation, worldZoom);
        screenBottomRightWorldTile.setX(screenBottomRightWorldTile.getX() + 1);
        screenBottomRightWorldTile.setY(screenBottomRightWorldTile.getY() + 1);

        // These four checks find a tile lying wholly right of, below, left of or above the screen,
        // and fill the whole bitmap with the background.
        if (tileTopLeftWorldTile.getX() >= screenBottomRightWorldTile.getX()) {
            Rect rect = Rect.create(0, 0, serverBitmap.getSize().getWidth(), serverBitmap.getSize().getHeight());
            serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
        } else if (tileTopLeftWorldTile.getY() >= screenBottomRightWorldTile.getY()) {
            Rect rect = Rect.create(0, 0, serverBitmap.getSize().getWidth(), serverBitmap.getSize().getHeight());
            serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
        } else if (tileBottomRightWorldTileOriginal.getX() < screenTopLeftWorldTile.getX()) {
            Rect rect = Rect.create(0, 0, serverBitmap.getSize().getWidth(), serverBitmap.getSize().getHeight());
            serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
        } else if (tileBottomRightWorldTileOriginal.getY() < screenTopLeftWorldTile.getY()) {
            Rect rect = Rect.create(0, 0, serverBitmap.getSize().getWidth(), serverBitmap.getSize().getHeight());
            serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
        } else {
            double mul = Math.pow(2, zoomDiff);
            // Gives the pixels per world tile inside this tile, e.g. a tileSize of 256 with mul 4
            // gives 64.
            double renderedTileSize = (this.tileSize / mul);

            // Example: the tile starts at world column 400 and the screen at 402, so the first
            // 2*64 = 128 pixels on the left are filled.
            if (tileTopLeftWorldTile.getX() < screenTopLeftWorldTile.getX()) {
                Rect rect = Rect.create(0, 0, (screenTopLeftWorldTile.getX() - tileTopLeftWorldTile.getX()) * renderedTileSize, serverBitmap.getSize().getHeight());
                serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
            }
            if (tileTopLeftWorldTile.getY() < screenTopLeftWorldTile.getY()) {
                double deltaY = screenTopLeftWorldTile.getY() - tileTopLeftWorldTile.getY();
                Rect rect = Rect.create(0, 0, serverBitmap.getSize().getHeight(), deltaY * renderedTileSize);
                serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
            }
            if (tileBottomRightWorldTileOriginal.getX() > screenBottomRightWorldTile.getX()) {
                // Counts the world tiles of this tile still on screen, e.g. mul 4 with a tile end
                // of 404 and a screen end of 402 gives 2, so filling starts at 128 px.
                double deltaX = mul - (tileBottomRightWorldTileOriginal.getX() - screenBottomRightWorldTile.getX());
                Rect rect = Rect.create(deltaX * renderedTileSize, 0, serverBitmap.getSize().getWidth() - (deltaX * renderedTileSize), serverBitmap.getSize().getHeight());
                serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
            }
            if (tileBottomRightWorldTileOriginal.getY() > screenBottomRightWorldTile.getY()) {
                double deltaY = mul - (tileBottomRightWorldTileOriginal.getY() - screenBottomRightWorldTile.getY());
                Rect rect = Rect.create(0, deltaY * renderedTileSize, serverBitmap.getSize().getWidth(), serverBitmap.getSize().getHeight() - (deltaY * renderedTileSize));
                serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
            }

            if (clipTileExtra) {
                OSMTile screenTopLeftZoomTile = OSMUtils.fromLocation(screenTopLeftLocation, zoom);
                // Uses the nudged bottom-right corner, so dX and dY count tiles at zoom from the
                // screen's first tile up to the tile's exclusive end.
                OSMTile tileBottomRightZoomTile = OSMUtils.fromLocation(tileBottomRightOriginal, zoom);

                double dX = tileBottomRightZoomTile.getX() - screenTopLeftZoomTile.getX();
                double dY = tileBottomRightZoomTile.getY() - screenTopLeftZoomTile.getY();

                double zoomDif = zoom - worldZoom;
                // Scales the map size from world zoom to the tile's zoom, e.g. zoom 11 against
                // world zoom 12 gives 0.5, so a 1000x800 map becomes 500x400.
                double factor = Math.pow(2, zoomDif);

                Size tileWorldSize = new Size((float)(mapSize.getWidth() * factor), (float) (mapSize.getHeight() * factor));

                double newWidth = dX * tileSize;
                double newHeight = dY * tileSize;
                // Example: dX 2 gives 512 px against a width of 500, so clipDX is 12 and the fill
                // starts at x = 256 - 12 = 244.
                if (newWidth > tileWorldSize.getWidth()) {
                    double clipDX = (newWidth - tileWorldSize.getWidth());
                    Rect rect = Rect.create((this.tileSize - clipDX), 0, this.tileSize, this.tileSize);
                    serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
                    System.out.println("clipping: " + x + ", " + y + ", " + zoom);
                }
                if (newHeight > tileWorldSize.getHeight()) {
                    double clipDY = (newHeight - tileWorldSize.getHeight());
                    Rect rect = Rect.create(0, (this.tileSize - clipDY), this.tileSize, this.tileSize);
                    serverBitmap = this.bitmapFactory.renderRectOnImage(serverBitmap, rect, Color.MAP_TILE_BACKGROUND);
                }
            }
        }

        // Re-encoded even when no rect was painted, so the bytes returned may differ from the
        // input.
        bitmapData = serverBitmap.toByteArray();

        return bitmapData;
    }

    /**
     * A raster layer has no vector styles, so null is returned.
     */
    protected List<NewMapControlStyle> retrieveActiveStyles() {
        return null;
    }

    @Override
    public boolean isProcessingDataFromStream(List<Void> data) {
        return false;
    }
}
