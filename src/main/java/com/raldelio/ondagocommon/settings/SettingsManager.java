/*
 * Gives typed getters and setters over a persisted key/value settings store. Each getter reads one
 * string key through the inherited typed helpers, supplying either a fixed default or one from the
 * injected Environment, and each setter writes that key back. The two overrides point loading and
 * saving at the file manager's settings file, so the base class handles the in-memory Properties
 * and when they are persisted. Enum-like settings are stored as lowercase strings or integers and
 * converted on read. Setting the application language updates the environment as well as the
 * store.
 */
package com.raldelio.ondagocommon.settings;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Language;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.List;
import java.util.Properties;

public class SettingsManager extends PropertiesManager {
    /**
     * Supplies defaults that depend on the device (measurement unit, locale, time unit) and is
     * told when the application language changes.
     */
    private final Environment environment;

    /**
     * These strings are the keys actually written to the settings file, so renaming one makes
     * values saved under the old key unreachable.
     */
    private static final String MEASUREMENT_UNIT = "measurementUnit";
    private static final String ALLOW_ANALYTICS = "allowAnalytics";
    private static final String SHARE_POSITION_ENABLED = "sharePositionEnabled";
    private static final String SHARE_POSITION_INTERVAL = "sharePositionInterval";
    private static final String GPS_TRACKER_SYNC_INTERVAL = "gpsTrackerSyncInterval";
    private static final String GPS_TRACKER_BACKTRACE_DOTS_LENGTH_INTERVAL = "gpsTrackerBacktraceDotsLenghtInterval";
    private static final String GPS_TRACKER_MINIMUM_DISTANCE_BETWEEN_POINTS = "gpsTrackerMinimumDistanceBetweenPoints";
    private static final String GPS_TRACKER_MINIMUM_HEADING_BETWEEN_POINTS = "gpsTrackerMinimumHeadingBetweenPoints";
    private static final String GPS_TRACKER_MINIMUM_TIME_BETWEEN_POINTS = "gpsTrackerMinimumTimeBetweenPoints";
    private static final String GPS_TRACKER_MINIMUM_MILLISECONDS_BETWEEN_POINTS = "gpsTrackerMinimumMillisecondsBetweenPoints";
    private static final String GPS_TRACKER_DEVICE_ID = "gpsTrackerDeviceId";
    private static final String GPS_TRACKER_TRACCAR_SERVER_URL = "gpsTrackerTraccarServerUrl";
    private static final String GPS_TRACKER_DEVICE_EXPIRATION = "gpsTrackerDeviceExpiration";
    private static final String GPS_TRACKER_DEVICE_CLASS = "gpsTrackerDeviceClass";
    private static final String GPS_TRACKER_DEVICE_STATUS = "gpsTrackerDeviceActive";
    private static final String SHARE_EVTRACES_ENABLED = "shareEvtracesPosition";
    private static final String OPEN_APP_IN_CATALOG = "openAppInCatalog";
    private static final String APP_LANGUAGE = "appLanguage";
    private static final String CONTENT_LANGUAGE = "contentLanguage";
    private static final String OPEN_LINK_IN_EXTERNAL_BROWSER = "linkInExternalBrowser";
    private static final String NEAR_YOU_RANGE = "nearYouRange";
    private static final String KEEP_SCREEN_OPENED = "keepScreenOpened";
    private static final String DEFAULT_EQUIPMENT_ID = "defaultEquipmentId";
    private static final String RECORD_ACTIVITY_GPS_ACCURACY = "recordActivityGPSAccuracy";
    private static final String CHECK_FOR_UPDATE_ONLY_ON_WIFI = "checkForUpdateOnlyOnWifi";
    private static final String LAST_AUTHENTICATION_ENTERED_SERVER_NAME = "lastAuthenticationEnteredServerName";
    private static final String LAST_AUTHENTICATION_ENTERED_USER_NAME = "lastAuthenticationEnteredUserName";
    private static final String TIME_UNIT = "timeUnit";
    private static final String ALLOW_TELEMETRY_GATHERING = "allowTelemetryGathering";

    public SettingsManager(FileManager fileManager, Environment environment) {
        super(fileManager);
        this.environment = environment;
    }

