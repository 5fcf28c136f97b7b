/*
 * Turns other users' shared locations into map annotations with avatar icons. The constructor
 * starts listening for the given map. Each received batch goes through
 * processReceivedSharedLocations, which rebuilds the whole annotation list and carries each item's
 * visible flag over from the previous list. Avatar bitmaps are cached per owner in two maps, one
 * for the search panel and one for map markers, and are rebuilt only when the owner's photo URL
 * changes. One shared observer on every annotation calls update() when visibility changes;
 * internalRemove detaches it, and internalUnload stops listening and empties both caches.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectAnnotation;
import com.raldelio.ondagocommon.map.model.implementation.MapStyleNewMapControlStyle;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ShareLocationMapDataStream extends LiveMapDataStream<Annotation> {


    private final ShareLocationManager shareLocationManager;
    private final GenericBitmapFactory bitmapFactory;
    private final GenericBitmapRepository bitmapRepository;
    private final SettingsManager settingsManager;
    private final ResourceManager resourceManager;
    private final GeoJSONFeatureFactory featureFactory;
    private final int baseOSMZoom;
    /**
     * Shared by every annotation this stream creates. Only changes to the field named "visible"
     * call update(); changes to any other field are ignored.
     */
    private Observer<ObjectData<?, ?>> visibilityObserver = new BaseObserver<ObjectData<?, ?>>() {
        @Override
        public void next(ObjectData<?, ?> objectData) {
            if ("visible".equals(objectData.getFieldName())) {
                //The visibility of an annotation changed, so update the list
                update();
            }
        }
    };
    private final ProjectionProxy projectionProxy;

    public ShareLocationMapDataStream(String id, String mapId, ShareLocationManager shareLocationManager,
                               GenericBitmapFactory bitmapFactory, GenericBitmapRepository bitmapRepository,
                               SettingsManager settingsManager, ResourceManager resourceManager,
                               GeoJSONFeatureFactory featureFactory, int baseOSMZoom, ProjectionProxy projectionProxy, Integer sortOrder, AsyncManager asyncManager) {
        super(id, true, true, sortOrder, asyncManager);
        this.shareLocationManager = shareLocationManager;
        this.bitmapFactory = bitmapFactory;
        this.bitmapRepository = bitmapRepository;
        this.settingsManager = settingsManager;
        this.resourceManager = resourceManager;
        this.featureFactory = featureFactory;
        this.baseOSMZoom = baseOSMZoom;
        this.projectionProxy = projectionProxy;

        // Java runs all instance field initializers, including the callback and both avatar caches
        // declared below, before this constructor body, so they are already non-null when
        // listening begins.
        start(mapId);
    }

    /**
     * Search-panel avatars (size 50), keyed by owner id. Each cached bitmap's URL is compared with
     * the latest photo URL to decide whether it must be rebuilt.
     */
    private final HashMap<String, GenericBitmap> imagesForSearchPanel = new HashMap<>();
    /**
     * Map-marker avatars (size 35, built with the final flag set to true), keyed by owner id and
     * checked against the photo URL in the same way.
     */
    private final HashMap<String, GenericBitmap> imagesForTheMap = new HashMap<>();

    private void start(String mapId) {
        // Registers the same callback instance that internalUnload later passes to
        // stopListeningToSharedLocations.
        shareLocationManager.startListeningToSharedLocations(mapId, false, -1, 60000, locationReceivedCallback, null);
    }

    private final ShareLocationManager.SharedLocationReceivedCallback locationReceivedCallback = new ShareLocationManager.SharedLocationReceivedCallback() {
        @Override
        public boolean handleSharedLocationsReceived(List<SharedLocation> receivedLocations) {

            processReceivedSharedLocations(receivedLocations);

            return true;
        }
    };

    /**
     * Pauses change notifications, snapshots the current annotations, removes them all, and
     * re-adds one annotation per usable location. It then resumes with an update, so observers see
     * a single rebuilt list rather than one change per add or remove. A location is skipped when
     * it has no position or its last update is too old.
     */
    private void processReceivedSharedLocations(List<SharedLocation> receivedLocations) {
        //The whole list gets re-processed on each update, so no need to process diff. But we need to maintain a reference of the current items to not lose the visible state

        pauseObserveChanges();

        // The copy is taken before removeAll, so the previous annotations stay reachable for
        // findLocationById while the stream is emptied.
        List<Annotation> lastElements = new ArrayList<>(getAvailableElements());
        removeAll();

        List<Annotation> elements = new ArrayList<>();
        for (SharedLocation sharedLocation : receivedLocations) {
            if (sharedLocation.getLocation() == null) {
                continue;
            }

            MapObject mapObject = new MapObject();
            mapObject.setId(sharedLocation.getId());
            mapObject.setName(sharedLocation.getUserDisplayName());

            mapObject.setLocation(sharedLocation.getLocation());
            mapObject.setInteractive(true);
            mapObject.setHideable(true);

            // Staleness cut-off is 10 * 60 * 1000 = 600000 ms, or ten minutes. A location last
            // updated 11 minutes ago gives 660000 > 600000 and is dropped. The MapObject built
            // above is then discarded.
            if (System.currentTimeMillis() - sharedLocation.getLastUpdateTimestamp() >  10 * 60 * 1000) {
                continue;
            }

            // The summary shows the last-update time, formatted by the resource manager and
            // inserted into the UPDATED_AT string.
            String lastUpdatedText = resourceManager.getFormattedString(MapDataStreamResources.UPDATED_AT, resourceManager.formatDateTime(new Date(sharedLocation.getLastUpdateTimestamp())));
            mapObject.setSummary(new MultiValue<>(lastUpdatedText));

            String ownerId = sharedLocation.getOwnerId();
            GenericBitmap avatarBitmap;
            GenericBitmap avatarMapBitmap;
            // Owners with a non-empty id reuse cached avatars. Without an owner id, both bitmaps
            // are built fresh on every batch and are never cached.
            if (ownerId != null && !ownerId.isEmpty()) {
                avatarBitmap = imagesForSearchPanel.get(ownerId);
                // Rebuilds when nothing is cached or the cached URL differs from the current photo
                // URL. Objects.equals treats two null URLs as equal, so an avatar with a null URL
                // stays cached.
                if (avatarBitmap == null || !Objects.equals(avatarBitmap.getUrl(), sharedLocation.getUserPhotoUrl())) {
                    //The avatar has changed (probably for the first time), so update it
                    if (avatarBitmap != null && !Objects.equals(avatarBitmap.getUrl(), sharedLocation.getUserPhotoUrl())) {
                        //The avatar has been updated
                        avatarBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 50, false);
                        imagesForSearchPanel.replace(ownerId, avatarBitmap);
                    } else {
                        avatarBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 50, false);
                        imagesForSearchPanel.put(ownerId, avatarBitmap);
                    }
                }

                // The same check is made independently for the marker cache, so each cache decides
                // on its own whether its entry is out of date.
                avatarMapBitmap = imagesForTheMap.get(ownerId);
                if (avatarMapBitmap == null || !Objects.equals(avatarMapBitmap.getUrl(), sharedLocation.getUserPhotoUrl())) {
                    //The avatar has changed (probably for the first time), so update it
                    if (avatarMapBitmap != null && !Objects.equals(avatarMapBitmap.getUrl(), sharedLocation.getUserPhotoUrl())) {
                        //The avatar has been updated
                        avatarMapBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 35, true);
                        imagesForTheMap.replace(ownerId, avatarMapBitmap);
                    } else {
                        avatarMapBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 35, true);
                        imagesForTheMap.put(ownerId, avatarMapBitmap);
                    }
                }
            } else {
                avatarBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 50, false);
                avatarMapBitmap = GenericBitmapUtils.getSharedLocationAvatar(bitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), 35, true);
            }

            // The 50-size avatar becomes the object's icon. The 35-size avatar below is the map
            // style image, drawn at 35 by 35.
            mapObject.setIconBitmap(avatarBitmap);

            MapStyle style = new MapStyle();
            style.setId(sharedLocation.getId());
            style.setImageBitmap(avatarMapBitmap);
            style.setSize(new Size(35F, 35F));
            mapObject.setStyle(new MultiValue<>(style));

            final MapObjectAnnotation annotation = new MapObjectAnnotation(mapObject, settingsManager.getContentDisplayLanguage(), baseOSMZoom, resourceManager, bitmapRepository, featureFactory, null, null, false, true, false, null, projectionProxy);
            // This observer is detached again in internalRemove when removeAll or a later rebuild
            // drops the annotation.
            annotation.subscribe(visibilityObserver);
            // A location that was present in the previous batch keeps its visible flag. New
            // locations keep the annotation's default visibility.
            Annotation lastElement = findLocationById(sharedLocation.getId(), lastElements);
            if (lastElement != null) {
                //Maintain the previous state if this object was already in the list
                annotation.setVisible(lastElement.isVisible());
            }

            // Each annotation is added together with a control style built from the same MapStyle,
            // so the marker uses the 35-size avatar.
            add(annotation, new MapStyleNewMapControlStyle(style, bitmapRepository, baseOSMZoom));

            elements.add(annotation);
        }


        // Passing true makes a single update run now that the rebuilt list is complete.
        resumeObserveChanges(true);
    }

    @Override
    protected void internalUnload() {
        // After the base unload, listening stops. Both caches are then cleared, so avatars are
        // rebuilt the next time listening starts.
        super.internalUnload();

        //Stop listening to changes
        shareLocationManager.stopListeningToSharedLocations(locationReceivedCallback);

        imagesForSearchPanel.clear();
        imagesForTheMap.clear();
    }

    @Override
    protected void internalRemove(Annotation item, boolean updateCache) {
        // Detaches the shared observer so a removed annotation can no longer call update() on this
        // stream.
        item.unsubscribe(visibilityObserver);
        super.internalRemove(item, updateCache);
    }

    /**
     * Linear search that returns the first annotation whose id equals poiId under
     * ObjectUtils.areValuesEqual. It returns null for a null or empty list, or when nothing
     * matches.
     */
    private Annotation findLocationById(String poiId, List<Annotation> previousLocations) {
        Annotation previousLocation = null;

        if (previousLocations != null && previousLocations.size() != 0) {
            for (Annotation el : previousLocations) {
                if (ObjectUtils.areValuesEqual(el.getId(), poiId)) {
                    previousLocation = el;
                    break;
                }
            }
        }

        return previousLocation;
    }
}
