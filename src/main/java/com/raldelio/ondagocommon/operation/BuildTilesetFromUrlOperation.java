/*
 * Builds a local tileset by turning a bounding box, a zoom range and a tile URL into a list of
 * step maps kept in the operation state, then running those steps in turn. The full constructor
 * fills the state through initialize, and the state constructor reloads it, so a paused or
 * interrupted run continues from whatever steps are still listed. execute wraps each step in a
 * promise, and each step removes itself from the list when it succeeds, so the list is empty once
 * the work is done. Steps create the MBTiles file, download tiles or files into it through
 * MapTilesetCreator, and finally install the tileset through MapTilesetInstaller. pause and cancel
 * only set flags, which are checked before each step starts.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.RasterTileInfo;
import com.raldelio.ondagocommon.model.RasterTileInfo.TileType;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.utils.OSMUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Operation that builds a tileset from a tiled url. The operation can be paused/resumed by saving its state.
 */
public class BuildTilesetFromUrlOperation extends Operation {

    /**
     * OperationFactory compares the stored operation type against this value to decide which
     * operation class to rebuild.
     */
    public final static String TYPE = "BuildTilesetFromUrl";

    public final static String FIELD_TILESET_ID = "tilesetId";

    public final static String FIELD_TILESET_FILE_PATH = "tilesetFilePath";

    /**
     * Key of the pending step list, which shrinks as steps succeed and is the only record of what
     * is left to do after a restart.
     */
    public final static String FIELD_STEPS = "steps";

    public final static String FIELD_TILESET_URL = "tilesetUrl";

    public final static String FIELD_TILESET_NAME = "tilesetName";

    public final static String FIELD_TOP_LEFT = "topLeft";

    public final static String FIELD_BOTTOM_RIGHT = "bottomRight";

    public final static String FIELD_MIN_OSM_ZOOM = "minOSMZoom";

    public final static String FIELD_MAX_OSM_ZOOM = "maxOSMZoom";

    public final static String FIELD_TILE_TYPE = "tileType";

    /**
     * Step count fixed when the operation is first created. It is never updated afterwards, so
     * comparing it with the current list size gives both the progress and whether this run is a
     * resume.
     */
    public final static String FIELD_TOTAL_NB_STEPS = "totalNbSteps";

    public final static String STEP_ID = "stepId";

    public final static String STEP_TYPE_FIELD = "stepType";

    public final static String STEP_URL = "stepUrl";

    public final static String STEP_TYPE_CREATE_MBTILES_FILE = "createMBTiles";

    public final static String STEP_TYPE_DOWNLOAD_TILE = "downloadTile";

    public final static String STEP_TYPE_DOWNLOAD_MAPBOX_TILE = "downloadMapboxTile";

    /**
     * This single type covers every one-off download: sprite JSON and PNG, non-templated style
     * URLs and glyphs.
     */
    public final static String STEP_TYPE_DOWNLOAD_FILE = "downloadJson";

    public final static String STEP_TYPE_INSTALL_MAP_TILESET = "installMapTileset";

    public final static String STEP_TILE_X = "tileX";

    public final static String STEP_TILE_Y = "tileY";

    public final static String STEP_ZOOM = "zoom";

    private final MapTilesetCreator mapTilesetCreator;

    private final FileLocator fileLocator;

    private final ResourceManager resourceManager;

    private final MapTilesetInstaller mapTilesetInstaller;

    /**
     * Reset at each execute and checked before every step starts, so a pause lets the current step
     * finish.
     */
    private boolean paused;

    private boolean cancelled;

    private TileType tileType;

    private Proj4 proj4;

    /**
     * Only the full constructor sets this, and only initialize reads it, so a restored operation
     * never needs it.
     */
    private RasterTileInfo tileInfo;

