/*
 * Backs a share screen with two buttons: one shares where the user is, the other shares a camera
 * photo with overlays drawn on it. setup stores the bundle id and source, starts a background load
 * of the map definition and attaches both click handlers. The location path picks among a
 * map-object deep link, a map-and-coordinates deep link and plain coordinate text, depending on
 * the loaded map and on the geofences the user is in. The photo path chains callbacks: camera,
 * logo overlay, an optional localized overlay image, then sharing. The map field is shared state,
 * written by the background load and read by both click paths.
 */
package com.raldelio.ondagocommon.application.social;

import com.raldelio.ondagocommon.application.resource.social.ShareInformationResources;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.datasource.MapDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.SharePhoto;
import com.raldelio.ondagocommon.model.gps.Geofence;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

import java.util.List;

/**
 * Needs setup to be called once before use; until then no button has a title or click listener.
 */
public class ShareInformationController {
    /**
     * Supplies the controls the controller drives: it sets titles and listeners on the two
     * buttons, shows errors through the alert and hides the loading indicator when a photo flow
     * ends.
     */
    public interface ShareInformationView {
        ButtonControl shareCurrentLocationButton();
        ButtonControl sharePictureButton();
        AlertWithOkButtonControl infoAlert();
        LoadingIndicatorControl loadingIndicatorControl();
    }

    private final ShareInformationView view;
    private final ShareInformationManager shareInformationManager;
    private final CameraManager cameraManager;
    private final GPSManager gpsManager;
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;
    private final MapDatasource mapDatasource;
    private final AsyncManager asyncManager;
    private final NetworkManager networkManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory bitmapFactory;
    private final AssetManager assetManager;
    private final SettingsManager settingsManager;
    private final NewNotificationManager notificationManager;
    private final ApplicationConfiguration applicationConfig;

    /**
     * Opaque value handed unchanged to every share call on shareInformationManager.
     */
    private Object source;
    /**
     * Written from the background task started in loadMap and read by the click handlers, so a
     * click sees null until that task has assigned it.
     */
    private Map map;
    /**
     * Kept so shareUserLocation and findNotification can build links and load notifications for
     * the same bundle passed to setup.
     */
    private String mapBundleId;


    public ShareInformationController(ShareInformationView view,
                                      ShareInformationManager shareInformationManager,
                                      CameraManager cameraManager,
                                      GPSManager gpsManager,
                                      MapBundleDatasource mapBundleDatasource,
                                      MapBundleItemDatasource mapBundleItemDatasource,
                                      MapDatasource mapDatasource,
                                      AsyncManager asyncManager,
                                      NetworkManager networkManager,
                                      ResourceManager resourceManager,
                                      GenericBitmapFactory bitmapFactory,
                                      AssetManager assetManager,
                                      SettingsManager settingsManager,
                                      NewNotificationManager notificationManager,
                                      ApplicationConfiguration applicationConfig)
    {
        this.view = view;
        this.shareInformationManager = shareInformationManager;
        this.cameraManager = cameraManager;
        this.gpsManager = gpsManager;
        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
        this.mapDatasource = mapDatasource;
        this.asyncManager = asyncManager;
        this.networkManager = networkManager;
        this.resourceManager = resourceManager;
        this.bitmapFactory = bitmapFactory;
        this.assetManager = assetManager;
        this.settingsManager = settingsManager;
        this.notificationManager = notificationManager;
        this.applicationConfig = applicationConfig;
    }