    /**
     * Called by the base class to fill the store, so all settings here come from the file
     * manager's settings file.
     */
    @Override
    protected Properties getValuesFromFile(FileManager fileManager) {
        return fileManager.loadSettingsFile();
    }

    /**
     * Called by the base class to persist the whole Properties set, not a single key.
     */
    @Override
    protected void setValuesToFile(Properties newValues, FileManager fileManager) {
        fileManager.saveSettingsFile(newValues);
    }

    /**
     * Distance, elevation and weight all read the single measurement unit key, so changing it
     * through setMeasurementUnit changes all three.
     */
    public int getDistanceUnit() {
        return getMeasurementUnit();
    }

    public int getElevationUnit() {
        return getMeasurementUnit();
    }

    public int getWeightUnit() {
        return getMeasurementUnit();
    }

    /**
     * When the key is absent, the default comes from the environment, so an unset value follows
     * the device rather than a constant.
     */
    public int getMeasurementUnit() {
        return getInteger(MEASUREMENT_UNIT, environment.measurementUnit());
    }

    public void setMeasurementUnit(int value) {
        setInteger(MEASUREMENT_UNIT, value);
    }

    public boolean getAllowAnalytics() {
        return getBoolean(ALLOW_ANALYTICS, true);
    }

    public void setAllowAnalytics(boolean value) {
        setBoolean(ALLOW_ANALYTICS, value);
    }

    public boolean getSharePositionEnabled() {
        return getBoolean(SHARE_POSITION_ENABLED, true);
    }

    public void setSharePositionEnabled(boolean value) {
        setBoolean(SHARE_POSITION_ENABLED, value);
    }

    /**
     * The tracker interval and threshold getters below default to zero when their key is absent.
     */
    public int getSharePositionInterval() {
        return getInteger(SHARE_POSITION_INTERVAL, 0);
    }

    public void setSharePositionInterval(int value) {
        setInteger(SHARE_POSITION_INTERVAL, value);
    }

    public int getGPSTrackerSyncInterval() {
        return getInteger(GPS_TRACKER_SYNC_INTERVAL, 0);
    }

    public void setGPSTrackerSyncInterval(int value) {
        setInteger(GPS_TRACKER_SYNC_INTERVAL, value);
    }

    public int getGPSTrackerBacktraceDotsLength() {
        return getInteger(GPS_TRACKER_BACKTRACE_DOTS_LENGTH_INTERVAL, 0);
    }

    public void setGPSTrackerBacktraceDotsLength(int value) {
        setInteger(GPS_TRACKER_BACKTRACE_DOTS_LENGTH_INTERVAL, value);
    }

    public double getGPSTrackerMinimumDistanceBetweenPoints() {
        return getDouble(GPS_TRACKER_MINIMUM_DISTANCE_BETWEEN_POINTS, 0.0);
    }

    public void setGPSTrackerMinimumDistanceBetweenPoints(double value) {
        setDouble(GPS_TRACKER_MINIMUM_DISTANCE_BETWEEN_POINTS, value);
    }

    public double getGPSTrackerMinimumHeadingBetweenPoints() {
        return getDouble(GPS_TRACKER_MINIMUM_HEADING_BETWEEN_POINTS, 0.0);
    }

    public void setGPSTrackerMinimumHeadingBetweenPoints(double value) {
        setDouble(GPS_TRACKER_MINIMUM_HEADING_BETWEEN_POINTS, value);
    }

    public long getGPSTrackerMinimumTimeBetweenPoints() {
        return getLong(GPS_TRACKER_MINIMUM_TIME_BETWEEN_POINTS, 0);
    }

    public void setGPSTrackerMinimumTimeBetweenPoints(long value) {
        setLong(GPS_TRACKER_MINIMUM_TIME_BETWEEN_POINTS, value);
    }

    /**
     * Defaults to -1 rather than 0, a value no stored non-negative interval can take.
     */
    public long getGPSTrackerMinimumMillisecondsBetweenPoints() {
        return getLong(GPS_TRACKER_MINIMUM_MILLISECONDS_BETWEEN_POINTS, -1);
    }

