/*
 * Serves tiles from an SQLite database whose file is opened in initialize, which must run before
 * any load call. Each load runs a query inside SQLiteDatabase.execute. The execution block reads
 * the first tile_data blob for the given coordinates, and the done callback passes it to the
 * caller as a success. A missing row gives success with null bytes. If no database is open, the
 * caller gets a load_tile_failed error. deinitialize closes the database.
 */
package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.database.sql.SQLiteDatabase;
import com.raldelio.ondagocommon.database.sql.SQLiteManager;
import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.utils.URLUtils;

public class FromDatabaseTileLoader implements TileLoader {

    private final SQLiteManager sqliteManager;
    private final FileManager fileManager;
    private final SettingsManager settingsManager;
    private final FileLocator fileLocator;
    private final MapTileDetail mapTileDetail;
    private final MapBundle mapBundle;
    private final Map map;
    private final MapTileset tileset;
    /**
     * Null until initialize has run. Every load method checks it and reports failure while it is
     * still null.
     */
    private SQLiteDatabase database;

    public FromDatabaseTileLoader(SQLiteManager sqliteManager, FileManager fileManager, SettingsManager settingsManager, FileLocator fileLocator, MapTileDetail tileDetail, MapBundle mapBundle, Map map, MapTileset tileset) {
        this.sqliteManager = sqliteManager;
        this.fileManager = fileManager;
        this.settingsManager = settingsManager;
        this.fileLocator = fileLocator;
        this.mapTileDetail = tileDetail;
        this.mapBundle = mapBundle;
        this.map = map;
        this.tileset = tileset;
    }

    @Override
    public void initialize() {
        String databaseFilePath;
        // Three path shapes are used. With a tileset, bundle "b1" and map "m2", the path is the
        // tilesets installation path plus "b1/m2/" plus the name derived from the tileset. With a
        // tileset but no bundle or no map, it is that path plus "generic/" plus the tileset id
        // plus ".db". With no tileset, the path comes from the tile detail.
        if (tileset != null) {
            if (mapBundle != null && map != null) {
                // No separator is inserted after tilesetsInstallationPath(), so the slash before
                // the bundle id has to come from the value that method returns.
                databaseFilePath = fileLocator.tilesetsInstallationPath() + mapBundle.getId() + "/" + map.getId() + "/" + tileset.forgeFilenameFromUrl();
            } else {
                databaseFilePath = fileLocator.tilesetsInstallationPath() + "generic/" + tileset.getId() + ".db";
            }
        } else {
            // The database file is chosen per language: the tile detail's path table is looked up
            // with the current content display language, and the result is appended to the
            // bundle's installation path.
            String localizedTileDatabaseFilePath = mapTileDetail.getTilesDatabaseFilePath().get(settingsManager.getContentDisplayLanguage());
            databaseFilePath = fileManager.getMapBundleInstallationPath(mapBundle) + localizedTileDatabaseFilePath;
        }
        // Whatever openDatabase returns is stored as it is; a null result leaves the loader in the
        // not-open state that the load methods test for.
        this.database = sqliteManager.openDatabase(databaseFilePath);
    }

    @Override
    public void deinitialize() {
        // The null check lets deinitialize run even when initialize never ran.
        if (this.database != null) {
            this.database.close();
        }
    }

