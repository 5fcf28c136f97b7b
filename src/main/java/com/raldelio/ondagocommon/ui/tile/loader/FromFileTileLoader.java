/*
 * Loads tiles stored as files inside a map bundle. It builds a relative path from the tile
 * detail's folder, the tile coordinates and the image format, checks that the file exists, and
 * reads its bytes through FileManager. There is nothing to set up or release. A missing file is
 * reported differently per method: the x/y/zoom load and loadMapboxFile report failure with a null
 * error, while the bounding-box load reports success with null bytes.
 */
package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;

public class FromFileTileLoader implements TileLoader {

    private FileManager fileManager;
    private MapTileDetail mapTileDetail;
    private MapBundle mapBundle;

    public FromFileTileLoader(FileManager fileManager, MapTileDetail mapTileDetail, MapBundle mapBundle) {
        this.fileManager = fileManager;
        this.mapBundle = mapBundle;
        this.mapTileDetail = mapTileDetail;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void deinitialize() {
    }

    @Override
    public void loadTile(int x, int y, int zoom, TileLoaderCallback callback) {
        // /dataIntWholeWorld_VIntZoom_DrainageBasins/6/33/15.png
        StringBuffer tilePathBuffer = new StringBuffer(this.mapTileDetail.getFolder());
        // The folder is joined without a separator, so it must end with one. With folder "tiles/",
        // zoom 4, x 9, y 5 and format "jpg", the path is "tiles/4/9/5.jpg".
        tilePathBuffer.append(zoom).append("/")
                .append(x).append("/")
                .append(y).append(".")
                .append(this.mapTileDetail.getImageFormat());
        String tilePath = tilePathBuffer.toString();
        // Existence is checked first, so loadFileContentFromMapBundle is called only for a path
        // the bundle reports as present.
        if (this.fileManager.isFileExistsInBundle(this.mapBundle, tilePath)) {
            byte[] tileBytes = this.fileManager.loadFileContentFromMapBundle(this.mapBundle, tilePath);
            if (callback != null) {
                callback.handleSuccess(tileBytes);
            }
        } else {
            if (callback != null) {
                // A missing file is a failure here, and the error passed is null, so a callback
                // must not dereference it.
                callback.handleFailure(null);
            }
        }
    }

    /**
     * The four bounds are ignored; the path is built from zoom, x and y exactly as in the overload
     * above.
     */
    @Override
    public void loadTile(int x, int y, int zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, TileLoaderCallback callback) {
        // /dataIntWholeWorld_VIntZoom_DrainageBasins/6/33/15.png
        StringBuffer tilePathBuffer = new StringBuffer(this.mapTileDetail.getFolder());
        tilePathBuffer.append(zoom).append("/")
                .append(x).append("/")
                .append(y).append(".")
                .append(this.mapTileDetail.getImageFormat());
        String tilePath = tilePathBuffer.toString();
        if (this.fileManager.isFileExistsInBundle(this.mapBundle, tilePath)) {
            byte[] tileBytes = this.fileManager.loadFileContentFromMapBundle(this.mapBundle, tilePath);
            if (callback != null) {
                callback.handleSuccess(tileBytes);
            }
        } else {
            if (callback != null) {
                // Unlike the overload above, a missing file is reported as success with null
                // bytes, not as a failure.
                callback.handleSuccess(null);
            }
        }
    }

    @Override
    public void loadMapboxFile(String url, int x, int y, int z, TileLoaderCallback callback) {
        StringBuffer tilePathBuffer = new StringBuffer(this.mapTileDetail.getFolder());
        // String.hashCode can be negative, so the first directory can carry a minus sign. Here the
        // order is x/y/z after the hash: folder "t/", hash 42, x 1, y 2, z 3 and format "png" give
        // "t/42/1/2/3.png".
        tilePathBuffer.append(url.hashCode()).append("/")
                .append(x).append("/")
                .append(y).append("/")
                .append(z).append(".")
                .append(this.mapTileDetail.getImageFormat());
        String tilePath = tilePathBuffer.toString();
        if (this.fileManager.isFileExistsInBundle(this.mapBundle, tilePath)) {
            byte[] tileBytes = this.fileManager.loadFileContentFromMapBundle(this.mapBundle, tilePath);
            if (callback != null) {
                callback.handleSuccess(tileBytes);
            }
        } else {
            if (callback != null) {
                callback.handleFailure(null);
            }
        }
    }
}
