/*
 * Builds MBTiles-style SQLite tileset files and fills them with tiles fetched over the network.
 * createMBTilesFile must run first, because it creates the metadata table, the tiles table and the
 * index. addTileToTileset then opens the same path, downloads one tile by filling the {x}, {y} and
 * {z} placeholders of a URL template, and inserts the bytes from a task run on the async manager.
 * A boolean flag on both methods picks one of two schemas: the plain one keyed by zoom, column and
 * row, or a Mapbox one that also stores the template URL and its hash. calculateNbTiles sizes a
 * download from a bounding box and a zoom range without touching the network or the database.
 */
package com.raldelio.ondagocommon.map.tileset;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.database.sql.SQLiteDatabase;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.OSMUtils;
import com.raldelio.ondagocommon.utils.URLUtils;

/**
 * Keeps no state beyond the four injected managers; every method takes the path of the tileset
 * file it works on, so one instance can serve several files.
 */
public class MapTilesetCreator {

    private final SQLiteManager sqliteManager;
    private final NetworkManager networkManager;
    private final FileManager fileManager;
    private final AsyncManager asyncManager;

    /**
     * The metadata table holds free name/value pairs; the tiles table stores one image per zoom,
     * column and row, with the raw bytes in tile_data.
     */
    private static final String CREATE_META_TABLE_STATEMENT = "CREATE TABLE metadata (name TEXT, value TEXT)";
    private static final String CREATE_TILES_TABLE_STATEMENT = "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data NONE)";
    /**
     * The index puts row first, then column, then zoom.
     */
    private static final String CREATE_TILES_INDEX_STATEMENT = "CREATE INDEX row_column_zoom ON tiles (tile_row ASC, tile_column ASC, zoom_level ASC)";

    /**
     * The Mapbox schema adds url_hash and url so that rows written from different URL templates
     * can be told apart in one file.
     */
    private static final String CREATE_MAPBOX_TILES_TABLE_STATEMENT = "CREATE TABLE tiles (url_hash TEXT, zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, url TEXT, tile_data NONE)";
    private static final String CREATE_MAPBOX_TILES_INDEX_STATEMENT = "CREATE INDEX row_column_zoom ON tiles (tile_row ASC, tile_column ASC, zoom_level ASC)";

    /**
     * The placeholder order must match the list built in addTileToTileset: zoom, column, row, then
     * the bytes.
     */
    private static final String INSERT_INTO_TILES = "INSERT OR REPLACE INTO tiles(zoom_level, tile_column, tile_row, tile_data) VALUES(?, ?, ?, ?)";
    /**
     * The Mapbox placeholder order is hash, zoom, column, row, template URL, bytes, matching both
     * lists built for this statement in addTileToTileset.
     */
    private static final String INSERT_MAPBOX_INTO_TILES = "INSERT OR REPLACE INTO tiles(url_hash, zoom_level, tile_column, tile_row, url, tile_data) VALUES(?, ?, ?, ?, ?, ?)";


    /**
     * Reports the outcome of storing one tile; failures carry either the network error or a code
     * such as mbtiles_not_found, missing_tileset_url or error_inserting_tile_to_database.
     */
    public interface AddTileToTilesetCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * Failure carries no detail, whether the directory, the database file or a CREATE statement
     * failed.
     */
    public interface MBTileCreatedCallback {
        void handleSuccess();
        void handleFailure();
    }

    public MapTilesetCreator(SQLiteManager sqliteManager, NetworkManager networkManager,
                             FileManager fileManager, AsyncManager asyncManager) {
        this.sqliteManager = sqliteManager;
        this.networkManager = networkManager;
        this.fileManager = fileManager;
        this.asyncManager = asyncManager;
    }

    /**
     * Returns -1 when validateParameters rejects the input. Otherwise it adds up the tiles
     * covering the box at each zoom from minZoom to maxZoom inclusive, and raises a zero total to
     * 1 so a valid request never yields zero.
     */
    public int calculateNbTiles(Location upperLeftCorner, Location bottomRightCorner, int minZoom,
                                int maxZoom) {
        OndagoError error = this.validateParameters(upperLeftCorner, bottomRightCorner, minZoom,
                maxZoom);
        if (error == null) {
            int totalSimulatedDownloads = 0;
            for (int i = minZoom; i <= maxZoom; i++) {
                // The corner tiles are recomputed at each zoom because the same location falls on
                // different tile indices at each level.
                OSMTile regionUpperTile = OSMUtils.fromLocation(upperLeftCorner, i);
                OSMTile regionBottomTile = OSMUtils.fromLocation(bottomRightCorner, i);
                // Tiles per zoom is the product of the inclusive x and y spans between the corner
                // tiles. For example, corner tiles (1,1) and (3,2) give 3 * 2 = 6.
                int nbTilesForZoom = (regionBottomTile.getX() - regionUpperTile.getX() + 1) * (regionBottomTile.getY() - regionUpperTile.getY() + 1);
                totalSimulatedDownloads += nbTilesForZoom;
            }
            if (totalSimulatedDownloads == 0) {
                totalSimulatedDownloads = 1;
            }
            return totalSimulatedDownloads;
        } else {
            return -1;
        }
    }

