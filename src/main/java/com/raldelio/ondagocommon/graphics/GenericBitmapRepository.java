/*
 * Caches bitmaps in one in-memory map and creates each one through the injected factory only when
 * its key is missing. Every getter does the same lookup, create and store steps: shaped and file
 * or URL icons are keyed by a string built from their inputs, while fixed icons use one constant
 * key each. All keys share a single namespace, and entries stay until clear empties the map.
 */
package com.raldelio.ondagocommon.graphics;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkUrl;

import java.util.HashMap;
import java.util.Map;

public class GenericBitmapRepository {

    /**
     * Constant keys for icons that take no parameters. Each has exactly one cache entry.
     */
    private final String MAP_OBJECT_ICON = "map_object_icon";

    private final String CENTER_ON_USER_LOCATION_NONE = "centerOnUserLocationNone";
    private final String CENTER_ON_USER_LOCATION_TRACKING = "centerOnUserLocationTracking";
    private final String CENTER_ON_USER_LOCATION_HEADING = "centerOnUserLocationHeading";

    private final String DRIVE_MODE_ACTIVE = "driveModeActive";
    private final String DRIVE_MODE_INACTIVE = "driveModeInactive";


    private final String RECORD_ACTIVITY_RECORDING = "recordActivityRecording";
    private final String RECORD_ACTIVITY_PAUSED = "recordActivityPaused";
    private final String RECORD_ACTIVITY_STOPPED = "recordActivityStopped";

    private final String PLAY_BUTTON = "playButton";
    private final String PAUSE_BUTTON = "pauseButton";


    /**
     * Builds the bitmaps on a cache miss. This class only decides when the factory is called.
     */
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Maps each key to its bitmap. If the factory returns null, null is stored, so the next get
     * misses again and the factory is called again.
     */
    private final Map<String, GenericBitmap> repository;

    public GenericBitmapRepository(GenericBitmapFactory bitmapFactory) {
        this.bitmapFactory = bitmapFactory;
        repository = new HashMap<>();
    }

    /**
     * A null path returns null without reading or writing the cache. Otherwise the key is the path
     * plus the size, so one file asked for at two sizes gives two entries.
     */
    public GenericBitmap getOrCreateMapIconFromLocalFile(String mapIconPath, Size size) {
        GenericBitmap mapIcon = null;
        if (mapIconPath != null) {
            String uniqueKey = forgeUniqueKey(mapIconPath, size);
            mapIcon = repository.get(uniqueKey);
            if (mapIcon == null) {
                mapIcon = bitmapFactory.createMapIconFromLocalFile(mapIconPath, size);
                repository.put(uniqueKey, mapIcon);
            }
        }
        return mapIcon;
    }

    /**
     * A null url returns null. The key uses the resolved URL and the size as it was given.
     */
    public GenericBitmap getOrCreateMapIconFromUrl(NetworkUrl mapIcon, Size size) {
        GenericBitmap mapIconReturn = null;
        if (mapIcon != null) {
            String uniqueKey = forgeUniqueKey(mapIcon.getResolvedUrl(), size);
            mapIconReturn = repository.get(uniqueKey);
            if (mapIconReturn == null) {
                // Width and height are cast to int for the factory call, which drops any fraction.
                // The positional false, true and null arguments are passed through unchanged.
                mapIconReturn = bitmapFactory.createFromUrl(mapIcon.getResolvedUrl(),(int)size.getWidth(),(int)size.getHeight(),false,true,null);
                repository.put(uniqueKey, mapIconReturn);
            }

        }
        return mapIconReturn;
    }

    /**
     * The key is built from all five arguments, so changing any one of them, for example the
     * stroke width from 2 to 3, gives a separate cached circle.
     */
    public GenericBitmap getOrCreateCircle(int width, int height, Color fillColor, Color strokeColor, float strokeWidth) {
        String uniqueKey = forgeUniqueKey(width, height, fillColor, strokeColor, strokeWidth);
        GenericBitmap circle = repository.get(uniqueKey);
        if (circle == null) {
            circle = bitmapFactory.createCircle(width, height, fillColor, strokeColor, strokeWidth);
            repository.put(uniqueKey, circle);
        }
        return circle;
    }