    /**
     * Rebuilds an operation from saved state. Only the state and its tile type are restored here;
     * the step list inside it decides what still runs.
     */
    public BuildTilesetFromUrlOperation(OperationState state, MapTilesetCreator mapTilesetCreator, FileLocator fileLocator,
            ResourceManager resourceManager, MapTilesetInstaller mapTilesetInstaller, Proj4 proj4) {
        super(state);
        this.mapTilesetCreator = mapTilesetCreator;
        this.fileLocator = fileLocator;
        this.resourceManager = resourceManager;
        this.mapTilesetInstaller = mapTilesetInstaller;
        // The tile type has to be read back from the state because executeStep uses it to pick the
        // MBTiles flavour and to decide on the WMS bbox substitution.
        this.tileType = EnumUtils.getEnumFromString(TileType.class, getState().getString(FIELD_TILE_TYPE));
        this.proj4 = proj4;
    }

    public BuildTilesetFromUrlOperation(String operationId, MapTilesetCreator mapTilesetCreator, FileLocator fileLocator,
            ResourceManager resourceManager, MapTilesetInstaller mapTilesetInstaller, Proj4 proj4,
            Location topLeft, Location bottomRight, int minZoom, int maxZoom, String url,
            String name, TileType tileType, RasterTileInfo tileInfo) {
        super(operationId);
        this.mapTilesetCreator = mapTilesetCreator;
        this.fileLocator = fileLocator;
        this.resourceManager = resourceManager;
        this.mapTilesetInstaller = mapTilesetInstaller;
        this.tileType = tileType;
        this.proj4 = proj4;
        this.tileInfo = tileInfo;
        // initialize needs tileInfo, so it must run after the fields above are assigned.
        initialize(topLeft, bottomRight, minZoom, maxZoom, url, name, tileType);
    }

