/*
 * Builds a Map model from one map's JSON object in the v105 layout and, as a side effect, replaces
 * the stored notifications for that map through the notification manager. convert reads the scalar
 * fields, projection, styles, notifications and objects in that order, then the optional audio
 * playlist, photo sharing, tabs, opening tab, credits document and trail hub blocks. Bundle id,
 * bundle name and installation path come from the constructor and are passed to helper converters
 * that are created once and reused for every call. The map id is read first because the
 * notification calls and the object converter use it.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.collection.IndexedList;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.MapConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101MapStyleConverter;
import com.raldelio.ondagocommon.datasource.converter.v101.V101TabConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class V105MapConverter extends MapConverter {

    public static final String FIELD_ID = "uid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_INITIAL_ZOOM = "initialZoom";
    public static final String FIELD_MIN_ZOOM = "minZoom";
    public static final String FIELD_MAX_ZOOM = "maxZoom";
    public static final String FIELD_PROJECTION = "projection";
    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_OBJECTS = "objects";
    public static final String FIELD_INITIALLY_CENTERED_ON_USER_POSITION = "initiallyCenteredOnUserPosition";
    public static final String FIELD_INITIAL_CONTENT_OFFSET = "initialContentOffset";
    public static final String FIELD_USER_POSITION = "userPosition";
    public static final String FIELD_USER_POSITION_POINT_STYLE = "pointStyle";
    public static final String FIELD_USER_POSITION_PULSE_STYLE = "pulseStyle";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    public static final String FIELD_AUDIO_PLAYLIST = "audioPlaylist";
    public static final String FIELD_SHARE_PHOTO = "sharePhoto";
    public static final String FIELD_TABS = "tabs";
    public static final String FIELD_OPEN_MAP_ON_TAB_ID = "openMapOnTabId";
    public static final String FIELD_CREDITS_DOCUMENT_FILE_NAME_ID = "creditsDocumentFileName";
    public static final String FIELD_TRAILHUB = "trailHub";

    /**
     * These bundle values stay the same for every map this instance converts and are handed to the
     * notification and object converters.
     */
    private String mapBundleId;
    private String mapBundleInstallationPath;
    private MultiValue<String> mapBundleName;
    private final V105MapProjectionConverter mapProjectionConverter;
    private final V101MapStyleConverter mapStyleConverter;
    private final V105MapObjectConverter mapObjectConverter;

    private final V105NotificationConverter notificationConverter;
    private final NewNotificationManager notificationManager;
    private final V105AudioPlaylistConverter audioPlaylistConverter;
    private final V105SharePhotoConverter sharePhotoConverter;
    private final V101TabConverter tabConverter;
    private final V105MapTrailHubInfoConverter trailHubInfoConverter;

    /**
     * The same notification manager is used here and passed to the object converter, so both write
     * through one manager.
     */
    public V105MapConverter(String mapBundleId, String mapBundleInstallationPath, MultiValue<String> mapBundleName, NumberFactory numberFactory, NewNotificationManager notificationManager, ApplicationConfiguration applicationConfiguration) {
        this.mapBundleId = mapBundleId;
        this.mapBundleInstallationPath = mapBundleInstallationPath;
        this.mapBundleName = mapBundleName;
        this.notificationManager = notificationManager;
        mapProjectionConverter = new V105MapProjectionConverter();
        mapStyleConverter = new V101MapStyleConverter(mapBundleInstallationPath);
        mapObjectConverter = new V105MapObjectConverter(mapBundleInstallationPath, numberFactory, notificationManager, applicationConfiguration);

        notificationConverter = new V105NotificationConverter(applicationConfiguration);

        audioPlaylistConverter = new V105AudioPlaylistConverter(mapBundleInstallationPath);
        sharePhotoConverter = new V105SharePhotoConverter(mapBundleInstallationPath);

        tabConverter = new V101TabConverter(mapBundleInstallationPath);
        trailHubInfoConverter = new V105MapTrailHubInfoConverter();
    }

    @Override
    public Map convert(JSONMap jsonMap) {
        Map map = new Map();
        // Read before anything else because the notification deletion, saving and setup below all
        // use map.getId().
        map.setId(getString(jsonMap, FIELD_ID, null));
        map.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
        // Fallbacks are 1 for the initial zoom, -1 for the minimum and 2 for the maximum, each
        // narrowed to float.
        map.setInitialZoom(getNumber(jsonMap, FIELD_INITIAL_ZOOM, 1.f).floatValue());
        map.setMinZoom(getNumber(jsonMap, FIELD_MIN_ZOOM, -1.f).floatValue());
        map.setMaxZoom(getNumber(jsonMap, FIELD_MAX_ZOOM, 2.f).floatValue());
        JSONMap projectionMap = jsonMap.getMap(FIELD_PROJECTION);
        if (projectionMap != null) {
            map.setProjection(mapProjectionConverter.convert(projectionMap));
            // Image file name and size are read from the raw projection block, apart from the
            // converted projection object.
            map.setImageFilename(getStringMultiLangAndResValue(projectionMap, "imageFileName", null));
            map.setSize(getSize(projectionMap, "mapDimension", null));
        }

        map.setStyles(convertStyles(jsonMap));
        // Stored notifications for this bundle and map are always deleted, and new ones are saved
        // only when the list is present. Deleting before saving means a repeated conversion
        // replaces the earlier notifications instead of adding to them. A map with no list ends up
        // with none. This runs before the objects are converted, which save their own
        // notifications for this map.
        JSONList notifications = jsonMap.getList(FIELD_NOTIFICATIONS);
        if (notifications != null) {
            // setup is called before convert so the converter holds this bundle id, map id and
            // bundle name while it builds the notifications; the three null arguments are passed
            // as given.
            notificationConverter.setup(mapBundleId, map.getId(), null, null, null, mapBundleName);
            notificationManager.deleteNotificationsForMap(mapBundleId, map.getId());
            notificationManager.saveNotifications(notificationConverter.convert(notifications));
        } else {
            notificationManager.deleteNotificationsForMap(mapBundleId, map.getId());
        }

        // Objects are converted after the notifications were replaced; the object converter is set
        // up with the bundle id, bundle name and this map.
        List<MapObject> objects = convertObjects(jsonMap, map);
        map.setObjects(new IndexedList<MapObject>(objects));
        // Rewrites the image file name to a path under the installation directory; nothing changes
        // without a projection block.
        transformToAbsolutePathImageFileName(map);

        // Centering on the user position falls back to true, and the content offset to null.
        map.setInitiallyCenteredOnUserPosition(getBoolean(jsonMap, FIELD_INITIALLY_CENTERED_ON_USER_POSITION, true));
        map.setInitialContentOffset(getPoint(jsonMap, FIELD_INITIAL_CONTENT_OFFSET, null));

        JSONMap userPositionMap = jsonMap.getMap(FIELD_USER_POSITION);
        if (userPositionMap != null) {
            map.setUserPositionPointStyleId(userPositionMap.getString(FIELD_USER_POSITION_POINT_STYLE));
            map.setUserPositionPulseStyleId(userPositionMap.getString(FIELD_USER_POSITION_PULSE_STYLE));
        }

        // Audio playlist, photo sharing, tabs and trail hub are each set only when their key is
        // present; otherwise their setters are not called.
        JSONMap audioPlaylistJSONMap = jsonMap.getMap(FIELD_AUDIO_PLAYLIST);
        if (audioPlaylistJSONMap != null) {
            map.setAudioPlaylist(audioPlaylistConverter.convert(audioPlaylistJSONMap));
        }

        JSONMap sharePhotoTabJSONMap = jsonMap.getMap(FIELD_SHARE_PHOTO);
        if (sharePhotoTabJSONMap != null) {
            map.setSharePhoto(sharePhotoConverter.convert(sharePhotoTabJSONMap));
        }

        JSONList tabsJson = jsonMap.getList(FIELD_TABS);
        if (tabsJson != null) {
            map.setTabs(tabConverter.convert(tabsJson));
        }
        // Read even when no tabs exist; it only has an effect below if tabs were set.
        String openMapOnTabId = jsonMap.getString(FIELD_OPEN_MAP_ON_TAB_ID);

        // Picks the first converted tab whose id equals openMapOnTabId. For example "info" against
        // tabs with ids "map" and "info" sets the second tab; with no match or no tabs,
        // openMapOnTab is not set.
        if (openMapOnTabId != null && map.getTabs() != null) {
            for (Tab tab : map.getTabs()) {
                if (openMapOnTabId.equals(tab.getId())) {
                    map.setOpenMapOnTab(tab);
                    break;
                }
            }
        }

        MultiValue creditsDocumentFileName = getStringMultiValue(jsonMap, FIELD_CREDITS_DOCUMENT_FILE_NAME_ID, null);
        if (creditsDocumentFileName != null) {
            Set<String> languages = creditsDocumentFileName.keySet();
            for (String lang : languages) {
                String filename = (String) creditsDocumentFileName.get(lang);
                creditsDocumentFileName.set(lang, "file://" + mapBundleInstallationPath + "/" + filename);
            }
        }
        map.setCreditsDocumentFileName(creditsDocumentFileName);

        JSONMap mapTrailHubInfoJSONMap = jsonMap.getMap(FIELD_TRAILHUB);
        if (mapTrailHubInfoJSONMap != null) {
            map.setTrailHubInfo(trailHubInfoConverter.convert(mapTrailHubInfoJSONMap));
        }

        return map;
    }

    /**
     * Only the JSON-to-model direction exists for this converter.
     */
    @Override
    public JSONMap convert(Map value) {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * The styles list is passed on even when the key is absent.
     */
    private List<MapStyle> convertStyles(JSONMap mapJSON) {
        JSONList stylesJSON = mapJSON.getList(FIELD_STYLES);
        return mapStyleConverter.convert(stylesJSON);
    }

    /**
     * Converts each object entry in list order; an absent objects list gives an empty list, not
     * null. Objects of type "layer" and their direct children are marked actionable; deeper
     * descendants are left as the object converter made them.
     */
    private List<MapObject> convertObjects(JSONMap mapJSON, Map map) {
        // setup is called before the loop so the object converter holds the bundle id, bundle name
        // and map for every entry.
        mapObjectConverter.setup(mapBundleId, mapBundleName, map);

        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        JSONList objectsJSON = mapJSON.getList(FIELD_OBJECTS);
        if (objectsJSON != null) {
            int n = objectsJSON.size();
            for (int i=0; i < n; i++) {
                JSONMap objectJSON = objectsJSON.getMap(i);
                MapObject mapObject = mapObjectConverter.convert(objectJSON);
                if ("layer".equals(mapObject.getType())) {
                    mapObject.setActionable(true);
                    for (MapObject child : mapObject.getChildren()) {
                        child.setActionable(true);
                    }
                }

                objects.add(mapObject);
            }
        }

        return objects;
    }

    private void transformToAbsolutePathImageFileName(Map map) {
        MultiLangAndResValue imageFileName = map.getImageFilename();
        if (imageFileName != null) {
            Set<String> langSet = imageFileName.localeSet();
            for (String lang : langSet) {
                MultiValue langImageFileName = imageFileName.getValuesForLocale(lang);
                Set<String> resolutionSet = langImageFileName.keySet();
                for (String resolution : resolutionSet) {
                    String relativePath = (String) langImageFileName.get(resolution);
                    String absolutePath = mapBundleInstallationPath + relativePath;
                    // Writes back under the same locale and resolution, replacing the relative
                    // value.
                    imageFileName.set(lang, resolution, absolutePath);
                }
            }
        }
    }

}