    @Override
    public void loadTile(final int x, final int y, final int zoom, final TileLoaderCallback callback) {
        // Only the success path checks callback for null; this failure branch calls it directly.
        if (this.database != null) {
            this.database.execute(new SQLiteDatabase.ExecutionBlock<byte[]>() {

                @Override
                public String getDebugInfo() { return "getting tile " + x + ",  " + y + ", " + zoom; }

                @Override
                public void execute(SQLiteSystem.Database db, SQLiteDatabase.ExecuteCallback<byte[]> executeCallback) {
                    // Parameters bind by position: x to tile_column, y to tile_row, zoom to
                    // zoom_level. y is passed unchanged, with no row flipping.
                    SQLiteSystem.ResultSet resultSet = db.executeQuery("SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ?", x, y, zoom);
                    byte[] tileBytes = null;
                    // Only the first matching row is read. With no match tileBytes stays null, and
                    // the caller receives that null as a success, not a failure.
                    if (resultSet.nextRow()) {
                        tileBytes = resultSet.getBlob(0);
                    }
                    // The result set is closed before handleDone, so it is released before the
                    // caller's callback runs.
                    resultSet.close();
                    executeCallback.handleDone(tileBytes);
                }

            }, new SQLiteDatabase.ExecuteCallback<byte[]>() {
                @Override
                public void handleDone(byte[] tileBytes) {
                    if (callback != null) {
                        callback.handleSuccess(tileBytes);
                    }
                }
            });
        } else {
            callback.handleFailure(new OndagoError("load_tile_failed", "Unable to load tile form database."));
        }
    }

    /**
     * The four bounds are ignored; this overload runs the same query as the x/y/zoom version.
     */
    @Override
    public void loadTile(final int x, final int y, final int zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, TileLoaderCallback callback) {
        if (this.database != null) {
            this.database.execute(new SQLiteDatabase.ExecutionBlock<byte[]>() {

                @Override
                public String getDebugInfo() { return "getting tile " + x + ",  " + y + ", " + zoom; }

                @Override
                public void execute(SQLiteSystem.Database db, SQLiteDatabase.ExecuteCallback<byte[]> executeCallback) {
                    SQLiteSystem.ResultSet resultSet = db.executeQuery("SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ?", x, y, zoom);
                    byte[] tileBytes = null;
                    if (resultSet.nextRow()) {
                        tileBytes = resultSet.getBlob(0);
                    }
                    resultSet.close();
                    executeCallback.handleDone(tileBytes);
                }

            }, new SQLiteDatabase.ExecuteCallback<byte[]>() {
                @Override
                public void handleDone(byte[] tileBytes) {
                    if (callback != null) {
                        callback.handleSuccess(tileBytes);
                    }
                }
            });
        } else {
            callback.handleFailure(new OndagoError("load_tile_failed", "Unable to load tile form database."));
        }
    }

    @Override
    public void loadMapboxFile(final String url, final int x, final int y, final int z, final TileLoaderCallback callback) {
        // The URL is reduced to a key once, before the block is queued, so the query and the debug
        // text use the same value.
        final String urlHash = URLUtils.urlUUID(url);
        if (this.database != null) {
            this.database.execute(new SQLiteDatabase.ExecutionBlock<byte[]>() {

                @Override
                public String getDebugInfo() { return "getting tile " + urlHash + ", " + x + ",  " + y + ", " + z + " for url: " + url; }

                @Override
                public void execute(SQLiteSystem.Database db, SQLiteDatabase.ExecuteCallback<byte[]> executeCallback) {
                    // The url_hash column sets these tiles apart from tiles with the same column,
                    // row and zoom that were stored for other URLs.
                    SQLiteSystem.ResultSet resultSet = db.executeQuery("SELECT tile_data FROM tiles WHERE url_hash = ? AND tile_column = ? AND tile_row = ? AND zoom_level = ?", urlHash, x, y, z);
                    byte[] tileBytes = null;
                    if (resultSet.nextRow()) {
                        tileBytes = resultSet.getBlob(0);
                    }
                    resultSet.close();
                    executeCallback.handleDone(tileBytes);
                }

            }, new SQLiteDatabase.ExecuteCallback<byte[]>() {
                @Override
                public void handleDone(byte[] tileBytes) {
                    if (callback != null) {
                        callback.handleSuccess(tileBytes);
                    }
                }
            });
        } else {
            // The message is the same as in the other overloads, so the caller cannot tell which
            // lookup failed.
            callback.handleFailure(new OndagoError("load_tile_failed", "Unable to load tile form database."));
        }
    }
}
