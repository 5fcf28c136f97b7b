package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.map.util.MapObjectUtils;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This DataStream fills a Map with the Annotations found among the MapElements received from the OMB.
 */
public class FromOMBAnnotationMapDataStream extends AnnotationMapDataStream {

    /**
     * Any change in feature availability re-runs initialization, so the load re-checks
     * canShowPOIs.
     */
    private final FeatureAvailabilityManager.FeaturesAvailabilityListener featuresAvailabilityListener = new FeatureAvailabilityManager.FeaturesAvailabilityListener() {
        @Override public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
            requestInitialize();
        }
    };

    private List<MapElement> initialMapElements;
    private List<MapElement> allMapElements;
    private List<Annotation> annotations;
    private final MapDataStream<MapObjectStatus> mapObjectStatusDataStream;
    // Observer of the latest load; internalUnload unsubscribes it, so earlier loads leave none.
    private BaseObserver<List<MapObjectStatus>> mapObjectStatusObserver;
    private final Map map;
    private final AccessCodeManager accessCodeManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;

    public FromOMBAnnotationMapDataStream(String id, List<MapElement> items, AccessCodeManager accessCodeManager, FeatureAvailabilityManager featureAvailabilityManager, MapDataStream<MapObjectStatus> mapObjectStatusDataStream, Map map, int priority, AuthenticationManager authManager, Integer refreshInterval, AsyncManager asyncManager) {
        super(id, priority, authManager, refreshInterval, asyncManager);
        this.mapObjectStatusDataStream = mapObjectStatusDataStream;
        this.map = map;
        this.accessCodeManager = accessCodeManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        // initialMapElements stays as the fallback. allMapElements is nulled after a load delivers
        // and restored from the fallback on unload.
        initialMapElements = items;
        allMapElements = items;
        // Registered here and removed in internalUnload.
        featureAvailabilityManager.addListener(featuresAvailabilityListener, null);
    }

    @Override
    public void setBounds(Location topLeft, Location bottomRight) {
    }

    @Override
    protected void internalUnload() {
        super.internalUnload();

        if (featureAvailabilityManager != null) {
            featureAvailabilityManager.removeListener(featuresAvailabilityListener);
        }
        if (mapObjectStatusDataStream != null && mapObjectStatusObserver != null) {
            mapObjectStatusDataStream.observeChanges().unsubscribe(mapObjectStatusObserver);
        }
        if (annotations != null) {
            annotations.clear();
        }
        // once a load has consumed the elements, fall back to the initial ones
        if (allMapElements == null) {
            allMapElements = initialMapElements;
        }
    }

    @Override
    public void flushCache(boolean force) {
        // Passes force on to every annotation of the last load.
        if (this.annotations == null) {
            return;
        }
        for (Annotation annotation: this.annotations) {
            annotation.flushCache(force);
        }
    }

    /**
     * This DataStream implementation loads its MapElements only from the list of elements it was given.
     */
    @Override
    protected void loadMapElements(final LoadMapElementCallback<Annotation> callback) {

        // A new list is made for each load. When POIs cannot be shown, this empty list is what the
        // callback receives.
        annotations = new ArrayList<Annotation>();
        final boolean canShowPois = featureAvailabilityManager.canShowPOIs();
        if (canShowPois) {
            final List<MapObject> mapObjects = new ArrayList<MapObject>();
            // Must run before allMapElements is read, because it restores allMapElements from
            // initialMapElements when an earlier load consumed it. It also removes the feature
            // availability listener, which is added again right after.
            internalUnload();
            featureAvailabilityManager.addListener(featuresAvailabilityListener, null);

            if (allMapElements != null) {
                List<MapElement> loadedItems = new ArrayList<>(allMapElements);
                for (MapElement mapElement: loadedItems) {
                    // Null and access-code-locked elements are skipped, and only Annotations are
                    // delivered. Only those that are MapObjectMapElements with a map object take
                    // part in the status merge.
                    if (mapElement != null && !isElementLockedByAccessCode(mapElement)) {
                        if (mapElement instanceof Annotation) {
                            annotations.add((Annotation) mapElement);
                            if (mapElement instanceof MapObjectMapElement) {
                                MapObjectMapElement moME = (MapObjectMapElement) mapElement;
                                if (moME.getMapObject() != null) {
                                    mapObjects.add(moME.getMapObject());
                                }
                            }
                        }
                    }
                }
            }
            if (mapObjectStatusDataStream != null) {
                // Every status emission merges the statuses into the collected map objects and
                // delivers the same annotations list again.
                mapObjectStatusObserver = new BaseObserver<List<MapObjectStatus>>() {
                    @Override
                    public void next(List<MapObjectStatus> mapObjectStatuses) {
                        super.next(mapObjectStatuses);
                        MapObjectUtils.mergeMapObjectStatusWithMapObjects(mapObjectStatuses, mapObjects, map);
                        // Null marks the elements as consumed, so the next internalUnload falls
                        // back to initialMapElements.
                        allMapElements = null;
                        callback.handleMapElementsLoaded(annotations);
                    }
                };
                mapObjectStatusDataStream.observeChanges().subscribe(mapObjectStatusObserver);
            } else {
                allMapElements = null;
                callback.handleMapElementsLoaded(annotations);
            }
        } else {
            callback.handleMapElementsLoaded(annotations);
        }
    }

    /**
     * Replaces the MapElements of this DataStream and re-initializes it.
     */
    public void refresh(List<MapElement> allMapElements) {
        refresh();
        // 1) unsubscribe all observers, 2) clear the current annotations
        // and 3) then re-initialize
        if (this.annotations != null) {
            for(Annotation annotation: this.annotations) {
                annotation.unsubscribeAll();
            }
            this.annotations.clear();
        }
        // Assigned before requestInitialize because the load reads allMapElements. Being non-null,
        // it is not replaced by the fallback in internalUnload. The new elements also become the
        // fallback, so a load after a status emission finds them again.
        this.allMapElements = allMapElements;
        this.initialMapElements = allMapElements;
        requestInitialize();
    }

    /**
     * Elements without access codes are unlocked; with codes, one active code unlocks them. An
     * empty code list counts as locked, since no code in it can be active. Example: codes [a, b]
     * with only b active gives unlocked.
     */
    private boolean isElementLockedByAccessCode(final MapElement mapElement) {
        // return true if the element has access codes and none of them is active
        boolean ret = false;
        List<String> itemAccessCodes = mapElement.getAccessCodes();
        if (itemAccessCodes != null) {
            for (String avc: mapElement.getAccessCodes()) {
                if (accessCodeManager.isAccessCodeActive(avc)) {
                    //NB if one access code is active, the element is unlocked, return false
                    return ret;
                }
            }
            // if there are access codes but none of them is active, the annotation is locked
            return true;
        }
        return false;
    }

    @Override
    public Annotation findSuggestion(String thoroughfareName) { return null; }
    @Override
    public boolean isEditable() { return false; }
    @Override
    public boolean isSubscribable() { return false; }
    @Override
    public boolean isSuggestible() { return false; }
}
