/*
 * Fetches tiles over the network through AssetManager, filling placeholders in a URL template.
 * initialize must run first: it resolves the template and the protocol from the tile detail. Each
 * load first checks the network policy, which allows cellular data or requires Wi-Fi. If downloads
 * are not allowed or no URL exists, the caller gets success with null bytes rather than an error.
 * The asset callback hands the bytes of the fetched asset back, and errors are passed on
 * unchanged.
 */
package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.resource.ResourceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FromTileServerTileLoader implements TileLoader {

    /**
     * Null when the tile detail has no server URL; the load methods then return null bytes instead
     * of making a request.
     */
    private String tileServerUrl;
    private MapTileDetail.TileServerProtocol tileServerProtocol;
    private final AssetManager assetManager;
    private final ResourceManager resourceManager;
    private final NetworkManager networkManager;
    private final ApplicationConfiguration applicationConfig;
    private final MapTileDetail mapTileDetail;

    public FromTileServerTileLoader(AssetManager assetManager, ResourceManager resourceManager, NetworkManager networkManager, final ApplicationConfiguration applicationConfiguration, MapTileDetail mapTileDetail) {
        this.assetManager = assetManager;
        this.resourceManager = resourceManager;
        this.networkManager = networkManager;
        this.applicationConfig = applicationConfiguration;
        this.mapTileDetail = mapTileDetail;
    }

    @Override
    public void initialize() {
        if (this.mapTileDetail.getTileServerUrl() != null) {
            // The template is resolved through ResourceManager, not taken from the default value
            // as WMSTileProvider does.
            this.tileServerUrl = this.resourceManager.getString(this.mapTileDetail.getTileServerUrl());
        } else {
            this.tileServerUrl = null;
        }
        this.tileServerProtocol = this.mapTileDetail.getTileServerProtocol();
        // With no protocol set, XYZ is used, so y is substituted unchanged.
        if (this.tileServerProtocol == null) {
            this.tileServerProtocol = MapTileDetail.TileServerProtocol.XYZ;
        }
    }

    @Override
    public void deinitialize() {
        // Nothing to do.
    }

    @Override
    public void loadTile(int x, int y, int zoom, final TileLoaderCallback callback) {
        // Downloads go ahead when the configuration allows cellular data or the current connection
        // is Wi-Fi. In every other case the network is not touched.
        if (this.applicationConfig.isCanDownloadTilesOverCellularNetwork() || NetworkManager.NetworkConnectionType.WIFI.equals(this.networkManager.getConnectionType())) {
            if (this.tileServerUrl != null) {
                String tilePathUrl = this.tileServerUrl.replace("{x}", String.valueOf(x));
                if (MapTileDetail.TileServerProtocol.TMS.equals(this.tileServerProtocol)) {
                    // TMS counts rows from the other edge, so y becomes 2^zoom - y - 1. For zoom 3
                    // and y 2 that is 8 - 2 - 1 = 5. Since {y} is already replaced here, the
                    // unconditional replace below finds nothing in the TMS case.
                    tilePathUrl = tilePathUrl.replace("{y}", String.valueOf((int)(Math.pow(2.0, (double)zoom) - y - 1.0)));
                }
                tilePathUrl = tilePathUrl.replace("{y}", String.valueOf(y));
                // Only the {x}, {y} and {z} placeholders are filled; any other placeholder in the
                // template stays as it is.
                tilePathUrl = tilePathUrl.replace("{z}", String.valueOf(zoom));
                // See if the tile exists on the local cache.
                this.assetManager.loadAsset(tilePathUrl, true, NetworkRequest.Priority.LOW, false, false, true, true, new AssetManager.AssetLoadedCallback() {
                    // A null asset becomes null bytes, which the caller handles as no tile.
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        byte[] tileBytes = null;
                        if (asset != null) {
                            tileBytes = asset.getBytes();
                        }
                        callback.handleSuccess(tileBytes);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // The AssetManager error is passed on unchanged to the caller.
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    // With no template there is nothing to request, so the caller gets success
                    // with null bytes, not an error.
                    callback.handleSuccess(null);
                }
            }
        } else {
            // Here success with null stands for "not allowed on this network", so a caller that
            // moves on when it gets null bytes does not treat this as an error.
            callback.handleSuccess(null);
        }
    }

    @Override
    public void loadTile(int x, int y, int zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, final TileLoaderCallback callback) {
        if (this.applicationConfig.isCanDownloadTilesOverCellularNetwork() || NetworkManager.NetworkConnectionType.WIFI.equals(this.networkManager.getConnectionType())) {
            if (this.tileServerUrl != null) {
                // Locale.ROOT makes the decimal separator '.' whatever the device locale. The
                // pattern keeps up to 8 fractional digits and drops trailing zeros: 3.0 gives "3",
                // 12.5 gives "12.5" and 1.123456789 gives "1.12345679".
                DecimalFormat decimalFormat = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // The four values go in the order top-left latitude, top-left longitude,
                // bottom-right latitude, bottom-right longitude, each unchanged. The {x}, {y} and
                // {z} placeholders are not filled on this path.
                String tilePathUrl = this.tileServerUrl.replace("{bbox-epsg-3857}",
                    decimalFormat.format(topLeftLatitude) + "," +
                            decimalFormat.format(topLeftLongitude) + "," +
                            decimalFormat.format(bottomRightLatitude) + "," +
                            decimalFormat.format(bottomRightLongitude)
                );
                // See if the tile exists on the local cache.
                this.assetManager.loadAsset(tilePathUrl, true, NetworkRequest.Priority.LOW, false, false, true, true, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        byte[] tileBytes = null;
                        if (asset != null) {
                            tileBytes = asset.getBytes();
                        }
                        callback.handleSuccess(tileBytes);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.handleSuccess(null);
                }
            }
        } else {
            callback.handleSuccess(null);
        }
    }

    @Override
    public void loadMapboxFile(String url, int x, int y, int z, final TileLoaderCallback callback) {
        if (this.applicationConfig.isCanDownloadTilesOverCellularNetwork() || NetworkManager.NetworkConnectionType.WIFI.equals(this.networkManager.getConnectionType())) {
            if (url != null) {
                // The template comes from the caller, not from initialize, and y is never flipped
                // here, whatever the configured protocol.
                String tilePathUrl = url.replace("{x}", String.valueOf(x));
                tilePathUrl = tilePathUrl.replace("{y}", String.valueOf(y));
                tilePathUrl = tilePathUrl.replace("{z}", String.valueOf(z));
                // See if the tile exists on the local cache.
                this.assetManager.loadAsset(tilePathUrl, true, NetworkRequest.Priority.LOW, false, false, true, true, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        byte[] tileBytes = null;
                        if (asset != null) {
                            tileBytes = asset.getBytes();
                        }
                        callback.handleSuccess(tileBytes);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.handleSuccess(null);
                }
            }
        } else {
            callback.handleSuccess(null);
        }
    }
}