    /**
     * If the directories or the database cannot be created, the failure callback runs at once on
     * the calling thread. Otherwise success or failure is reported from inside the execution
     * block. A null callback is allowed.
     */
    public void createMBTilesFile(final String tilesetFilePath, final MBTileCreatedCallback callback, final boolean isMapboxTileset) {
        boolean directoryCreated = this.fileManager.createPathToFile(tilesetFilePath);
        if (directoryCreated) {
            final SQLiteDatabase database = this.sqliteManager.createDatabase(tilesetFilePath);
            if (database != null) {
                database.execute(new SQLiteDatabase.ExecutionBlock<Void>() {
                    @Override
                    public String getDebugInfo() {
                        return "creating mbtile for " + tilesetFilePath;
                    }

                    @Override
                    public void execute(SQLiteSystem.Database db, SQLiteDatabase.ExecuteCallback<Void> done) {
                        // One flag carries the three steps: each statement runs only if the one
                        // before returned true, so it ends true only when the metadata table, the
                        // tiles table and the index all exist.
                        boolean metaTableCreated = false;
                        // Both branches create the same metadata table and differ only in the
                        // tiles table and its index statement.
                        if (isMapboxTileset) {
                            metaTableCreated = db.executeSQL(CREATE_META_TABLE_STATEMENT);
                            if (metaTableCreated) {
                                metaTableCreated = db.executeSQL(CREATE_MAPBOX_TILES_TABLE_STATEMENT);

                                if (metaTableCreated) {
                                    metaTableCreated = db.executeSQL(CREATE_MAPBOX_TILES_INDEX_STATEMENT);
                                }
                            }
                        } else {
                            metaTableCreated = db.executeSQL(CREATE_META_TABLE_STATEMENT);
                            if (metaTableCreated) {
                                metaTableCreated = db.executeSQL(CREATE_TILES_TABLE_STATEMENT);

                                if (metaTableCreated) {
                                    metaTableCreated = db.executeSQL(CREATE_TILES_INDEX_STATEMENT);
                                }
                            }
                        }
                        // The connection is closed before the caller is told, whatever the
                        // outcome; addTileToTileset later opens the file again through
                        // openDatabase.
                        db.close();
                        if (callback != null) {
                            if (metaTableCreated) {
                                callback.handleSuccess();
                            } else {
                                callback.handleFailure();
                            }
                        }
                        // The execution block is signalled done after the caller's callback, with
                        // a null result since the block is typed Void.
                        if (done != null) {
                            done.handleDone(null);
                        }
                    }
                }, null);
            } else if (callback != null) {
                callback.handleFailure();
            }
        } else if (callback != null) {
            callback.handleFailure();
        }
    }