    /**
     * mapId is used only for the background load; later code reads the id from the loaded map
     * instead.
     */
    public void setup(final String mapBundleId, String mapId, Object source)
    {
        this.mapBundleId = mapBundleId;
        this.source = source;
        // Started before the listeners are attached, so the load can finish or still be running
        // when the first click arrives.
        loadMap(mapBundleId, mapId);

        view.shareCurrentLocationButton().setTitle(resourceManager.getString(ShareInformationResources.SHARE_YOUR_LOCATION_BUTTON));
        view.shareCurrentLocationButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                handleShareCurrentLocationClicked();
            }
        });

        view.sharePictureButton().setTitle(resourceManager.getString(ShareInformationResources.SHARE_A_PICTURE_BUTTON));
        view.sharePictureButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl button) {
                handleSharePictureClicked();
            }
        });
    }

    /**
     * Runs in the background, so map stays null until the task finishes. Clicks before then behave
     * as if there is no map. Without a bundle id, or if the bundle or item is not installed locally,
     * map is set to null.
     */
    private void loadMap(final String mapBundleId, final String mapId)
    {
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // No error handling if this fails, sharing should still work and be best effort
                MapBundle mapBundle = mapBundleId != null ? mapBundleDatasource.searchLocallyInstalledBundleWithId(mapBundleId) : null;
                if(mapBundle != null)
                {
                    MapBundleItem mapBundleItem = mapBundleItemDatasource.searchLocallyMapBundleItemWithId(mapBundle, mapId);
                    if(mapBundleItem != null)
                    {
                        map = mapDatasource.loadMapDefinition(mapBundle, mapBundleItem);
                        // The locally loaded definition is kept first, so a failed merge still
                        // leaves a usable map. A successful merge replaces it with the updated
                        // copy.
                        mapDatasource.mergeWithRemoteMapDefinition(null, mapBundleId, map, new MapDatasource.MergeMapDefinitionCallback() {
                            @Override
                            public void handleSuccess(Map updatedMap) {
                                map = updatedMap;
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // No error handling
                            }
                        });
                    }
                    else
                    {
                        map = null;
                    }
                }
                else
                {
                    map = null;
                }
            }
        });
    }

    /**
     * Chooses what to share. With no map, or when the user is in no geofence whose id matches a
     * notification of the map, it shares the location. A matching notification gives a link to its
     * map object. Each share goes through a network check that may show an alert instead.
     */
    private void handleShareCurrentLocationClicked()
    {
        if(map == null)
        {
            // No map, so we just share the users location
            shareUserLocation();
        }
        else
        {
            // We have a map, check if we are inside a geofence => map object
            List<Geofence> fencesCurrentUserIsIn = gpsManager.getGeofencesUserIsCurrentlyIn();
            if(fencesCurrentUserIsIn.size() > 0) {
                Notification notification = findNotificationToUseForSharing(fencesCurrentUserIsIn);
                if(notification != null)
                {
                    // On map object
                    shareUserAtMapObject(notification.getMapBundleId(), notification.getMapId(), notification.getMapObjectId());
                }
                else
                {
                    // User not on map object, just share his or her location
                    shareUserLocation();
                }
            }
            else
            {
                // Users is not at a map object, just share his or her location
                shareUserLocation();
            }
        }
    }

    /**
     * Every branch ends by sharing or by hiding the loading indicator. Once a photo exists, any
     * missing overlay data or failed asset load falls back to sharing the photo with only the logo
     * applied.
     */
    private void handleSharePictureClicked()
    {
        cameraManager.takePhoto(new CameraManager.CameraManagerCallback() {
            @Override
            public void handlePhotoTaken(GenericBitmap photo) {
                if(photo != null) {
                    // The logo goes on first, so every shared photo has it; the optional overlay
                    // is drawn over the logo-applied bitmap.
                    bitmapFactory.applyOndagoLogoOverlay(photo, new GenericBitmapFactory.ApplyOverlayCompletedCallback() {
                        @Override
                        public void handleCompleted(final GenericBitmap photoWithLogoOverlayApplied) {
                            // Looked up after the logo step finishes, using the geofences the user
                            // is in at that moment.
                            final SharePhoto overlay = findOverlayToUse();
                            if(overlay != null)
                            {
                                final Point overlayPosition = overlay.getOverlayImageOrigin();
                                MultiValue<String> overlayImageUrl;
                                // A URL takes precedence over a file name; either one is a
                                // per-language value resolved below.
                                if(overlay.getOverlayImageUrl()!= null)
                                {
                                    overlayImageUrl = overlay.getOverlayImageUrl();
                                }
                                else
                                {
                                    overlayImageUrl = overlay.getOverlayImageFileName();
                                }
                                if(overlayImageUrl != null)
                                {
                                    // The content display language picks the variant. For example,
                                    // a value holding English and German entries yields the German
                                    // one when that is the display language.
                                    String localizedOverlayImageUrl = overlayImageUrl.get(settingsManager.getContentDisplayLanguage());
                                    assetManager.loadAsset(localizedOverlayImageUrl, false, false, false, false, false, new AssetManager.AssetLoadedCallback() {
                                        @Override
                                        public void handleSuccess(AssetManager.Asset asset) {
                                            // The asset bytes are decoded at scale factor 1.0 and
                                            // then placed at the overlay's image origin on the
                                            // photo.
                                            GenericBitmap overlayImage = bitmapFactory.createFromBytes(asset.getBytes(), 1.0f);
                                            bitmapFactory.applyOverlay(photoWithLogoOverlayApplied, overlayImage, overlayPosition, new GenericBitmapFactory.ApplyOverlayCompletedCallback() {
                                                @Override
                                                public void handleCompleted(GenericBitmap photoWithOverlayApplied) {
                                                    shareBitmapWithOtherApps(photoWithOverlayApplied);
                                                }
                                            });
                                        }

                                        @Override
                                        public void handleFailure(OndagoError error) {
                                            // No error handling, just follow through with what we got already
                                            shareBitmapWithOtherApps(photoWithLogoOverlayApplied);
                                        }
                                    });
                                }
                                else
                                {
                                    shareBitmapWithOtherApps(photoWithLogoOverlayApplied);
                                }
                            }
                            else
                            {
                                shareBitmapWithOtherApps(photoWithLogoOverlayApplied);
                            }
                        }
                    });
                } else {
                    view.loadingIndicatorControl().hide(true);
                }
            }

            @Override
            public void handlePhotoNotTaken() {
                view.loadingIndicatorControl().hide(true);
            }

            @Override
            public void handleErrorWhileTakingPhoto(OndagoError error) {
                view.loadingIndicatorControl().hide(true);
                // The indicator is always hidden, but the camera-access alert appears only when an
                // error object is supplied.
                if(error != null) {
                    view.infoAlert().show(resourceManager.getString(ShareInformationResources.ERROR_CAMERA_ACCESS_DENIED_TITLE),resourceManager.getString(ShareInformationResources.ERROR_CAMERA_ACCESS_DENIED_MESSAGE));
                }
            }
        });
    }

    /**
     * Builds a deep link from the configured base domain for bundle, map and map object. Nothing
     * is shared when there is no network; the check has already shown an alert.
     */
    private void shareUserAtMapObject(String mapBundleId, String mapId, String mapObjectId)
    {
        if(checkForNetworkConnection()) {
            String url = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                    .forMapBundle(mapBundleId)
                    .forMap(mapId)
                    .forMapObject(mapObjectId)
                    .build();
            shareInformationManager.shareUrlWithOtherApps(null, url, source);
        }
    }

    /**
     * With a map, shares a deep link to that map centred on the user's coordinates. Without one,
     * shares plain text, for example "lat, long: 52.1, 4.3" for latitude 52.1 and longitude 4.3.
     * Gives an alert when no location is known.
     */
    private void shareUserLocation()
    {
        if(checkForNetworkConnection())
        {
            Location location;
            // Reads the last known location twice; only a non-null holder whose inner location is
            // non-null leads to a share.
            if(gpsManager.getLastKnownLocation() != null)
            {
                location = gpsManager.getLastKnownLocation().getLocation();
            }
            else
            {
                location = null;
            }
            if(location != null) {
                if(map != null) {
                    String url = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                            .forMapBundle(mapBundleId)
                            .forMap(map.getId())
                            .forLocation(location.getLatitude(), location.getLongitude())
                            .build();
                    shareInformationManager.shareUrlWithOtherApps(null, url, source);
                }
                else
                {
                    String locationString = "lat, long: " + location.getLatitude() + ", " + location.getLongitude();
                    shareInformationManager.shareTextWithOtherApps(locationString, source);
                }
            } else {
                view.infoAlert().show(resourceManager.getString(ShareInformationResources.ERROR_NO_CURRENT_LOCATION_AVAILABLE_TITLE),resourceManager.getString(ShareInformationResources.ERROR_NO_CURRENT_LOCATION_AVAILABLE_MESSAGE));
            }
        }
    }

    /**
     * Single exit for the photo path, so the loading indicator is hidden before the share is
     * handed over.
     */
    private void shareBitmapWithOtherApps(GenericBitmap bitmap)
    {
        view.loadingIndicatorControl().hide(true);
        shareInformationManager.shareBitmapWithOtherApps(null, bitmap, source);
    }

    /**
     * Shows the no-network alert as a side effect, so callers only need to stop when this returns
     * false.
     */
    private boolean checkForNetworkConnection()
    {
        boolean networkConnectionAvailable = networkManager.isAnyNetworkConnectionAvailable();
        if(!networkConnectionAvailable)
        {
            view.infoAlert().show(resourceManager.getString(ShareInformationResources.ERROR_NO_NETWORK_CONNECTION_AVAILABLE_TITLE),resourceManager.getString(ShareInformationResources.ERROR_NO_NETWORK_CONNECTION_AVAILABLE_MESSAGE));
        }
        return networkConnectionAvailable;
    }

    /**
     * Scans every geofence and keeps the last match that has a map object id; failing that, it
     * keeps the first match found. Example: fences A (no object), B (object), C (no object) give
     * A, then B replaces it, and C is skipped because it has no object and a match is already
     * held, so B is returned. Null when no fence matches.
     */
    private Notification findNotificationToUseForSharing(List<Geofence> geofencesUserIsIn)
    {
        // Prefers a notification that points to a map object
        Notification notification = null;
        for(Geofence geofence : geofencesUserIsIn)
        {
            Notification notificationToExamine = findNotification(geofence.getId());
            if((notificationToExamine != null && notificationToExamine.getMapObjectId() != null) ||
                    (notificationToExamine != null && notification == null))
            {
                notification = notificationToExamine;
            }
        }
        return notification;
    }

    /**
     * Returns null when the id or the map is null, or when no notification of the current map has
     * this id. Notifications are reloaded from the manager on each call, once per geofence
     * examined.
     */
    private Notification findNotification(String notificationId)
    {
        if(notificationId != null && map != null) {
            List<Notification> notifications = notificationManager.loadNotificationsForMap(mapBundleId, map.getId());
            if(notifications != null){
                for(Notification notification : notifications) {
                    if (notificationId.equals(notification.getId())) {
                        return notification;
                    }
                }
                return null;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Prefers the overlay of the map object at the user's current geofence and falls back to the
     * map's own share photo. Null when neither exists or no map is loaded.
     */
    private SharePhoto findOverlayToUse()
    {
        SharePhoto overlayToUse = null;
        List<Geofence> fencesCurrentUserIsIn = gpsManager.getGeofencesUserIsCurrentlyIn();
        // See if there is an overlay for the current object the user is at
        if(!fencesCurrentUserIsIn.isEmpty()) {
            Notification notification = findNotificationToUseForSharing(fencesCurrentUserIsIn);
            // Only notifications tied to a map object can supply an object overlay; others fall
            // through to the map-level overlay.
            if(notification != null && notification.getMapObjectId() != null) {
                MapObject mapObject = findMapObject(notification.getMapObjectId(), map.getObjects());
                if (mapObject != null && mapObject.getSharePhotoOverlay() != null) {
                    overlayToUse = mapObject.getSharePhotoOverlay();
                }
            }

        }
        // If we are not at a map object, or an object without an overlay, use the map overlay
        if(overlayToUse == null)
        {
            if(map != null)
            {
                if(map.getSharePhoto() != null)
                {
                    overlayToUse = map.getSharePhoto();
                }
            }
        }

        return overlayToUse;
    }

    /**
     * Depth-first search in list order that checks each object before its children and stops at
     * the first id match, so a parent with a matching id wins over a child with the same id. Needs
     * a non-null id and list; empty or null child lists are skipped.
     */
    private MapObject findMapObject(String mapObjectId, List<MapObject> mapObjects)
    {
        MapObject mapObjectToReturn = null;
        for(MapObject object : mapObjects)
        {
            if(mapObjectId.equals(object.getId()))
            {
                mapObjectToReturn = object;
                break;
            }
            else
            {
                if(object.getChildren() != null && object.getChildren().size() > 0)
                {
                    MapObject mapObjectChild = findMapObject(mapObjectId, object.getChildren());
                    if(mapObjectChild != null)
                    {
                        mapObjectToReturn = mapObjectChild;
                        break;
                    }
                }
            }
        }
        return mapObjectToReturn;
    }
}
