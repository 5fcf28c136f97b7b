/*
 * Loads style files through a TileLoader obtained from the factory and hands each result to the
 * caller as a MapboxFile. The service URL is read from the tile detail at construction. The loader
 * arrives through a factory callback, and getStyle relies on that callback having run. Files whose
 * URL contains ".json" are parsed as well; others keep only their raw bytes.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoader;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;

/**
 * Provides access to Mapbox style files through a tile loader.
 */
public class MapboxStyleProvider implements StyleProvider {

    private TileLoader styleLoader;
    private final String styleServerUrl;
    private JSONParser jsonParser;

    public MapboxStyleProvider(TileLoaderFactory tileLoaderFactory, MapTileDetail mapTileDetail, JSONParser jsonParser) {
        this.styleServerUrl = mapTileDetail.getTileServerUrl().getDefaultValue();
        this.jsonParser = jsonParser;
        tileLoaderFactory.createTileLoader(mapTileDetail, new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader tileLoader) {
                MapboxStyleProvider.this.styleLoader = tileLoader;
            }
        });
    }

    @Override
    public String getServiceUrl() {
        return styleServerUrl;
    }

    @Override
    public void getStyle(final String remoteUrl, int zoom, int row, int column, final StyleProviderCallback callback) {
        // Uses the loader delivered by the factory callback in the constructor.
        this.styleLoader.loadMapboxFile(remoteUrl, zoom, row, column, new TileLoader.TileLoaderCallback() {
            @Override
            public void handleSuccess(byte[] data) {
                MapboxFile file = new MapboxFile(jsonParser);
                file.setData(data);
                // Plain substring test, so a URL such as ".../style.json?key=..." is parsed too.
                if(remoteUrl.contains(".json")){
                    file.convertByteArrayToJson();
                }
                callback.handleStyle(file);
            }
            @Override
            public void handleFailure(OndagoError error) {
                // A failed load still calls back, with a file whose data and json are both null,
                // so callers must check for null.
                MapboxFile file = new MapboxFile(jsonParser);
                callback.handleStyle(file);
            }
        });
    }

    @Override
    public boolean isLocalHostServerSupported() {
        return true;
    }

    @Override
    public void close() {
        // Null when the factory never delivered a loader; then there is nothing to deinitialize.
        if (this.styleLoader != null) {
            this.styleLoader.deinitialize();
        }
    }
}