    public GenericBitmap getOrCreateChip(int width, int height, Color fillColor, Color strokeColor, float strokeWidth) {
        // Uses the key format of getOrCreateCircle with a "chip_" prefix. The factory receives only
        // width, stroke colour and stroke width.
        String uniqueKey = "chip_" + forgeUniqueKey(width, height, fillColor, strokeColor, strokeWidth);
        // The prefix keeps chip entries apart from circle entries with the same arguments.
        GenericBitmap chip = repository.get(uniqueKey);
        if (chip == null) {
            chip = bitmapFactory.createChip(width, strokeColor, strokeWidth);
            repository.put(uniqueKey, chip);
        }
        return chip;
    }

    /**
     * There is one cached entry, always created with the blue drawable colour.
     */
    public GenericBitmap getOrCreateMapIconForMapObject() {
        GenericBitmap defaultMapIcon = repository.get(MAP_OBJECT_ICON);
        if (defaultMapIcon == null) {
            defaultMapIcon = bitmapFactory.createMapIconForMapObject(GenericBitmapFactory.DrawableColor.BLUE);
            repository.put(MAP_OBJECT_ICON, defaultMapIcon);
        }
        return defaultMapIcon;
    }

    /**
     * The id is used as the key with no prefix, so an id equal to one of the constant keys, such
     * as "playButton", returns that icon instead of calling the factory.
     */
    public GenericBitmap getOrCreateMapObjectMapIconFromId(String idDrawable) {
        GenericBitmap mapIcon = repository.get(idDrawable);
        if (mapIcon == null) {
            mapIcon = bitmapFactory.createMapObjectMapIconFromId(idDrawable);
            repository.put(idDrawable, mapIcon);
        }
        return mapIcon;
    }

    public GenericBitmap getOrCreateCenterOnUserLocationNone() {
        GenericBitmap defaultCenterOnNoneBitmap = repository.get(CENTER_ON_USER_LOCATION_NONE);
        if (defaultCenterOnNoneBitmap == null) {
            defaultCenterOnNoneBitmap = bitmapFactory.centerOnUserLocationNone();
            repository.put(CENTER_ON_USER_LOCATION_NONE, defaultCenterOnNoneBitmap);
        }
        return defaultCenterOnNoneBitmap;
    }

    public GenericBitmap getOrCreateCenterOnUserLocationTracking() {
        GenericBitmap defaultCenterOnTrackingBitmap = repository.get(CENTER_ON_USER_LOCATION_TRACKING);
        if (defaultCenterOnTrackingBitmap == null) {
            defaultCenterOnTrackingBitmap = bitmapFactory.centerOnUserLocationTracking();
            repository.put(CENTER_ON_USER_LOCATION_TRACKING, defaultCenterOnTrackingBitmap);
        }
        return defaultCenterOnTrackingBitmap;
    }

    public GenericBitmap getOrCreateCenterOnUserLocationHeading() {
        GenericBitmap defaultCenterOnHeadingBitmap = repository.get(CENTER_ON_USER_LOCATION_HEADING);
        if (defaultCenterOnHeadingBitmap == null) {
            defaultCenterOnHeadingBitmap = bitmapFactory.centerOnUserLocationHeading();
            repository.put(CENTER_ON_USER_LOCATION_HEADING, defaultCenterOnHeadingBitmap);
        }
        return defaultCenterOnHeadingBitmap;
    }

    public GenericBitmap getOrCreateDriveModeActive() {
        GenericBitmap driveModeBitmap = repository.get(DRIVE_MODE_ACTIVE);
        if (driveModeBitmap == null) {
            driveModeBitmap = bitmapFactory.driveModeActive();
            repository.put(DRIVE_MODE_ACTIVE, driveModeBitmap);
        }
        return driveModeBitmap;
    }

    public GenericBitmap getOrCreateDriveModeInactive() {
        GenericBitmap driveModeBitmap = repository.get(DRIVE_MODE_INACTIVE);
        if (driveModeBitmap == null) {
            driveModeBitmap = bitmapFactory.driveModeInactive();
            repository.put(DRIVE_MODE_INACTIVE, driveModeBitmap);
        }
        return driveModeBitmap;
    }

