package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.ArrayList;
import java.util.List;

/**
 * Chains loaders in insertion order, and the first non-null bytes win. A loader that has no tile
 * (null bytes) or that fails passes the request on. Only the last loader's failure reaches the
 * caller, and if the last one returns null bytes the caller gets null bytes.
 */
public class PipeTileLoader implements TileLoader {

    private List<TileLoader> tileLoaders = new ArrayList<TileLoader>();

    public void addTileLoader(TileLoader tileLoader) {
        this.tileLoaders.add(tileLoader);
    }

    /**
     * Returns the live list, so changes through it affect initialize, deinitialize and later
     * loads.
     */
    public List<TileLoader> getTileLoaders() {
        return this.tileLoaders;
    }

    @Override
    public void initialize() {
        for (TileLoader tileLoader : this.tileLoaders) {
            tileLoader.initialize();
        }
    }

    @Override
    public void deinitialize() {
        for (TileLoader tileLoader : this.tileLoaders) {
            tileLoader.deinitialize();
        }
    }

    @Override
    public void loadTile(int x, int y, int zoom, TileLoaderCallback callback) {
        // Each load works on its own copy, because executeTileLoaders removes entries as it goes.
        // Concurrent loads therefore do not disturb each other or the registered list.
        if (this.tileLoaders != null && this.tileLoaders.size() > 0) {
            // Execute the first tile loader.
            executeTileLoaders(x, y, zoom, new ArrayList<TileLoader>(this.tileLoaders), callback);
        } else {
            // An empty pipe answers "no tile" rather than failing.
            callback.handleSuccess(null);
        }
    }

    @Override
    public void loadTile(int x, int y, int zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, TileLoaderCallback callback) {
        if (this.tileLoaders != null && this.tileLoaders.size() > 0) {
            // Execute the first tile loader.
            executeTileLoaders(x, y, zoom, topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude, new ArrayList<TileLoader>(this.tileLoaders), callback);
        } else {
            callback.handleSuccess(null);
        }
    }

    @Override
    public void loadMapboxFile(String url, int x, int y, int z, TileLoaderCallback callback) {
        if (this.tileLoaders != null && this.tileLoaders.size() > 0) {
            // Execute the first tile loader.
            executeTileLoaders(url, x, y, z, new ArrayList<TileLoader>(this.tileLoaders), callback);
        } else {
            callback.handleSuccess(null);
        }
    }

    /**
     * Execute the tile loaders in the list one by one.
     * The {@link TileLoaderCallback} object is called on success on any tile loader or on failure on the last one.
     * @param x The X coordinate of wanted tile.
     * @param y The Y coordinate of wanted tile.
     * @param zoom The zoom factor of wanted tile.
     * @param executionList The pipe tile loaders list.
     * @param callback The callback to handle success/failure of wanted tile.
     */
    private void executeTileLoaders(final int x, final int y, final int zoom, final List<TileLoader> executionList, final TileLoaderCallback callback) {
        if (!executionList.isEmpty()) {
            // Removing the head consumes the execution list, so each recursive step sees only the
            // loaders not yet tried.
            final TileLoader currentDisplayTileLoader = executionList.remove(0);
            currentDisplayTileLoader.loadTile(x, y, zoom, new TileLoaderCallback() {
                @Override
                public void handleSuccess(byte[] tileBytes) {
                    // Each fallback recurses from inside the previous loader's callback. With
                    // loaders that answer synchronously, the stack grows by one level per loader
                    // tried.
                    if (tileBytes != null) {
                        callback.handleSuccess(tileBytes);
                    } else {
                        // The current tile loader did not contain the Wanted tile. So try the next one, recursively.
                        executeTileLoaders(x, y, zoom, executionList, callback);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // An error from a loader that is not last is dropped, and the next loader's
                    // result replaces it. If that last loader answers with null bytes, the outcome
                    // is success with null, not the earlier error.
                    if (executionList.isEmpty()) {
                        // Nothing more to do. That was the last tile loader and is a failure.
                        callback.handleFailure(error);
                    } else {
                        executeTileLoaders(x, y, zoom, executionList, callback);
                    }
                }
            });
        } else {
            // There is not loader nor tile to load. But it is not a failure because there are no tiles to deliver on this pipe.
            callback.handleSuccess(null);
        }
    }

    /**
     * Same chain as above, passing the bounding box unchanged to each loader.
     */
    private void executeTileLoaders(final int x, final int y, final int zoom, final double topLeftLatitude, final double topLeftLongitude, final double bottomRightLatitude, final double bottomRightLongitude, final List<TileLoader> executionList, final TileLoaderCallback callback) {
        if (!executionList.isEmpty()) {
            final TileLoader currentDisplayTileLoader = executionList.remove(0);
            currentDisplayTileLoader.loadTile(x, y, zoom, topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude, new TileLoaderCallback() {
                @Override
                public void handleSuccess(byte[] tileBytes) {
                    if (tileBytes != null) {
                        callback.handleSuccess(tileBytes);
                    } else {
                        // The current tile loader did not contain the Wanted tile. So try the next one, recursively.
                        executeTileLoaders(x, y, zoom, topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude, executionList, callback);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (executionList.isEmpty()) {
                        // Nothing more to do. That was the last tile loader and is a failure.
                        callback.handleFailure(error);
                    } else {
                        executeTileLoaders(x, y, zoom, topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude, executionList, callback);
                    }
                }
            });
        } else {
            // There is not loader nor tile to load. But it is not a failure because there are no tiles to deliver on this pipe.
            callback.handleSuccess(null);
        }
    }

    /**
     * Same chain for loadMapboxFile, passing url, x, y and z unchanged to each loader.
     */
    private void executeTileLoaders(final String url, final int x, final int y, final int z, final List<TileLoader> executionList, final TileLoaderCallback callback) {
        if (!executionList.isEmpty()) {
            final TileLoader currentDisplayTileLoader = executionList.remove(0);
            currentDisplayTileLoader.loadMapboxFile(url, x, y, z, new TileLoaderCallback() {
                @Override
                public void handleSuccess(byte[] tileBytes) {
                    if (tileBytes != null) {
                        callback.handleSuccess(tileBytes);
                    } else {
                        // The current tile loader did not contain the Wanted tile. So try the next one, recursively.
                        executeTileLoaders(url, x, y, z, executionList, callback);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (executionList.isEmpty()) {
                        // Nothing more to do. That was the last tile loader and is a failure.
                        callback.handleFailure(error);
                    } else {
                        executeTileLoaders(url, x, y, z, executionList, callback);
                    }
                }
            });
        } else {
            // There is not loader nor tile to load. But it is not a failure because there are no tiles to deliver on this pipe.
            callback.handleSuccess(null);
        }
    }
}
