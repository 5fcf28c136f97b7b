/*
 * Builds tile and style providers that share one TileLoaderFactory, bitmap factory and JSON
 * parser. One create picks a provider for a map from the tile type in its projection's tile
 * detail. The other builds a fresh tile detail from a Datasource's URL, image format and protocol
 * and wraps it in a style, WMS or OSM provider.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapProjection;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;

public class TileProviderFactory {
    private final TileLoaderFactory tileLoaderFactory;
    private final GenericBitmapFactory bitmapFactory;
    private final JSONParser jsonParser;

    public TileProviderFactory(TileLoaderFactory tileLoaderFactory, GenericBitmapFactory bitmapFactory, JSONParser jsonParser) {
        this.tileLoaderFactory = tileLoaderFactory;
        this.bitmapFactory = bitmapFactory;
        this.jsonParser = jsonParser;
    }

    /**
     * Returns null rather than throwing when the bundle, the map, its projection implementation,
     * its projection or its tile detail is missing, or when the tile type is none of OSM, ONDAGO
     * and WMS.
     */
    public TileProvider create(MapBundle mapBundle, Map map, String tileServerUrl) {

        if (mapBundle == null || map == null)
            return null;

        if (map.getProjectionImplementation() == null)
            return null;

        MapProjection projection = map.getProjection();
        if (map.getProjection() == null)
            return null;

        MapTileDetail mapTileDetail = projection.getMapTileDetail();
        if (mapTileDetail == null)
            return null;

        TileProvider tileProvider;
        if (mapTileDetail.getTileType() == MapTileDetail.MapTileType.OSM) {
            // OSM maps are built with missing-tile building off, so their getTile loads each tile
            // directly at the rounded zoom scale.
            tileProvider = new OpenStreetMapTileProvider(mapBundle, map, map.getMissingTileBackgroundColor(), tileLoaderFactory, false, tileServerUrl, bitmapFactory);
        } else if (mapTileDetail.getTileType() == MapTileDetail.MapTileType.ONDAGO) {
            tileProvider = new OndagoTileProvider(mapBundle, map, map.getMissingTileBackgroundColor(), tileLoaderFactory, bitmapFactory);
        } else if (mapTileDetail.getTileType() == MapTileDetail.MapTileType.WMS) {
            tileProvider = new WMSTileProvider(mapBundle, map, tileLoaderFactory, tileServerUrl);
        } else {
            tileProvider = null;
        }

        return tileProvider;
    }

    public TileLoaderFactory getTileLoaderFactory() {
        return tileLoaderFactory;
    }

    public FileProvider create(Datasource datasource) {
        MapTileDetail tileDetail = new MapTileDetail();

        // A MAPBOX_STYLE or WMS_SERVICE type returns here; every other type becomes an OSM
        // provider built from the detail alone.
        if (datasource.getType() == Datasource.Type.MAPBOX_STYLE) {
            tileDetail.setTileServerUrl(new MultiValue<>(datasource.getUrl()));
            return new MapboxStyleProvider(getTileLoaderFactory(), tileDetail, jsonParser);
        } else if (datasource.getType() == Datasource.Type.WMS_SERVICE) {
            tileDetail.setTileServerProtocol(MapTileDetail.TileServerProtocol.WMS);
            tileDetail.setTileServerUrl(new MultiValue<>(datasource.getUrl()));
            tileDetail.setImageFormat(datasource.getImageFormat());
            return new WMSTileProvider(getTileLoaderFactory(), tileDetail);
        }

        // Equals is called on the constant, so a null protocol falls through to XYZ.
        if (Datasource.TileServerProtocol.TMS.equals(datasource.getTileServerProtocol())) {
            tileDetail.setTileServerProtocol(MapTileDetail.TileServerProtocol.TMS);
        } else if (Datasource.TileServerProtocol.WMS.equals(datasource.getTileServerProtocol())) {
            tileDetail.setTileServerProtocol(MapTileDetail.TileServerProtocol.WMS);
        } else {
            tileDetail.setTileServerProtocol(MapTileDetail.TileServerProtocol.XYZ);
        }

        // The OSM provider reads its service URL from this MultiValue's default value.
        tileDetail.setTileServerUrl(new MultiValue<>(datasource.getUrl()));
        tileDetail.setImageFormat(datasource.getImageFormat());

        // The detail sets only protocol, URL and image format, so zoom limits, tile size and
        // device scale are whatever a new MapTileDetail holds.
        return new OpenStreetMapTileProvider(getTileLoaderFactory(), tileDetail, bitmapFactory);
    }
}