    public GenericBitmap getOrCreateRecordActivityRecording() {
        GenericBitmap recordActivityBitmap = repository.get(RECORD_ACTIVITY_RECORDING);
        if (recordActivityBitmap == null) {
            recordActivityBitmap = bitmapFactory.recordedActivityRecordIcon();
            repository.put(RECORD_ACTIVITY_RECORDING, recordActivityBitmap);
        }
        return recordActivityBitmap;
    }

    public GenericBitmap getOrCreateRecordActivityPaused() {
        GenericBitmap recordActivityPausedBitmap = repository.get(RECORD_ACTIVITY_PAUSED);
        if (recordActivityPausedBitmap == null) {
            recordActivityPausedBitmap = bitmapFactory.recordedActivitySegmentPaused();
            repository.put(RECORD_ACTIVITY_PAUSED, recordActivityPausedBitmap);
        }
        return recordActivityPausedBitmap;
    }

    public GenericBitmap getOrCreateRecordActivityStopped() {
        GenericBitmap recordActivityStopBitmap = repository.get(RECORD_ACTIVITY_STOPPED);
        if (recordActivityStopBitmap == null) {
            recordActivityStopBitmap = bitmapFactory.recordedActivitySegmentEnded();
            repository.put(RECORD_ACTIVITY_STOPPED, recordActivityStopBitmap);
        }
        return recordActivityStopBitmap;
    }

    public GenericBitmap getOrCreateplayButton() {
        GenericBitmap mplayButtonBitmap = repository.get(PLAY_BUTTON);
        if (mplayButtonBitmap == null) {
            mplayButtonBitmap = bitmapFactory.playButton();
            repository.put(PLAY_BUTTON, mplayButtonBitmap);
        }
        return mplayButtonBitmap;
    }

    public GenericBitmap getOrCreatePauseButton() {
        GenericBitmap pauseButtonBitmap = repository.get(PAUSE_BUTTON);
        if (pauseButtonBitmap == null) {
            pauseButtonBitmap = bitmapFactory.pauseButton();
            repository.put(PAUSE_BUTTON, pauseButtonBitmap);
        }
        return pauseButtonBitmap;
    }

    /**
     * Empties the map. Each getter called afterwards asks the factory again.
     */
    public void clear() {
        repository.clear();
    }

    /**
     * Appends the path, then "_" + width + "_" + height when a size is given. For example, "a.png"
     * with size 32 by 16 gives "a.png_" + 32 + "_" + 16, with each number in the form that
     * getWidth and getHeight return. A null path with a size gives a key that starts with "_", and
     * a null size leaves only the path.
     */
    private String forgeUniqueKey(String resourcePath, Size size) {
        StringBuilder keyForImage = new StringBuilder();
        if (resourcePath != null) {
            keyForImage.append(resourcePath);
        }
        if (size != null) {
            keyForImage.append("_");
            keyForImage.append(size.getWidth());
            keyForImage.append("_");
            keyForImage.append(size.getHeight());
        }
        return keyForImage.toString();
    }

    /**
     * Gives width_height, then each colour that is not null as its RGBA string, then the stroke
     * width as a float. For example, 40, 40, no fill, stroke s and width 2f give "40_40_" + s +
     * "_2.0". Null colours add no separator.
     */
    private String forgeUniqueKey(int width, int height, Color fillColor, Color strokeColor, float strokeWidth) {
        StringBuilder uniqueKey = new StringBuilder();
        uniqueKey.append(width);
        uniqueKey.append("_");
        uniqueKey.append(height);
        if (fillColor != null) {
            uniqueKey.append("_");
            uniqueKey.append(fillColor.toRGBAString());
        }
        if (strokeColor != null) {
            uniqueKey.append("_");
            uniqueKey.append(strokeColor.toRGBAString());
        }
        uniqueKey.append("_");
        uniqueKey.append(strokeWidth);

        return uniqueKey.toString();
    }
}
