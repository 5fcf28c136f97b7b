/*
 * Downloads, records and removes tileset files, and keeps the saved lists of installed tilesets in
 * step with them through MapService. Per-map tilesets are stored under the installation path by
 * bundle id and map id, and are matched in their saved list by URL on install. Generic tilesets
 * share one saved list, are matched by id, and have files under a "generic" folder named after the
 * id. Each operation is a chain of callbacks: a file step, then a list load, then a list save, and
 * the caller's callback fires at whichever branch ends the chain. currentlyInstalling is set by
 * install and cleared at the ends of the install chains.
 */
package com.raldelio.ondagocommon.map.tileset;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.MapService;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds a single install flag, so the flag does not tell which tileset is in
 * progress.
 */
public class MapTilesetInstaller {

    private final NetworkManager networkManager;
    private final MapService mapService;
    private final FileManager fileManager;
    private final FileLocator fileLocator;
    /**
     * A plain boolean shared by all calls, written from the network and service callbacks.
     */
    private boolean currentlyInstalling;

    /**
     * Progress values are fractions of the download, from 0 up to 1.
     */
    public interface MapTilesetInstallerCallback {
        void handleProgress(double progress);
        void handleSuccess();
        void handleFailure(OndagoError ondagoError);
    }

    public MapTilesetInstaller(FileManager fileManager,
                               FileLocator fileLocator, NetworkManager networkManager,
                               MapService mapService) {
        this.fileManager = fileManager;
        this.fileLocator = fileLocator;
        this.networkManager = networkManager;
        this.mapService = mapService;
    }

    public boolean isCurrentlyInstalling() {
        return this.currentlyInstalling;
    }

