/*
 * Builds a Map model from a bundle's JSON by reading scalar settings directly and handing each
 * nested section to a sub-converter. The nested sections are projection, styles, notifications,
 * objects, infos, audio playlist, share photo, tabs and trail hub, and their sub-converters are
 * created once in the constructor. Converting has side effects beyond the returned Map: the
 * notification manager's stored notifications for the map are cleared and, if the JSON has any,
 * replaced. Object conversion is set up with the Map being built, after its styles are already
 * set. Projection image paths and credits document names are rewritten against the bundle
 * installation path, and converting a Map back to JSON throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105AudioPlaylistConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105NotificationConverter;
import com.raldelio.ondagocommon.datasource.converter.v105.V105SharePhotoConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

import java.util.ArrayList;
import java.util.List;

public class V110MapConverter extends MapConverter {

    public static final String FIELD_ID = "uid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_INITIAL_ZOOM = "initialZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_PROJECTION = "projection";
    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_OBJECTS = "objects";
    public static final String FIELD_TRAILHUB = "trailHub";
    public static final String FIELD_DEFAULT_CENTER = "defaultCenter";
    public static final String FIELD_AUDIO_PLAYLIST = "audioPlaylist";
    public static final String FIELD_SHARE_PHOTO = "sharePhoto";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_OPEN_MAP_ON_TAB_ID = "openMapOnTabId";
    public static final String FIELD_INFOS = "infos";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    public static final String FIELD_SHOW_CALCULATED_DISTANCE = "showCalculatedDistance";
    public static final String FIELD_INITIALLY_CENTERED_ON_USER_POSITION = "initiallyCenteredOnUserPosition";
    public static final String FIELD_INITIAL_CONTENT_OFFSET = "initialContentOffset";

    public static final String FIELD_USER_POSITION = "userPosition";
    public static final String FIELD_USER_POSITION_PULSE_STYLE = "pulseStyle";
    public static final String FIELD_USER_POSITION_POINT_STYLE = "pointStyle";

    public static final String FIELD_CREDITS_DOCUMENT_FILE_NAME_ID = "creditsDocumentFileName";


    /**
     * Sub-converters are built once per instance and reused on every convert call; the two that
     * take setup calls (notifications and objects) are set up again inside each call.
     */
    private final V110MapProjectionConverter mapProjectionConverter;
    private final V110MapStyleConverter mapStyleConverter;
    private final V110MapObjectConverter mapObjectConverter;
    private final V110MapTrailHubInfoConverter trailHubInfoConverter;
    private final V105SharePhotoConverter sharePhotoConverter;
    private final V110InfoConverter infoConverter;
    private final V101TabConverter tabConverter;
    private final V105AudioPlaylistConverter audioPlaylistConverter;


    private final V105NotificationConverter notificationConverter;
    private MultiValue<String> mapBundleName;
    private String mapBundleInstallationPath;
    private final NewNotificationManager notificationManager;
    private String mapBundleId;


    /**
     * Bundle ID, installation path and bundle name are kept for the notification and object setup
     * calls made during conversion; the installation path also goes to every sub-converter that
     * resolves bundle files.
     */
    public V110MapConverter(String mapBundleId, String mapBundleInstallationPath, MultiValue<String> mapBundleName, NumberFactory numberFactory, NewNotificationManager newNotificationManager, ApplicationConfiguration applicationConfiguration, MapObjectService mapObjectService, GenericBitmapFactory bitmapFactory, AsyncManager asyncManager) {

        this.mapBundleId = mapBundleId;
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.mapBundleName = mapBundleName;
        this.notificationManager = newNotificationManager;

        mapProjectionConverter = new V110MapProjectionConverter();
        mapStyleConverter = new V110MapStyleConverter(mapBundleInstallationPath, bitmapFactory);
        mapObjectConverter = new V110MapObjectConverter(mapBundleInstallationPath, numberFactory, newNotificationManager, applicationConfiguration, mapObjectService, bitmapFactory, asyncManager);
        trailHubInfoConverter = new V110MapTrailHubInfoConverter();

        notificationConverter = new V105NotificationConverter(applicationConfiguration);
        audioPlaylistConverter = new V105AudioPlaylistConverter(mapBundleInstallationPath);
        sharePhotoConverter = new V105SharePhotoConverter(mapBundleInstallationPath);

        infoConverter = new V110InfoConverter();
        tabConverter = new V101TabConverter(mapBundleInstallationPath);
    }



    @Override
    public Map convert(JSONMap json) {

        Map map = new Map();
        // The ID may be null when the key is missing, and it is still used below as the map key
        // for clearing notifications.
        map.setId(getString(json, FIELD_ID, null));
        map.setName(getStringMultiValue(json, FIELD_NAME, null));
        // Defaults apply per key when it is absent: JSON holding only maxZoom 4 yields initial 1,
        // min -1, max 4.
        map.setInitialZoom(getNumber(json, FIELD_INITIAL_ZOOM, 1f).floatValue());
        map.setMinZoom(getNumber(json, FIELD_MIN_ZOOM, -1f).floatValue());
        map.setMaxZoom(getNumber(json, FIELD_MAX_ZOOM, 2f).floatValue());
        // The same defaultCenter value is read twice, once as a point and once as a location.
        map.setDefaultCenter(getPoint(json, FIELD_DEFAULT_CENTER, null));
        map.setDefaultCenterLocation(getLocation(json, FIELD_DEFAULT_CENTER, null));
        map.setShowCalculatedDistance(getBoolean(json, FIELD_SHOW_CALCULATED_DISTANCE, true));

        JSONMap projectionJSON = json.getMap(FIELD_PROJECTION);

        if (projectionJSON != null) {
            map.setProjection((mapProjectionConverter.convert(projectionJSON)));
            // Image file name and size are read from inside the projection object using the
            // projection converter's key names, so without a projection all three stay unset.
            map.setImageFilename(getStringMultiLangAndResValue(projectionJSON, V110MapProjectionConverter.FIELD_IMAGE_FILE_NAME, null));
            map.setSize(getSize(projectionJSON, V110MapProjectionConverter.FIELD_MAP_DIMENSION, null));
        }

        // Unlike the other sections, the styles list is handed to the style converter even when
        // the key is absent.
        map.setStyles(convertStyles(json));

        // The map's notifications are applied before its objects are converted, which save their
        // own notifications for this map.
        JSONList notificationsJSON = json.getList(FIELD_NOTIFICATIONS);
        if (notificationsJSON != null) {
            // Gives the notification converter the bundle ID, this map's ID and the bundle name;
            // the three nulls leave its other context empty.
            notificationConverter.setup(mapBundleId, map.getId(), null, null, null, mapBundleName);
            // Clearing runs in both branches before any save, so a map whose JSON has no
            // notifications ends up with none stored for it.
            notificationManager.deleteNotificationsForMap(mapBundleId, map.getId());
            notificationManager.saveNotifications(notificationConverter.convert(notificationsJSON));
        } else {
            notificationManager.deleteNotificationsForMap(mapBundleId, map.getId());
        }

        // The Map passed in is the one under construction, so object conversion sees its ID,
        // styles and projection but not its infos, tabs or later fields.
        List<MapObject> mapObjects = convertObjects(json, map);
        map.setObjects(new IndexedList<MapObject>(mapObjects));

        // Must run after the projection block, since it rewrites the image file name set there.
        transformToAbsolutePathImageFileName(map);

        JSONList infoJSON = json.getList(FIELD_INFOS);
        if (infoJSON != null) {
            map.addAllInfos(infoConverter.convert(infoJSON));
        }


        // Centering on the user defaults to true when the key is absent, as does showing
        // calculated distance above.
        map.setInitiallyCenteredOnUserPosition(getBoolean(json, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
        map.setInitialContentOffset(getPoint(json, FIELD_INITIAL_CONTENT_OFFSET, null));

        JSONMap userPosition = json.getMap(FIELD_USER_POSITION);

        if (userPosition != null) {
            // Only style IDs are stored from userPosition; either ID stays as returned by
            // getString when its key is missing.
            map.setUserPositionPointStyleId(userPosition.getString(FIELD_USER_POSITION_POINT_STYLE));
            map.setUserPositionPulseStyleId(userPosition.getString(FIELD_USER_POSITION_PULSE_STYLE));
        }


        JSONMap audioPlaylistJSON = json.getMap(FIELD_AUDIO_PLAYLIST);
        if (audioPlaylistJSON != null) {
            map.setAudioPlaylist(audioPlaylistConverter.convert(audioPlaylistJSON));
        }

        JSONMap sharePhotoJSON = json.getMap(FIELD_SHARE_PHOTO);
        if (sharePhotoJSON != null) {
            map.setSharePhoto(sharePhotoConverter.convert(sharePhotoJSON));
        }

        JSONList tabsJSON = json.getList(FIELD_TABS);
        if (tabsJSON != null) {
            map.setTabs(tabConverter.convert(tabsJSON));

        }

        // The first tab whose ID equals this value is chosen: with tabs t1 and t2 and
        // openMapOnTabId "t2", t2 is set; no match or no tabs leaves it unset.
        String openMapOnTabId = json.getString(FIELD_OPEN_MAP_ON_TAB_ID);
        if (openMapOnTabId != null && map.getTabs() != null) {
            for(Tab tab : map.getTabs()) {
                if (openMapOnTabId.equals(tab.getId())) {
                    map.setOpenMapOnTab(tab);
                    break;
                }
            }
        }

        MultiValue<String> creditsDocumentFileName = getStringMultiValue(json, FIELD_CREDITS_DOCUMENT_FILE_NAME_ID, null);

        if (creditsDocumentFileName != null) {
            for(String key : creditsDocumentFileName.keySet()) {
                String path = "file://" + mapBundleInstallationPath + "/" + creditsDocumentFileName.get(key);
                creditsDocumentFileName.set(key, path);
            }
        }

        map.setCreditsDocumentFileName(creditsDocumentFileName);

        JSONMap trailHubJSON = json.getMap(FIELD_TRAILHUB);

        if (trailHubJSON != null) {
            map.setTrailHubInfo(trailHubInfoConverter.convert(trailHubJSON));
        }


        return map;
    }

    @Override
    public SimpleJSONMap convert(Map map) {
        // Only JSON-to-model conversion exists here; the reverse always throws.
        throw new RuntimeException("Unsupported method");
    }


    private List<MapStyle> convertStyles(JSONMap json) {
        JSONList stylesJSON = json.getList(FIELD_STYLES);
        return mapStyleConverter.convert(stylesJSON);
    }


    /**
     * Converts each objects entry one at a time; a missing list yields an empty list, never null.
     */
    private List<MapObject> convertObjects(JSONMap json, Map map) {
        mapObjectConverter.setup(mapBundleId, mapBundleName, map);

        List<MapObject> mapObjects = new ArrayList<>();

        JSONList objectsJSON = json.getList(FIELD_OBJECTS);

        if (objectsJSON != null) {
            for(int i=0; i<objectsJSON.size(); i++) {
                JSONMap mapObjectJSON = objectsJSON.getMap(i);
                MapObject mapObject = mapObjectConverter.convert(mapObjectJSON);

                // layers and their direct children are always actionable
                if ("layer".equals(mapObject.getType())) {
                    // Only the layer and its direct children are marked here; grandchildren keep
                    // whatever the object converter set.
                    mapObject.setActionable(true);

                    for(MapObject childMapObject : mapObject.getChildren()) {
                        childMapObject.setActionable(true);
                    }

                }
                mapObjects.add(mapObject);
            }
        }

        return mapObjects;
    }

    /**
     * Prefixes the installation path onto every locale and resolution value that does not already
     * start with it, joined with no separator: "/b" and "/img.png" give "/b/img.png", and a value
     * already starting with "/b" is unchanged, so running twice changes nothing.
     */
    private void transformToAbsolutePathImageFileName(Map map) {
        MultiLangAndResValue<String> imageFileName = map.getImageFilename();

        if (imageFileName != null) {
            for (String locale : imageFileName.localeSet()) {
                MultiValue<String> resValues = imageFileName.getValuesForLocale(locale);
                for (String key : resValues.keySet()) {
                    String path = resValues.get(key);

                    if (!path.startsWith(mapBundleInstallationPath)) {
                        resValues.set(key, mapBundleInstallationPath +path);
                    }
                }
            }
        }
    }

}
