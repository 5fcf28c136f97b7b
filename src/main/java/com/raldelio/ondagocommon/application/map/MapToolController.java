/*
 * Turns a map spec's tile layers into a list of downloadable tile sources and opens the
 * DownloadMapTilesetTool with that list. It also reports each BuildTilesetFromUrlOperation's
 * progress and outcome as map messages keyed by the operation id. setup() registers the controller
 * with the OperationManager and the NewMapControl, and unsetup() removes both registrations. The
 * map control and the message organizer are held weakly and re-read on each use, so work that
 * needs them is skipped once they are collected.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.application.map.tool.DownloadMapTilesetTool;
import com.raldelio.ondagocommon.application.map.tool.DownloadMapTilesetToolResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.map.message.MapMessageOrganizer;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.tileset.MapTilesetCreator;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.RasterTileInfo;
import com.raldelio.ondagocommon.operation.BuildTilesetFromUrlOperation;
import com.raldelio.ondagocommon.operation.Operation;
import com.raldelio.ondagocommon.operation.OperationFactory;
import com.raldelio.ondagocommon.operation.OperationManager;
import com.raldelio.ondagocommon.operation.OperationState;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer;
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer;
import com.raldelio.ondagocommon.ui.control.newmap.WMSLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapToolController
    implements Operation.OperationCallback, NewMapControl.NewMapControlListener
{
    /**
     * Called each time the tool is shown, so the view is requested at that moment rather than held
     * by the controller.
     */
    public interface MapToolViewAccessor {
        DownloadMapTilesetTool.DownloadMapTilesetToolView downloadMapTilesetToolView();
    }

    private final MapToolViewAccessor  viewAccesssor;
    /**
     * Stays null until showDownloadMapTilesetTool finds at least one downloadable layer. After
     * that, each successful show replaces it with a new tool.
     */
    private DownloadMapTilesetTool  downloadMapTilesetTool;
    private final OperationManager operationManager;
    private final OperationFactory operationFactory;
    private final ResourceManager resourceManager;
    private final MapTilesetCreator mapTilesetCreator;
    private final AlertManager alertManager;
    /**
     * Weak references, so this controller does not keep the map control or the message organizer
     * alive. Every use calls get() and checks for null.
     */
    private final WeakReference<NewMapControl> mapControl;
    private final WeakReference<MapMessageOrganizer> mapMessageOrganizer;

    public MapToolController(MapToolViewAccessor viewAccesssor, OperationManager operationManager, OperationFactory operationFactory, ResourceManager resourceManager,
                             MapTilesetCreator mapTilesetCreator, AlertManager alertManager, NewMapControl mapControl, MapMessageOrganizer mapMessageOrganizer) {

        this.viewAccesssor = viewAccesssor;
        this.operationManager = operationManager;
        this.operationFactory = operationFactory;
        this.resourceManager = resourceManager;
        this.mapTilesetCreator = mapTilesetCreator;
        this.alertManager = alertManager;
        this.mapControl = new WeakReference<>(mapControl);
        this.mapMessageOrganizer = new WeakReference<>(mapMessageOrganizer);

    }

    /**
     * Must run before operation or map events reach this controller. The final hide only has an
     * effect if a tool was already created by an earlier show.
     */
    public void setup() {

       operationManager.addOperationCallback(this);

       NewMapControl control = mapControl.get();
       if (control != null) {
           control.addListener(this);
       }

       hideDownloadMapTilesetTool();

    }

    /**
     * Reverses both registrations made in setup(). It does not hide a tool that is currently
     * visible.
     */
    public void unsetup() {

        operationManager.removeOperationCallback(this);

        NewMapControl control = mapControl.get();
        if (control != null) {
            control.removeListener(this);
        }

    }

    /**
     * Collects one RasterTileInfo for each RasterTileLayer, WMSLayer or MapboxStyleLayer that has
     * a URL, and skips every other layer. For example, a spec with a RasterTileLayer that has a
     * tileset URL and a WMSLayer without one yields a single RASTER entry.
     */
    public void showDownloadMapTilesetTool(MapSpec mapSpec) {

        List<RasterTileInfo> rasterTileInfoList = new ArrayList<>();

        // The three type checks are separate ifs, each tested in turn on the same layer.
        for (NewMapControlLayer layer : mapSpec.getLayers()) {
            if (layer instanceof RasterTileLayer) {
                RasterTileLayer rasterTileLayer = (RasterTileLayer)layer;
                if (rasterTileLayer.getTilesetUrl() != null) {
                    RasterTileInfo rasterTileInfo = new RasterTileInfo();
                    rasterTileInfo.setUrl(rasterTileLayer.getTilesetUrl());
                    rasterTileInfo.setRemoteUrl(rasterTileLayer.getRemoteTilesetUrl());
                    rasterTileInfo.setTileType(RasterTileInfo.TileType.RASTER);

                    // The loop does not break, so if several MapLayers link to the same id, the
                    // title of the last one wins.
                    for (MapLayer mapLayer : mapSpec.getMapLayers()) {
                        // A MapLayer linked to this RasterTileLayer provides its title
                        if (mapLayer.getLinkedMapObjectLayerId() != null && mapLayer.getLinkedMapObjectLayerId().equals(rasterTileLayer.getId())) {
                            rasterTileInfo.setTitle(mapLayer.getTitle());
                        }
                    }

                    // Used when no linked MapLayer exists or the linked one has a null title.
                    if (rasterTileInfo.getTitle() == null) {
                        rasterTileInfo.setTitle(DownloadMapTilesetToolResources.MAPTILE_DEFAULT.toMultiValue());
                    }

                    rasterTileInfoList.add(rasterTileInfo);
                }
            }
            // Same steps as for raster layers, but the entry is tagged WMS.
            if (layer instanceof WMSLayer) {
                WMSLayer wmsLayer = (WMSLayer)layer;
                if (wmsLayer.getTilesetUrl() != null) {
                    RasterTileInfo rasterTileInfo = new RasterTileInfo();
                    rasterTileInfo.setUrl(wmsLayer.getTilesetUrl());
                    rasterTileInfo.setRemoteUrl(wmsLayer.getRemoteTilesetUrl());
                    rasterTileInfo.setTileType(RasterTileInfo.TileType.WMS);

                    for (MapLayer mapLayer : mapSpec.getMapLayers()) {
                        // A MapLayer linked to this WMSLayer provides its title
                        if (mapLayer.getLinkedMapObjectLayerId() != null && mapLayer.getLinkedMapObjectLayerId().equals(wmsLayer.getId())) {
                            rasterTileInfo.setTitle(mapLayer.getTitle());
                        }
                    }

                    if (rasterTileInfo.getTitle() == null) {
                        rasterTileInfo.setTitle(DownloadMapTilesetToolResources.MAPTILE_DEFAULT.toMultiValue());
                    }

                    rasterTileInfoList.add(rasterTileInfo);
                }
            }
            // Style layers take their URL from getUrl() instead of a tileset URL and may also
            // carry style URLs and glyphs.
            if (layer instanceof MapboxStyleLayer) {
                MapboxStyleLayer styleLayer = (MapboxStyleLayer)layer;
                if (styleLayer.getUrl() != null) {
                    RasterTileInfo rasterTileInfo = new RasterTileInfo();
                    rasterTileInfo.setUrl(styleLayer.getUrl());
                    rasterTileInfo.setRemoteUrl(styleLayer.getRemoteTilesetUrl());
                    rasterTileInfo.setTileType(RasterTileInfo.TileType.MAPBOX_STYLE);

                    // Style URLs and glyphs are copied only when present, so a missing value
                    // leaves the RasterTileInfo field as it was.
                    if (styleLayer.getStyleUrls() != null) {
                        rasterTileInfo.setStyleUrls(styleLayer.getStyleUrls());
                    }

                    if (styleLayer.getGlyphs() != null) {
                        rasterTileInfo.setGlyphs(styleLayer.getGlyphs());
                    }


                    for (MapLayer mapLayer : mapSpec.getMapLayers()) {
                        // A MapLayer linked to this MapboxStyleLayer provides its title
                        if (mapLayer.getLinkedMapObjectLayerId() != null && mapLayer.getLinkedMapObjectLayerId().equals(styleLayer.getId())) {
                            rasterTileInfo.setTitle(mapLayer.getTitle());
                        }
                    }

                    if (rasterTileInfo.getTitle() == null) {
                        rasterTileInfo.setTitle(DownloadMapTilesetToolResources.MAPTILE_DEFAULT.toMultiValue());
                    }

                    rasterTileInfoList.add(rasterTileInfo);
                }
            }
        }

        // An empty list creates and shows nothing, and any previously created tool is left as it
        // was. Otherwise a new tool is built with the current view and map control, and then made
        // visible.
        if (!rasterTileInfoList.isEmpty()) {
            this.downloadMapTilesetTool = new DownloadMapTilesetTool(viewAccesssor.downloadMapTilesetToolView(), this.operationManager,
                    operationFactory, resourceManager, mapTilesetCreator, alertManager, mapControl.get(), rasterTileInfoList);
            this.downloadMapTilesetTool.setVisible(true);
        }


    }

    public void hideDownloadMapTilesetTool() {

        if (downloadMapTilesetTool != null) {
            downloadMapTilesetTool.setVisible(false);
        }

    }

    /**
     * The controller does not act on drag, drop or map-move events, so these callbacks are empty.
     */
    @Override
    public void onMapElementDragged(String s, Location location) {

    }

    @Override
    public void onMapElementDropped(String s, Location location) {

    }

    @Override
    public void onUserMovedMap(boolean b) {

    }

    /**
     * Refreshes the tool on every bounds change once a tool exists, including while it is hidden.
     */
    @Override
    public void onVisibleBoundsChanged(Location southWest, Location northEast) {
        if (downloadMapTilesetTool != null) {
            downloadMapTilesetTool.refresh();
        }
    }

    /**
     * Returns false for every tap, and the controller takes no action on it.
     */
    @Override
    public boolean onMapTapped(Location location, double osmZoom, double rotation, double tiltAngle, double radius, Float pixelsFromLeft, Float pixelsFromTop, List<MapElement> list) {
        return false;
    }

    /**
     * Returns false for every element touch, as with taps.
     */
    @Override
    public boolean onMapElementsTouched(List<String> list, Location location) {
        return false;
    }

    @Override
    public void onUserLocationTouched(Location location) {

    }

    @Override
    public void onUserScrolledMap() {

    }


    /**
     * Reacts only to tileset downloads. The message text combines the "tilesetName" value from the
     * operation state with the progress number, using DOWNLOADING_OFFLINE_MAP. Each call posts
     * under the same operation id. Cancelling the message cancels that operation through the
     * OperationManager.
     */
    @Override
    public void handleProgress(final Operation operation, OperationState operationState, Operation.OperationProgress operationProgress) {

        if (operation instanceof BuildTilesetFromUrlOperation) {
            String progress = resourceManager.getFormattedString(MapToolResources.DOWNLOADING_OFFLINE_MAP, operationState.getString("tilesetName"), operationProgress.getProgress());
            MapMessageOrganizer mapMessageOrganizer = this.mapMessageOrganizer.get();
            if (mapMessageOrganizer != null) {
                mapMessageOrganizer.addMessage(operation.getId(), progress, operationProgress.getProgress(), null, false, true, new MapUI.MessageListener() {

                    @Override
                    public void handleCancelled() {
                        operationManager.cancelOperation(operation.getId());
                    }

                    @Override
                    public void handleDismissed() {
                    }

                    @Override
                    public void handleActionSelected() {
                    }

                });
            }
        }

    }

    /**
     * Removes the progress message for this operation id first, then posts the success text under
     * the same id with progress -1 and no listener.
     */
    @Override
    public void handleSuccess(final Operation operation) {

        if (operation instanceof BuildTilesetFromUrlOperation) {
            MapMessageOrganizer mapMessageOrganizer = this.mapMessageOrganizer.get();
            if (mapMessageOrganizer != null) {
                mapMessageOrganizer.removeMessage(operation.getId(), true);
                mapMessageOrganizer.addMessage(operation.getId(), resourceManager.getString(MapToolResources.DOWNLOAD_OFFLINE_MAP_SUCCEEDED), -1, null, true, false, null);
            }
        }

    }

    /**
     * Same replace-by-id sequence as on success, but with the failure text. The OndagoError itself
     * is not shown to the user.
     */
    @Override
    public void handleFailure(final Operation operation, OndagoError ondagoError) {

        if (operation instanceof BuildTilesetFromUrlOperation) {
            MapMessageOrganizer mapMessageOrganizer = this.mapMessageOrganizer.get();
            if (mapMessageOrganizer != null) {
                mapMessageOrganizer.removeMessage(operation.getId(), true);
                mapMessageOrganizer.addMessage(operation.getId(), resourceManager.getString(MapToolResources.DOWNLOAD_OFFLINE_MAP_FAILED), -1, null, true, false, null);
            }
        }

    }

    /**
     * Replaces the progress message with the cancelled text, again keyed by the operation id.
     */
    @Override
    public void handleCancelled(final Operation operation) {

        if (operation instanceof BuildTilesetFromUrlOperation) {
            MapMessageOrganizer mapMessageOrganizer = this.mapMessageOrganizer.get();
            if (mapMessageOrganizer != null) {
                mapMessageOrganizer.removeMessage(operation.getId(), true);
                mapMessageOrganizer.addMessage(operation.getId(), resourceManager.getString(MapToolResources.DOWNLOAD_OFFLINE_MAP_CANCELLED), -1, null, true, false, null);
            }
        }

    }

    /**
     * Replaces the progress message with a paused notice that carries a Resume action. Selecting
     * the action re-queues the same operation object, after which new progress calls post the
     * progress message again.
     */
    @Override
    public void handlePaused(final Operation operation) {

        if (operation instanceof BuildTilesetFromUrlOperation) {
            MapMessageOrganizer mapMessageOrganizer = this.mapMessageOrganizer.get();
            if (mapMessageOrganizer != null) {
                mapMessageOrganizer.removeMessage(operation.getId(), true);
                mapMessageOrganizer.addMessage(operation.getId(), resourceManager.getString(MapToolResources.DOWNLOAD_OFFLINE_MAP_PAUSED), -1, resourceManager.getString(MapToolResources.RESUME_ACTION), false, false, new MapUI.MessageListener() {
                    @Override
                    public void handleCancelled() {
                    }

                    @Override
                    public void handleDismissed() {
                    }

                    @Override
                    public void handleActionSelected() {
                        operationManager.queueOperation(operation);
                    }
                });
            }
        }

    }

    /**
     * Nothing to do here: after a resume, the next handleProgress call posts the progress message
     * again.
     */
    @Override
    public void handleResumed(final Operation operation) {
    }



}
