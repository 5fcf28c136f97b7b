/*
 * Rebuilds saved operations from their stored state, and creates new tileset build operations that
 * share the creator, locator, resource manager, installer and projection services held here.
 * Restoring picks the class from the state's operation type. The only type it handles is
 * BuildTilesetFromUrl, and anything else returns null.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.RasterTileInfo;
import com.raldelio.ondagocommon.model.RasterTileInfo.TileType;
import com.raldelio.ondagocommon.resource.ResourceManager;

public class OperationFactory {

    private final MapTilesetCreator mapTilesetCreator;

    private final FileLocator fileLocator;

    private final ResourceManager resourceManager;

    private final MapTilesetInstaller mapTilesetInstaller;

    private final Proj4 proj4;

    public OperationFactory(MapTilesetCreator mapTilesetCreator, FileLocator fileLocator, ResourceManager resourceManager,
            MapTilesetInstaller mapTilesetInstaller, Proj4 proj4) {
        this.mapTilesetCreator = mapTilesetCreator;
        this.fileLocator = fileLocator;
        this.resourceManager = resourceManager;
        this.mapTilesetInstaller = mapTilesetInstaller;
        this.proj4=proj4;
    }

    /**
     * Returns null for a null state, a missing type or an unrecognised type, so callers must check
     * the result before using it.
     */
    public Operation createOperation(OperationState state) {
        if (state != null) {
            String type = state.getOperationType();
            if (type != null) {
                if (BuildTilesetFromUrlOperation.TYPE.equals(type)) {
                    return createBuildTilesetFromUrlOperation(state);
                }
            }
        }
        return null;
    }

    public BuildTilesetFromUrlOperation createBuildTilesetFromUrlOperation(OperationState state) {
        return new BuildTilesetFromUrlOperation(state, mapTilesetCreator, fileLocator, resourceManager, mapTilesetInstaller, proj4);
    }

    /**
     * Creating the operation runs its initialize step at once, which generates the tileset id, the
     * file path and the full step list.
     */
    public BuildTilesetFromUrlOperation createBuildTilesetFromUrilOperation(String operationId, Location topLeft,
            Location bottomRight, int minZoom, int maxZoom, String url, String tilesetName, TileType tileType, RasterTileInfo tileInfo) {
        return new BuildTilesetFromUrlOperation(operationId, mapTilesetCreator, fileLocator, resourceManager, mapTilesetInstaller, proj4, topLeft, bottomRight, minZoom, maxZoom, url, tilesetName, tileType, tileInfo);
    }

}
