/*
 * Builds a TileLoader for a map or a bare tile detail by first asking the map service for
 * installed tilesets, then assembling loaders from a tile database file or folder, matching
 * downloaded tilesets and a tile server. The result is handed to a callback instead of being
 * returned, because the tileset lookup finishes through success and failure handlers. When more
 * than one source applies, the loaders go into a PipeTileLoader in the order database or folder,
 * then tilesets, then server. A single source is returned alone, and no source yields null. Only
 * the loader handed back is initialized here.
 */
package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class TileLoaderFactory {

    // Variables
    private final FileManager fileManager;
    private final SQLiteManager sqliteManager;
    private final SettingsManager settingsManager;
    private final AssetManager assetManager;
    private final ResourceManager resourceManager;
    private final NetworkManager networkManager;
    private final ApplicationConfiguration applicationConfig;
    private final MapService mapService;
    private final FileLocator fileLocator;

    // Inner Interfaces
    public interface TileLoaderFactoryCallback {
        /**
         * Receives the assembled loader, which is null when neither a tile detail nor any tileset
         * gives a source.
         */
        void handleTileLoader(TileLoader tileLoader);
    }

    // Constructor
    public TileLoaderFactory(FileManager fileManager, SQLiteManager sqliteManager, SettingsManager settingsManager,
                             AssetManager assetManager, ResourceManager resourceManager, NetworkManager networkManager,
                             ApplicationConfiguration applicationConfig, MapService mapService, FileLocator fileLocator) {
        // The collaborators are kept only to be passed into the concrete loaders built in
        // prepareTileLoader.
        this.fileManager = fileManager;
        this.sqliteManager = sqliteManager;
        this.settingsManager = settingsManager;
        this.assetManager = assetManager;
        this.resourceManager = resourceManager;
        this.networkManager = networkManager;
        this.applicationConfig = applicationConfig;
        this.mapService = mapService;
        this.fileLocator = fileLocator;
    }

    /**
     * Map variant: the tile detail is later taken from the map's projection, and the server URL is
     * used as given.
     */
    public void createTileLoader(MapBundle mapBundle, Map map, String tileServerUrl, TileLoaderFactoryCallback callback) {
        // Create the TileLoader
        internalCreateTileLoader(mapBundle, map, null, tileServerUrl, callback);
    }

    /**
     * Detail variant: no bundle or map ids are known, so tilesets are looked up with null ids, and
     * the detail's server URL goes through resourceManager.getString before use, or stays null.
     */
    public void createTileLoader(MapTileDetail mapTileDetail, TileLoaderFactoryCallback callback) {
        // Create the TileLoader
        internalCreateTileLoader(null, null, mapTileDetail, mapTileDetail.getTileServerUrl() != null ? resourceManager.getString(mapTileDetail.getTileServerUrl()) : null, callback);
    }

    // Helpers
    private void internalCreateTileLoader(final MapBundle mapBundle, final Map map, final MapTileDetail providedMapTileDetail, final String tileServerUrl, final TileLoaderFactoryCallback callback) {
        // The third argument only tells the service whether a server URL is known. Success and
        // failure both invoke the callback, so a failed lookup still yields a loader built from
        // the detail and server alone.
        mapService.loadInstalledTilesets(mapBundle != null ? mapBundle.getId() : null, map != null ? map.getId() : null, tileServerUrl != null, new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
            @Override
            public void handleSuccess(List<MapTileset> data) {
                // Create the tile Loader
                TileLoader tileLoader = prepareTileLoader(mapBundle, map, providedMapTileDetail, data, tileServerUrl);
                callback.handleTileLoader(tileLoader);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Create the tile Loader only based on Database File and Tile Server
                TileLoader tileLoader = prepareTileLoader(mapBundle, map, providedMapTileDetail, null, tileServerUrl);
                callback.handleTileLoader(tileLoader);
            }
        });
    }

    /**
     * A tile detail passed in directly wins over the one found in the map's projection.
     */
    private TileLoader prepareTileLoader(MapBundle mapBundle, Map map, MapTileDetail providedMapTileDetail, List<MapTileset> tilesets, String tileServerUrl) {
        // Create the tile Loaders
        List<TileLoader> tileLoaders = new ArrayList<>();
        // - To database
        MapTileDetail mapTileDetail = providedMapTileDetail != null ? providedMapTileDetail : (map != null && map.getProjection() != null) ? map.getProjection().getMapTileDetail() : null;
        if (mapTileDetail != null) {
            // A database file path takes precedence over a folder, so a detail carrying both adds
            // only the database loader.
            if (mapTileDetail.getTilesDatabaseFilePath() != null) {
                tileLoaders.add(new FromDatabaseTileLoader(sqliteManager, fileManager, settingsManager, fileLocator, mapTileDetail, mapBundle, map, null));
            }
            // - To File
            else if (mapTileDetail.getFolder() != null) {
                tileLoaders.add(new FromFileTileLoader(fileManager, mapTileDetail, mapBundle));
            }
        }
        // - To downloaded Tilesets database
        if (tilesets != null && tilesets.size() > 0) {
            // A generic Tileset is only used when its URL matches the tile server URL
            String tileServerURLString = tileServerUrl != null ? tileServerUrl : mapTileDetail != null ? resourceManager.getString(mapTileDetail.getTileServerUrl()) : null;
            // Create Tile Loaders
            for (MapTileset mapTileset : tilesets) {
                // Non-generic tilesets are always added. A generic one is added only when its URL
                // equals the explicit server URL, or else the detail's resolved one. Example: with
                // server URL A, a generic tileset at A is added and one at B is skipped.
                if (mapTileset.isGeneric()) {
                    if (ObjectUtils.areValuesEqual(mapTileset.getTilesetUrl(), tileServerURLString)) {
                        tileLoaders.add(new FromDatabaseTileLoader(sqliteManager, fileManager, settingsManager, fileLocator, mapTileDetail, mapBundle, map, mapTileset));
                    }
                } else {
                    tileLoaders.add(new FromDatabaseTileLoader(sqliteManager, fileManager, settingsManager, fileLocator, mapTileDetail, mapBundle, map, mapTileset));
                }
            }
        }
        // - To Network Server
        if (mapTileDetail != null && mapTileDetail.getTileServerUrl() != null) {
            // The server loader is appended last, after every local source.
            tileLoaders.add(new FromTileServerTileLoader(assetManager, resourceManager, networkManager, applicationConfig, mapTileDetail));
        }
        // Create the final PipeTileLoader if necessary
        if (tileLoaders.size() > 1) {
            PipeTileLoader pipeTileLoader = new PipeTileLoader();
            for (TileLoader tileLoader : tileLoaders) {
                pipeTileLoader.addTileLoader(tileLoader);
            }
            // Only the pipe is initialized here; this method does not initialize its member
            // loaders.
            pipeTileLoader.initialize();
            return pipeTileLoader;
        } else if (tileLoaders.size() == 1) {
            TileLoader tileLoader = tileLoaders.get(0);
            // A lone loader is returned unwrapped and initialized directly.
            tileLoader.initialize();
            return tileLoader;
        } else {
            // With no detail and no usable tileset, the callback receives null.
            return null;
        }
    }
}