    public void setGPSTrackerMinimumMillisecondsBetweenPoints(long value) {
        setLong(GPS_TRACKER_MINIMUM_MILLISECONDS_BETWEEN_POINTS, value);
    }
    
    public String getGPSTrackerDeviceId() {
        return getString(GPS_TRACKER_DEVICE_ID, "");
    }

    public void setGPSTrackerDeviceId(String value) {
        setString(GPS_TRACKER_DEVICE_ID, value);
    }

    /**
     * The value is kept as a string: an absent key parses "0" to 0, and non-numeric stored text
     * makes Long.parseLong throw NumberFormatException.
     */
    public Long getGPSTrackerDeviceExpiration() {
        return Long.parseLong(getString(GPS_TRACKER_DEVICE_EXPIRATION, "0"));
    }

    public void setGPSTrackerDeviceExpiration(Long expiration) {
        // A null expiration is passed on to setString as null instead of being converted to text.
        String value = expiration != null ? expiration.toString() : null;
        setString(GPS_TRACKER_DEVICE_EXPIRATION, value);
    }

    public String getGPSTrackerDeviceClass() {
        return getString(GPS_TRACKER_DEVICE_CLASS, "");
    }

    public void setGPSTrackerDeviceClass(String value) {
        setString(GPS_TRACKER_DEVICE_CLASS, value);
    }


    public GPSTracker.DeviceStatus getGPSTrackerDeviceStatus() {
        // Null is the default here so an absent key can be told apart and mapped to UNKNOWN
        // instead of being handed to fromString.
        String enumString = getString(GPS_TRACKER_DEVICE_STATUS, null);
        if (enumString != null) {
            return GPSTracker.DeviceStatus.fromString(enumString);
        } else {
            return GPSTracker.DeviceStatus.UNKNOWN;
        }
    }

    public void setGPSTrackerDeviceStatus(GPSTracker.DeviceStatus value) {
        if (value != null) {
            // The constant is stored lowercased, so reading it back relies on fromString accepting
            // that lowercase form.
            setString(GPS_TRACKER_DEVICE_STATUS, value.toString().toLowerCase());
        } else {
            setString(GPS_TRACKER_DEVICE_STATUS, null);
        }
    }

    /**
     * Defaults to false, unlike the position sharing setting above, which defaults to true.
     */
    public boolean getShareEvoualaLocationEnabled() {
        return getBoolean(SHARE_EVTRACES_ENABLED, false);
    }

    public void setShareEvoualaLocationEnabled(boolean value) {
        setBoolean(SHARE_EVTRACES_ENABLED, value);
    }

    public boolean getOpenAppInCatalog() {
        return getBoolean(OPEN_APP_IN_CATALOG, true);
    }

    public void setOpenAppInCatalog(boolean value) {
        setBoolean(OPEN_APP_IN_CATALOG, value);
    }

    public String getApplicationLanguage() {
        // With no stored value, the current environment locale is returned.
        return getString(APP_LANGUAGE, environment.currentLocale());
    }

    public void setApplicationLanguage(String value) {
        // The environment is switched before the value is persisted, so the new locale applies
        // right away as well as on later reads.
        environment.setCurrentLocale(value);
        setString(APP_LANGUAGE, value);
    }

    public String getContentDisplayLanguage() {
        String displayLanguage = getContentLanguage();
        // An empty content language means follow the application language: with content "" and
        // application "fr" the result is "fr", while content "en" returns "en".
        return displayLanguage.equals("") ? getApplicationLanguage() : displayLanguage;
    }

    public String getContentLanguage() {
        return getString(CONTENT_LANGUAGE, "");
    }

    public void setContentLanguage(String value) {
        setString(CONTENT_LANGUAGE, value);
    }

    public boolean getOpenLinkInExternalBrowser() {
        return getBoolean(OPEN_LINK_IN_EXTERNAL_BROWSER, false);
    }

    public void setOpenLinkInExternalBrowser(boolean value) {
        setBoolean(OPEN_LINK_IN_EXTERNAL_BROWSER, value);
    }

    public int getNearYouRangeInMeter() {
        // The default is 50 * 1000 = 50000 meters.
        return getInteger(NEAR_YOU_RANGE, 50*1000);
    }