    /**
     * Needs a file already created by createMBTilesFile, since openDatabase returning null fails
     * with mbtiles_not_found. It also needs a URL template with {x}, {y} and {z} placeholders. The
     * result arrives asynchronously through the callback.
     */
    public void addTileToTileset(final String tilesetPath, final int x, final int y, final int zoom,
                                 final String tilesetUrl,
                                 final AddTileToTilesetCallback callback,
                                 final boolean isMapboxTileset) {
        final SQLiteDatabase mbTiles = this.sqliteManager.openDatabase(tilesetPath);
        if (mbTiles != null) {
            if (tilesetUrl != null) {
                // handle TMS servers below
                int calculatedY;
                // TMS servers count rows from the bottom, so y is flipped for the request only.
                // For example, at zoom 3 with y = 2 the request uses 2^3 - 2 - 1 = 5. The row
                // stored in the database is the y given by the caller.
                if (tilesetUrl.contains("/tms/")) {
                    calculatedY = (int)(Math.pow(2, zoom) - y - 1);
                } else {
                    calculatedY = y;
                }
                // The hash comes from the template, not the filled URL, so every tile fetched from
                // one template shares the same url_hash.
                final String tilesetHashCode = URLUtils.urlUUID(tilesetUrl);
                // String.replace substitutes every occurrence of each placeholder.
                NetworkRequest networkRequest = NetworkRequest.create(
                        tilesetUrl.replace("{x}", Integer.toString(x)).replace("{y}", Integer.toString(calculatedY)).replace("{z}", Integer.toString(zoom)))
                        .withMethod(NetworkRequest.Method.GET).withCachePolicy(NetworkRequest.CachePolicy.USE_CACHE_NORMALLY);
                this.networkManager.send(networkRequest, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleProgress(long receivedBytes, long totalBytes) {

                    }

                    @Override
                    public void handleSuccess(final NetworkResponse response) {
                        // The insert is handed to asyncManager as a task instead of running inside
                        // the network callback.
                        asyncManager.executeOnce(new AsyncManagerTask() {
                            @Override
                            protected void doExecute() {
                                byte[] bytes = response.getData();
                                if (bytes != null) {
                                    // The flag picks both the statement and its parameter list, so
                                    // the two must stay paired.
                                    mbTiles.executeSQL(isMapboxTileset ? INSERT_MAPBOX_INTO_TILES : INSERT_INTO_TILES, isMapboxTileset ? ArrayUtils.newList(tilesetHashCode, zoom, x, y, tilesetUrl, bytes) : ArrayUtils.newList(zoom, x, y, bytes), new SQLiteDatabase.ExecuteSQLCallback() {
                                        @Override
                                        public void handleDone(boolean success) {
                                            if (callback == null) {
                                                return;
                                            }
                                            if (success) {
                                                callback.handleSuccess();
                                            } else {
                                                callback.handleFailure(new OndagoError("error_inserting_tile_to_database", null));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse response) {
                        // A Mapbox error whose detail is "out of bounds" (in any letter case) is
                        // stored as a row with zero-length data and reported as success, so a tile
                        // outside the source's coverage still counts as done. The error itself is
                        // dereferenced, so it must be non-null.
                        if (isMapboxTileset && error.getDetail() != null && error.getDetail().toLowerCase().equals("out of bounds")) {
                            asyncManager.executeOnce(new AsyncManagerTask() {
                                @Override
                                protected void doExecute() {
                                    byte[] bytes = new byte[0];
                                    mbTiles.executeSQL(INSERT_MAPBOX_INTO_TILES, ArrayUtils.newList(tilesetHashCode, zoom, x, y, tilesetUrl, bytes), new SQLiteDatabase.ExecuteSQLCallback() {
                                        @Override
                                        public void handleDone(boolean success) {
                                            if (callback == null) {
                                                return;
                                            }
                                            if (success) {
                                                callback.handleSuccess();
                                            } else {
                                                callback.handleFailure(new OndagoError("error_inserting_tile_to_database", null));
                                            }
                                        }
                                    });
                                }
                            });
                        } else if (callback != null) {
                            // Every other network failure is passed to the caller unchanged.
                            callback.handleFailure(error);
                        }
                    }
                });
            } else if (callback != null) {
                callback.handleFailure(new OndagoError("missing_tileset_url", null));
            }
        } else if (callback != null) {
            callback.handleFailure(new OndagoError("mbtiles_not_found", null));
        }
    }

    /**
     * Checks run in order and the first failure is returned; null means the input is valid. The
     * upper-left corner must not lie south or east of the bottom-right one. For example, (48.9,
     * 2.2) and (48.8, 2.4) pass, while swapping the two latitudes fails. Equal values pass.
     */
    private OndagoError validateParameters(Location upperLeftCorner, Location bottomRightCorner,
                                              int minZoom, int maxZoom) {

        if (minZoom >= 0) {
            if (maxZoom >= minZoom) {
                if (upperLeftCorner != null && bottomRightCorner != null) {
                    if (upperLeftCorner.getLatitude() < bottomRightCorner.getLatitude()
                            || upperLeftCorner.getLongitude() > bottomRightCorner.getLongitude()) {
                        return OndagoErrors.mapTilesetCreatorInvalidCoordinates();
                    }
                } else {
                    return OndagoErrors.mapTilesetCreatorInvalidCoordinates();
                }
            } else {
                return OndagoErrors.mapTilesetCreatorMaxZoomLowerThanMinZoom();
            }
        } else {
            return OndagoErrors.mapTilesetCreatorInvalidMinZoom();
        }

        return null;
    }


}