    /**
     * Only the saved list of generic tilesets is changed here; no file is copied. The tileset is
     * marked generic, any saved entry with the same id is dropped, and the new one is appended
     * before the list is saved. A null tileset fails with missing_info. The callback is called
     * without a null check.
     */
    public void installGenericLocalTileset(final MapTileset mapTileset, final MapTilesetInstallerCallback callback) {
        if (mapTileset != null) {
            // first check if a tileset with the same id
            // was already installed
            mapTileset.setGeneric(true);
            this.mapService.loadInstalledGenericTilesets(new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
                @Override
                public void handleSuccess(List<MapTileset> mapTilesets) {
                    // A null list from the service is treated as empty, so the first generic
                    // install still saves.
                    if (mapTilesets == null) {
                        mapTilesets = new ArrayList<>();
                    }
                    // Removing and then adding moves a replaced entry to the end of the list.
                    MapTileset existingMapTileset = MapTilesetInstaller.this.findTilesetById(mapTileset.getId(), mapTilesets);
                    if (existingMapTileset != null) {
                        mapTilesets.remove(existingMapTileset);
                    }
                    mapTilesets.add(mapTileset);
                    // update the list of installed tilesets
                    MapTilesetInstaller.this.mapService.saveInstalledGenericTilesets(mapTilesets, new BaseOndagoAPIService.WriteCallback() {
                        @Override
                        public void handleSuccess() {
                            MapTilesetInstaller.this.currentlyInstalling = false;
                            callback.handleSuccess();
                        }
                        @Override
                        public void handleFailure(OndagoError error) {
                            MapTilesetInstaller.this.currentlyInstalling = false;
                            callback.handleFailure(error);
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError error) {
                    MapTilesetInstaller.this.currentlyInstalling = false;
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleFailure(new OndagoError("missing_info", null));
        }
    }

    /**
     * The tileset must be non-null, since its URL is read directly. Progress 0 is reported before
     * the download starts, and the download is labelled with the tileset's default name or an
     * empty string. A missing URL fails with unableToSaveMapTilesetFile.
     */
    public void install(final String mapBundleId, final String mapId, final MapTileset mapTileset,
                        final MapTilesetInstallerCallback callback) {
        if (mapTileset.getTilesetUrl() != null) {
            callback.handleProgress(0);
            this.currentlyInstalling = true;
            this.networkManager.download(mapTileset.getTilesetUrl(), mapTileset.getName() != null ? mapTileset.getName().getDefaultValue() : "",
                    false, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void handleProgress(long receivedBytes, long totalBytes) {
                    // Progress is reported only when the total size is known, so the value is
                    // always a fraction.
                    if (totalBytes > 0) {
                        // For example, 512 of 2048 bytes reports 0.25.
                        callback.handleProgress((double)receivedBytes / (double)totalBytes);
                    }
                }

                @Override
                public void handleSuccess(NetworkResponse response) {
                    // A response without file info is treated as a failed save rather than a
                    // network error.
                    if (response.getFileInfo() != null) {
                        // copy file locally
                        String tilesetFilename = mapTileset.forgeFilenameFromUrl();
                        String tilesetFile = MapTilesetInstaller.this.fileLocator.tilesetsInstallationPath()
                                + mapBundleId + "/" + mapId + "/" + tilesetFilename;
                        OndagoError error = MapTilesetInstaller.this.fileManager.saveFile(response.getFileInfo(), tilesetFile);
                        if (error == null) {
                            // update the list of installed tilesets
                            MapTilesetInstaller.this.mapService.loadInstalledTilesets(mapBundleId, mapId, false, new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
                                @Override
                                public void handleSuccess(List<MapTileset> mapTilesets) {
                                    if (mapTilesets == null) {
                                        mapTilesets = new ArrayList<>();
                                    }
                                    // Matching by URL means that downloading the same URL again
                                    // replaces the earlier entry instead of adding a second one.
                                    MapTileset existingConsoleTileset = MapTilesetInstaller.this.findTilesetForUrl(mapTileset.getTilesetUrl(), mapTilesets);
                                    // if an existing entry was found replace
                                    if (existingConsoleTileset != null) {
                                        mapTilesets.remove(existingConsoleTileset);
                                    }
                                    mapTilesets.add(mapTileset);
                                    MapTilesetInstaller.this.mapService.saveInstalledTilesets(mapBundleId, mapId, mapTilesets, new BaseOndagoAPIService.WriteCallback() {
                                        @Override
                                        public void handleSuccess() {
                                            MapTilesetInstaller.this.currentlyInstalling = false;
                                            callback.handleSuccess();
                                        }
                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            MapTilesetInstaller.this.currentlyInstalling = false;
                                            callback.handleFailure(error);
                                        }
                                    });
                                }
                                @Override
                                public void handleFailure(OndagoError error) {
                                    MapTilesetInstaller.this.currentlyInstalling = false;
                                    callback.handleFailure(error);
                                }
                            });
                        } else {
                            MapTilesetInstaller.this.currentlyInstalling = false;
                            callback.handleFailure(error);
                        }
                    } else {
                        MapTilesetInstaller.this.currentlyInstalling = false;
                        callback.handleFailure(OndagoErrors.unableToSaveMapTilesetFile());
                    }
                }

                @Override
                public void handleFailure(OndagoError error, NetworkResponse response) {
                    MapTilesetInstaller.this.currentlyInstalling = false;
                    callback.handleFailure(error);
                }
            });
        } else {
            this.currentlyInstalling = false;
            callback.handleFailure(OndagoErrors.unableToSaveMapTilesetFile());
        }
    }

    /**
     * Deletes the file first and only then removes the entry from the saved list, so a failed
     * delete leaves the list untouched. List.remove matches through MapTileset.equals, unlike
     * install, which matches by URL. currentlyInstalling is not touched.
     */
    public void uninstall(String mapBundleId, String mapId, final MapTileset mapTileset,
                          final MapTilesetInstallerCallback callback) {
        String tilesetFilename = mapTileset.forgeFilenameFromUrl();
        if (tilesetFilename != null) {
            String tilesetFile = this.fileLocator.tilesetsInstallationPath()
                    + mapBundleId + "/" + mapId + "/" + tilesetFilename;
            OndagoError error = this.fileManager.deleteFile(tilesetFile);
            if (error == null) {
                // update the list of installed tilesets
                MapTilesetInstaller.this.mapService.loadInstalledTilesets(mapBundleId, mapId, false, new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
                    @Override
                    public void handleSuccess(List<MapTileset> mapTilesets) {
                        mapTilesets.remove(mapTileset);
                        MapTilesetInstaller.this.mapService.saveInstalledTilesets(mapBundleId, mapId, mapTilesets, new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                callback.handleSuccess();
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                callback.handleFailure(error);
                            }
                        });
                    }
                    @Override
                    public void handleFailure(OndagoError error) {
                        callback.handleFailure(error);
                    }
                });
            } else {
                callback.handleFailure(error);
            }
        }
    }

    /**
     * The file path is generic/<id>.db under the installation path. A null tileset counts as
     * success, and the callback may be null.
     */
    public void uninstallGenericTileset(final MapTileset mapTileset,
                                        final MapTilesetInstaller.MapTilesetInstallerCallback callback) {
        if (mapTileset != null) {
            String tilesetFile = this.fileLocator.tilesetsInstallationPath()
                    + "generic" + "/" + mapTileset.getId() + ".db";
            OndagoError error = this.fileManager.deleteFile(tilesetFile);
            if (error == null) {
                this.mapService.loadInstalledGenericTilesets(new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
                    @Override
                    public void handleSuccess(List<MapTileset> mapTilesets) {
                        // List.remove matches through MapTileset.equals rather than by id.
                        mapTilesets.remove(mapTileset);
                        MapTilesetInstaller.this.mapService.saveInstalledGenericTilesets(mapTilesets, new BaseOndagoAPIService.WriteCallback() {
                            @Override
                            public void handleSuccess() {
                                if (callback != null) {
                                    callback.handleSuccess();
                                }
                            }
                            @Override
                            public void handleFailure(OndagoError error) {
                                if (callback != null) {
                                    callback.handleFailure(error);
                                }
                            }
                        });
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
                    callback.handleFailure(error);
                }
            }
        } else {
            if (callback != null) {
                callback.handleSuccess();
            }
        }
    }

    /**
     * Stops a download in progress; it is keyed by the tileset URL, the same value install passes
     * to download. currentlyInstalling is not reset here.
     */
    public void cancel(MapTileset mapTileset) {
        if (mapTileset != null) {
            String url = mapTileset.getTilesetUrl();
            if (url != null) {
                this.networkManager.cancelDownload(url);
            }
        }
    }

    /**
     * Returns the first entry whose URL equals the given one, or null. A null URL matches nothing,
     * and entries with a null URL are never matched.
     */
    private MapTileset findTilesetForUrl(String url, List<MapTileset> mapTilesets) {
        if (url != null) {
            for (MapTileset mapTileset : mapTilesets) {
                if (url.equals(mapTileset.getTilesetUrl())) {
                    return mapTileset;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose id matches according to ObjectUtils.areValuesEqual, or null
     * when the id is null or nothing matches.
     */
    private MapTileset findTilesetById(String id, List<MapTileset> mapTilesets) {
        if (id != null) {
            for (MapTileset mapTileset : mapTilesets) {
                if (ObjectUtils.areValuesEqual(mapTileset.getId(), id)) {
                    return mapTileset;
                }
            }
        }
        return null;
    }
}