    public void setNearYouRangeInMeter(int value) {
        setInteger(NEAR_YOU_RANGE, value);
    }

    public void setKeepScreenOpened(boolean value) {
        setBoolean(KEEP_SCREEN_OPENED, value);
    }

    /**
     * Defaults to true when the key was never written.
     */
    public boolean isKeepScreenOpened() {
        return getBoolean(KEEP_SCREEN_OPENED, true);
    }

    public void setDefaultEquipmentId(String equipmentId) {
        setString(DEFAULT_EQUIPMENT_ID, equipmentId);
    }

    public String getDefaultEquipmentId() {
        // Null default, so callers see null rather than an empty id when no equipment was chosen.
        return getString(DEFAULT_EQUIPMENT_ID, null);
    }

    public void setRecordActivityGPSAccuracy(GPSManager.GPSAccuracy accuracy) {
        // A null accuracy is stored as 0 instead of an enum value.
        setInteger(RECORD_ACTIVITY_GPS_ACCURACY, accuracy != null ? accuracy.getValue() : 0);
    }

    public GPSManager.GPSAccuracy getRecordActivityGPSAccuracy() {
        // With no stored value, the integer of HIGH is used and mapped back through valueOf.
        return GPSManager.GPSAccuracy.valueOf(getInteger(RECORD_ACTIVITY_GPS_ACCURACY, GPSManager.GPSAccuracy.HIGH.getValue()));
    }

    public void setCheckForUpdateOnlyOnWifi(boolean value) {
        setBoolean(CHECK_FOR_UPDATE_ONLY_ON_WIFI, value);
    }

    public boolean isCheckForUpdateOnlyOnWifi() {
        // Defaults to true, so update checks are limited to Wi-Fi until the user changes it.
        return getBoolean(CHECK_FOR_UPDATE_ONLY_ON_WIFI, true);
    }

    /**
     * Builds a new two-entry list on every call, not from the store. Each language name is keyed
     * by display language: "fr" shows as "French" in English and "Français" in French.
     */
    public List<Language> getAvailableLanguages() {
        List<Language> availableLanguages = ArrayUtils.newList(
            new Language("en", new MultiValue<String>((JSONMap) new SimpleJSONMap("en", "English", "fr", "Anglais"))),
            new Language("fr", new MultiValue<String>((JSONMap) new SimpleJSONMap("en", "French", "fr", "Français")))
        );

        return availableLanguages;
    }

    public String getLastAuthenticationEnteredServerName() {
        // Null default marks that no server name has been entered yet.
        return getString(LAST_AUTHENTICATION_ENTERED_SERVER_NAME, null);
    }

    public void setLastAuthenticationEnteredServerName(String serverName) {
        setString(LAST_AUTHENTICATION_ENTERED_SERVER_NAME, serverName);
    }

    public String getLastAuthenticationEnteredUserName() {
        // Null default marks that no user name has been entered yet.
        return getString(LAST_AUTHENTICATION_ENTERED_USER_NAME, null);
    }

    public void setLastAuthenticationEnteredUserName(String userName) {
        setString(LAST_AUTHENTICATION_ENTERED_USER_NAME, userName);
    }

    public int getTimeUnit(){
        // Like the measurement unit, the default comes from the environment when nothing is
        // stored.
        return getInteger(TIME_UNIT, environment.timeUnit());
    }

    public void setTImeUnit(int value){
        setInteger(TIME_UNIT, value);
    }

    public String getGPSTrackerTraccarServerUrl() {
        // Null default, so no server URL is assumed until one is set.
        return getString(GPS_TRACKER_TRACCAR_SERVER_URL, null);
    }

    public void setGPSTrackerTraccarServerUrl(String url) {
        setString(GPS_TRACKER_TRACCAR_SERVER_URL, url);
    }

    public boolean isAllowingTelemetryGathering() {
        // Defaults to true when the key was never written.
        return getBoolean(ALLOW_TELEMETRY_GATHERING, true);
    }

    public void setAllowTelemetryGathering(boolean allowTelemetryGathering){
        setBoolean(ALLOW_TELEMETRY_GATHERING, allowTelemetryGathering);
    }
}