    public JSONList getSteps() {
        return getState().getList(FIELD_STEPS);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(final OperationCallback operationCallback) {
        this.paused = false;
        this.cancelled = false;
        OperationState state = getState();
        if (state != null) {
            final JSONList steps = state.getList(FIELD_STEPS);
            // States saved without a total count give 0, which turns off both the resume
            // notification and progress computation.
            int totalNumberOfSteps = state.hasField(FIELD_TOTAL_NB_STEPS) ? state.getInt(FIELD_TOTAL_NB_STEPS) : 0;
            if (steps != null && steps.size() > 0) {
                List<Promise<Void>> promises = new ArrayList<>();
                // Fewer remaining steps than the original total means earlier steps already
                // succeeded, so this run is reported as a resume.
                if (steps.size() < totalNumberOfSteps && operationCallback != null) {
                    operationCallback.handleResumed(this);
                }
                for (int i = 0; i < steps.size(); i++) {
                    final JSONMap step = steps.getMap(i);
                    Promise<Void> stepPromise = new Promise<>(false, new Promise.PromiseRunnable<Void>() {

                        @Override
                        public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                            // After a pause or cancel, later promises resolve without doing any
                            // work, so their steps stay in the list for the then block to inspect.
                            if (!paused && !cancelled) {
                                // steps.size() is read when the step starts, so it is the count
                                // still pending, including this step; progress is derived from it.
                                executeStep(step, steps.size(), totalNumberOfSteps, operationCallback, new Callback() {

                                    @Override
                                    public void handleSuccess() {
                                        // Removing the step only after success means a failed or
                                        // interrupted step stays in the saved list and runs again
                                        // on the next execute.
                                        steps.remove(step);
                                        promiseCallback.resolve(null);
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        promiseCallback.reject(error);
                                    }
                                });
                            }
                            else {
                                promiseCallback.resolve(null);
                            }
                        }
                    });
                    promises.add(stepPromise);
                }
                Promise.sequence(promises).then(new Promise.PromiseThenBlock<List<Void>>() {

                    @Override
                    public void run(List<Void> result) {
                        if (operationCallback != null) {
                            // An empty list means every step succeeded. Otherwise a pause takes
                            // precedence over a cancel when both flags are set.
                            if (steps.size() == 0) {
                                operationCallback.handleSuccess(BuildTilesetFromUrlOperation.this);
                            }
                            else if (paused) {
                                operationCallback.handlePaused(BuildTilesetFromUrlOperation.this);
                            }
                            else if (cancelled) {
                                // Clearing the list makes the cancelled state hold no pending
                                // work, so a later execute reports success at once.
                                steps.clear();
                                operationCallback.handleCancelled(BuildTilesetFromUrlOperation.this);
                            }
                        }
                    }

                }).error(new Promise.PromiseErrorBlock() {

                    @Override
                    public void run(OndagoError error) {
                        if (operationCallback != null) {
                            // A step failure stops the sequence here, and the failed step and all
                            // later steps remain in the state.
                            operationCallback.handleFailure(BuildTilesetFromUrlOperation.this, error);
                        }
                    }

                });
            }
            else {
                // With no steps, or no state, there is nothing to do, and success is reported at
                // once.
                if (operationCallback != null) {
                    operationCallback.handleSuccess(this);
                }
            }
        }
        else {
            if (operationCallback != null) {
                operationCallback.handleSuccess(this);
            }
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void pause() {
        this.paused = true;
    }

    private void initialize(Location topLeft, Location bottomRight, int minOSMZoom, int maxOSMZoom, String url,
            String tilesetName, TileType tileType) {
        OperationState state = getState();
        state.put(FIELD_TILESET_URL, url);
        state.put(FIELD_TILESET_NAME, tilesetName);
        JSONList steps = new SimpleJSONList();
        state.put(FIELD_STEPS, steps);
        String tilesetId = UUID.randomUUID().toString();
        state.put(FIELD_TILESET_ID, tilesetId);
        // The MBTiles file goes under the generic subfolder of the tilesets installation path,
        // named after a random UUID so each build gets its own file.
        state.put(FIELD_TILESET_FILE_PATH, fileLocator.tilesetsInstallationPath() + "generic/" + tilesetId + ".db");
        state.put(FIELD_TOP_LEFT, topLeft.toJSONMap());
        state.put(FIELD_BOTTOM_RIGHT, bottomRight.toJSONMap());
        state.put(FIELD_MIN_OSM_ZOOM, minOSMZoom);
        state.put(FIELD_MAX_OSM_ZOOM, maxOSMZoom);
        // Stored by enum name so the state constructor can turn it back into a TileType.
        state.put(FIELD_TILE_TYPE, tileType != null ? tileType.name() : null);
        int stepId = 0;
        if (tileType == TileType.MAPBOX_STYLE) {
            // Only the Mapbox style variant stores the source URL on the create step. Every step
            // list starts with this create step, id 0.
            steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_CREATE_MBTILES_FILE, STEP_URL, url));
        }
        else {
            steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_CREATE_MBTILES_FILE));
        }
        stepId = 1;
        if (tileType == TileType.MAPBOX_STYLE) {
            if (tileInfo != null) {
                if (tileInfo.getStyleUrls() != null) {
                    for (String urln : tileInfo.getStyleUrls().keySet()) {
                        String styleUrl = tileInfo.getStyleUrls().getString(urln);
                        // A style entry whose value contains "sprite" becomes two downloads: its
                        // JSON and its PNG.
                        if (styleUrl.contains("sprite")) {
                            // sprites
                            if (url.contains("key=")) {
                                // Everything from "key=" to the end of the main URL is copied onto
                                // the sprite URLs. For example, a URL ending in "?key=K" gives the
                                // query "key=K", so the steps fetch styleUrl + ".json?key=K" and
                                // styleUrl + ".png?key=K". Without "key=" in the main URL, no
                                // sprite steps are added.
                                String key = url.substring(url.indexOf("key="));
                                String jsonUrl = styleUrl + ".json?" + key;
                                steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_FILE, STEP_TILE_X, 0, STEP_TILE_Y, 0, STEP_ZOOM, 0, STEP_URL, jsonUrl));
                                stepId++;

                                String pngUrl = styleUrl + ".png?" + key;
                                steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_FILE, STEP_TILE_X, 0, STEP_TILE_Y, 0, STEP_ZOOM, 0, STEP_URL, pngUrl));
                                stepId++;
                            }
                        }
                        else {
                            // The braces test is made on the map key, not on the URL value. Keys
                            // with braces but without all of {x}, {y} and {z} (matched
                            // case-insensitively) add no step.
                            if (urln.contains("{") || urln.contains("}")) {
                                String lowerCaseUrn = urln.toLowerCase();
                                if (lowerCaseUrn.contains("{x}") && lowerCaseUrn.contains("{y}") && lowerCaseUrn.contains("{z}")) {
                                    // At each zoom, both corners are converted to OSM tiles and
                                    // every tile in the inclusive rectangle gets a step. For
                                    // example, top-left tile (10,20) and bottom-right tile (11,21)
                                    // give 4 steps at that zoom.
                                    for (int zoom = minOSMZoom; zoom <= maxOSMZoom; zoom++) {
                                        OSMTile tileTopLeft = OSMUtils.fromLocation(topLeft, zoom);
                                        OSMTile tileBottomRight = OSMUtils.fromLocation(bottomRight, zoom);
                                        for (int x = tileTopLeft.getX(); x <= tileBottomRight.getX(); x++) {
                                            for (int y = tileTopLeft.getY(); y <= tileBottomRight.getY(); y++) {
                                                steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_MAPBOX_TILE, STEP_TILE_X, x, STEP_TILE_Y, y, STEP_ZOOM, zoom, STEP_URL, styleUrl));
                                                stepId++;
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // Non-templated style URLs are fetched once, with placeholder
                                // coordinates 0/0/0.
                                steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_FILE, STEP_TILE_X, 0, STEP_TILE_Y, 0, STEP_ZOOM, 0, STEP_URL,
                                        styleUrl));
                                stepId++;
                            }
                        }
                    }
                }
                if (tileInfo.getGlyphs() != null) {
                    // glyphs
                    for (String urn : tileInfo.getGlyphs().keySet()) {
                        String glypUrl = tileInfo.getGlyphs().getString(urn);
                        // Glyph steps carry no tile coordinates; executeStep substitutes 0 for
                        // each missing one.
                        steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_FILE, STEP_URL, glypUrl));
                        stepId++;
                    }
                }
            }
        }
        else {
            // Non-Mapbox types get one tile step per tile in the bounding box at each zoom, and
            // all of them use the tileset URL stored in the state at run time.
            for (int zoom = minOSMZoom; zoom <= maxOSMZoom; zoom++) {
                OSMTile tileTopLeft = OSMUtils.fromLocation(topLeft, zoom);
                OSMTile tileBottomRight = OSMUtils.fromLocation(bottomRight, zoom);
                for (int x = tileTopLeft.getX(); x <= tileBottomRight.getX(); x++) {
                    for (int y = tileTopLeft.getY(); y <= tileBottomRight.getY(); y++) {
                        steps.add(new SimpleJSONMap(STEP_ID, stepId, STEP_TYPE_FIELD, STEP_TYPE_DOWNLOAD_TILE, STEP_TILE_X, x, STEP_TILE_Y, y, STEP_ZOOM, zoom));
                        stepId++;
                    }
                }
            }
        }
        // The install step is always last, and its id is the current list size.
        steps.add(new SimpleJSONMap(STEP_ID, steps.size(), STEP_TYPE_FIELD, STEP_TYPE_INSTALL_MAP_TILESET));
        // The total includes the create and install steps. For example, a single tile at a single
        // zoom gives a total of 3.
        state.put(FIELD_TOTAL_NB_STEPS, steps.size());
    }

    private void executeStep(JSONMap step, int remainingNumberOfSteps, int totalNumberOfSteps,
            OperationCallback operationCallback, Callback callback) {
        double progress = 0;
        // Progress is the fraction of steps already done. For example, a total of 8 with 3
        // remaining gives (8 - 3) / 8 * 100 = 62.5. A remaining count above the total leaves
        // progress at 0.
        if (totalNumberOfSteps > 0 && remainingNumberOfSteps <= totalNumberOfSteps) {
            progress = ((double)(totalNumberOfSteps - remainingNumberOfSteps) / (double)totalNumberOfSteps) * 100.0;
        }
        String progressText = getMessageForStep(step, progress);
        if (operationCallback != null) {
            operationCallback.handleProgress(this, getState(), new Operation.OperationProgress(progress, progressText));
        }
        String stepType = step.getString(STEP_TYPE_FIELD);
        if (STEP_TYPE_CREATE_MBTILES_FILE.equals(stepType)) {
            // For a Mapbox style, the file is created in its Mapbox variant.
            executeCreateMBTilesFileStep(getState().getString(FIELD_TILESET_FILE_PATH), callback, tileType == TileType.MAPBOX_STYLE);
        }
        else if (STEP_TYPE_DOWNLOAD_TILE.equals(stepType)) {
            // Plain tile steps use the tileset URL from the state, while the Mapbox and file steps
            // below use the URL stored in the step itself.
            executeDownloadTileStep(getState().getString(FIELD_TILESET_URL), step.getInt(STEP_TILE_X), step.getInt(STEP_TILE_Y),
                    step.getInt(STEP_ZOOM), callback);
        }
        else if (STEP_TYPE_INSTALL_MAP_TILESET.equals(stepType)) {
            OperationState state = getState();
            executeInstallMapTileset(state.getString(FIELD_TILESET_ID), state.getString(FIELD_TILESET_URL),
                    state.getString(FIELD_TILESET_NAME),
                    Location.fromJSONMap(state.getMap(FIELD_TOP_LEFT)), Location.fromJSONMap(state.getMap(FIELD_BOTTOM_RIGHT)),
                    state.getInt(FIELD_MIN_OSM_ZOOM), state.getInt(FIELD_MAX_OSM_ZOOM), callback);
        }
        else if (STEP_TYPE_DOWNLOAD_MAPBOX_TILE.equals(stepType)) {
            executeDownloadTileStep(step.getString(STEP_URL), step.getInt(STEP_TILE_X), step.getInt(STEP_TILE_Y), step.getInt(STEP_ZOOM), callback);
        }
        else if (STEP_TYPE_DOWNLOAD_FILE.equals(stepType)) {
            executeDownloadTileStep(step.getString(STEP_URL), step != null && step.hasValue(STEP_TILE_X) ? step.getInt(STEP_TILE_X): 0, step != null && step.hasValue(STEP_TILE_Y) ? step.getInt(STEP_TILE_Y) : 0, step != null && step.hasValue(STEP_ZOOM) ? step.getInt(STEP_ZOOM) : 0, callback);
        }
        else {
            // Unknown step types succeed without doing anything, which removes them from the list.
            callback.handleSuccess();
        }
    }

    private void executeCreateMBTilesFileStep(String tilesetFilePath, final Callback callback, boolean mapboxStyle) {
        mapTilesetCreator.createMBTilesFile(tilesetFilePath, new MapTilesetCreator.MBTileCreatedCallback() {

            @Override
            public void handleSuccess() {
                callback.handleSuccess();
            }

            @Override
            public void handleFailure() {
                callback.handleFailure(new OndagoError("unable_to_create_mbtiles_file", null));
            }

        }, mapboxStyle);
    }

    private void executeDownloadTileStep(String url, int x, int y, int z, final Callback callback) {
        String tilesetFilePath = getState().getString(FIELD_TILESET_FILE_PATH);
        // For WMS, the OSM tile is turned into a bounding box in EPSG:3857. Its north-west corner
        // is tile (x, y) and its south-east corner is tile (x+1, y+1), both projected from
        // EPSG:4326.
        if(tileType == TileType.WMS) {
            DecimalFormat df = new DecimalFormat("0.####");
            Location northWest = OSMUtils.toLocation(x, y, z);
            Location southEast = OSMUtils.toLocation(x + 1, y + 1, z);
            Location nwProj = proj4.convertLocation(northWest, "EPSG:4326","EPSG:3857");
            Location seProj = proj4.convertLocation(southEast, "EPSG:4326","EPSG:3857");

            // Taking the min and max of each axis orders the box correctly whatever the projected
            // corner order. Each value is formatted with at most four decimals.
            String lon1 = df.format(Math.min(nwProj.longitude, seProj.longitude));
            String lat1 = df.format(Math.min(nwProj.latitude, seProj.latitude));
            String lon2 = df.format(Math.max(seProj.longitude, nwProj.longitude));
            String lat2 = df.format(Math.max(seProj.latitude, nwProj.latitude));

            String bbox = lon1+","+lat1+","+lon2+","+lat2;
            // Only the {bbox-epsg-3857} placeholder is substituted. Every other template in the
            // URL is passed on unchanged.
            url = url.replace("{bbox-epsg-3857}", bbox);
        }

        if (tilesetFilePath != null) {
            mapTilesetCreator.addTileToTileset(tilesetFilePath, x, y, z, url,
                    new MapTilesetCreator.AddTileToTilesetCallback() {

                @Override
                public void handleSuccess() {
                    callback.handleSuccess();
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            }, tileType == TileType.MAPBOX_STYLE);
        }
        else {
            // A state without a file path fails the step, which stops the whole sequence.
            callback.handleFailure(new OndagoError("missing_tileset_filepath", null));
        }
    }

    private void executeInstallMapTileset(String tilesetId, String tilesetUrl, String name, Location topLeft,
            Location bottomRight, int minOSMZoom, int maxOSMZoom, final Callback callback) {
        // The tileset record is rebuilt entirely from values saved in the state, so installation
        // works after a restore.
        MapTileset tileset = new MapTileset();
        tileset.setId(tilesetId);
        tileset.setTilesetUrl(tilesetUrl);
        if (name != null) {
            tileset.setName(new MultiValue<String>(name));
        }
        tileset.setTopLeftLocation(topLeft);
        tileset.setBottomRightLocation(bottomRight);
        tileset.setMinOSMZoom(minOSMZoom);
        tileset.setMaxOSMZoom(maxOSMZoom);
        mapTilesetInstaller.installGenericLocalTileset(tileset, new MapTilesetInstaller.MapTilesetInstallerCallback() {

            @Override
            public void handleSuccess() {
                callback.handleSuccess();
            }

            // Installer progress is ignored. Only success or failure ends the step.
            @Override
            public void handleProgress(double progress) {
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    private String getMessageForStep(JSONMap step, double progress) {
        String stepType = step.getString(STEP_TYPE_FIELD);
        // The percentage is formatted with one decimal. For example, 62.5 becomes "62.5%".
        String progressStr = new DecimalFormat("#.0").format(progress);
        progressStr += "%";
        if(STEP_TYPE_CREATE_MBTILES_FILE.equals(stepType)) {
            return resourceManager.getFormattedString(BuildTilesetFromUrlOperationResources.CREATING_TILESET , progressStr);
        } else if(STEP_TYPE_DOWNLOAD_TILE.equals(stepType)) {
            return resourceManager.getFormattedString(BuildTilesetFromUrlOperationResources.DOWNLOADING_DATA, progressStr);
        } else if(STEP_TYPE_DOWNLOAD_MAPBOX_TILE.equals(stepType)) {
            return resourceManager.getFormattedString(BuildTilesetFromUrlOperationResources.DOWNLOADING_DATA, progressStr);
        } else if(STEP_TYPE_DOWNLOAD_FILE.equals(stepType)) {
            return resourceManager.getFormattedString(BuildTilesetFromUrlOperationResources.DOWNLOADING_DATA, progressStr);
        }
        // The install step and any unknown type get a null progress message.
        return null;
    }

    /**
     * Connects each step's asynchronous result back to its promise in execute.
     */
    private interface Callback {

        void handleSuccess();

        void handleFailure(OndagoError error);

    }

}
