/*
 * Wraps a WMSService for one map layer. The stream holds no elements (its type is Void), so
 * element queries return null, and the bounds, cache and pause methods do nothing. The constructor
 * builds the service and immediately requests the map for this stream's id. refresh requests the
 * map again and pushes a null list through the change observable to signal listeners.
 * getFeatureInfo and getWmsServiceUrl forward to the service, and internalUnload drops all
 * subscribers before unloading the service.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.service.GeoJSONService;
import com.raldelio.ondagocommon.service.WMSService;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.Clock;

import java.util.List;

public class WMSMapDataStream extends MapDataStream<Void> {

    private final Observable<List<Void>> changeObservable;
    private final Observable<List<Void>> selectionObservable;
    private final WMSService wmsService;
    private final int tileSize;
    private boolean interactive;

    public WMSMapDataStream(String id, int serverId, String baseUrl, int tileSize, LocalHttpServer tileServer, AuthenticationManager authenticationManager, NetworkManager networkManager, Clock clock, Integer sortOrder, AsyncManager asyncManager, GeoJSONService geoJSONService, MapElementFactory mapElementFactory, GenericBitmapRepository mapImageBitmapRepository, ProjectionProxy projectionProxy, Proj4 proj4, boolean interactive) {
        super(id, sortOrder, asyncManager);
        this.interactive = interactive;
        this.tileSize = tileSize;

        wmsService = new WMSService(serverId, baseUrl, tileServer, authenticationManager, networkManager, geoJSONService, clock, mapElementFactory, mapImageBitmapRepository, projectionProxy, asyncManager, proj4);
        // getId() already returns this stream's id here, because the superclass constructor has
        // run.
        wmsService.getMap(getId());

        // Both observables are final and created once, so observeChanges and
        // observeSelectionChanges never return null after construction.
        changeObservable = Observable.defaultObservable(false);
        selectionObservable = Observable.defaultObservable(false);
    }

    public String getWmsServiceUrl() {
        return wmsService.getWmsServiceUrl();
    }

    /**
     * Forwards every argument to the service unchanged and returns the service's promise.
     */
    public Promise<List<MapElement>> getFeatureInfo(double layerId, double layerResolution, double mapRotation, double mapAngle, Location startLocation, Float actualSearchPointRadius, Float initialScreenResolution) {
        return wmsService.getFeatureInfo(layerId, layerResolution, mapRotation, mapAngle, startLocation, actualSearchPointRadius, initialScreenResolution);
    }

    public int getTileSize() {
        return tileSize;
    }

    /**
     * Fixed at construction time; nothing in this class changes it.
     */
    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public void flushCache(boolean removeElements) {

    }

    @Override
    public List<Void> getElementsForOSMTile(int osmZoom, int osmX, int osmY) {
        return null;
    }

    @Override
    public List<Void> findElementsInBounds(Location topLeft, Location bottomRight) {
        return null;
    }

    @Override
    public boolean isIndexedByOSMTile() {
        return false;
    }

    @Override
    public boolean mustRefreshOnShapeEdition() {
        return true;
    }

    @Override
    public void setBounds(Location topLeft, Location bottomRight) {

    }

    @Override
    public boolean isSuggestible() {
        return false;
    }

    @Override
    public Void findSuggestion(String suggestionId) {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public Void findElementById(String elementId) {
        return null;
    }

    @Override
    public Observable<List<Void>> observeChanges() {
        return changeObservable;
    }

    @Override
    public void pauseObserveChanges() {

    }

    @Override
    public void resumeObserveChanges(boolean performUpdate) {

    }

    @Override
    public List<Float> getZoomStops() {
        return null;
    }

    @Override
    public Observable<List<Void>> observeSelectionChanges() {
        return selectionObservable;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public Promise<Void> refresh() {
        // Requests the map again, then notifies change observers. The promise resolves as soon as
        // the request call returns.
        return new Promise<>(promiseCallback -> {
            wmsService.getMap(getId());

            // The payload is null because there are no elements to carry, so subscribers must
            // accept a null list.
            changeObservable.next(null);
            promiseCallback.resolve(null);
        });
    }

    @Override
    public Promise<Void> reload() {
        // Resolves immediately without contacting the service.
        return Promise.resolve(null);
    }

    @Override
    protected void internalUnload() {
        //Unsubscribe from data
        changeObservable.unsubscribeAll();
        // Subscribers are removed before the service is unloaded. The observables are not
        // recreated, so no one is notified if refresh runs later.
        selectionObservable.unsubscribeAll();

        //Unload the service
        wmsService.unload();
    }

    @Override
    public List<Void> filterElementsForOSMTile(List<Void> elements, int osmZoom, int osmX, int osmY) {
        return null;
    }
}
