/*
 * Stores one-off app state flags, such as alerts already shown, tutorials seen and per-feature
 * switches, as string properties in the app state file supplied by FileManager. Every getter
 * reloads the file before reading. Every setter reloads, changes one key and saves, so each call
 * reflects and persists the file's current contents rather than a cached copy. Keys never written
 * read back as false, except feature switches, which read back as null.
 */
package com.raldelio.ondagocommon.settings;

import com.raldelio.ondagocommon.file.FileManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

/**
 * Keeps app state flags like "dataSyncScheduled", which are not user settings, in the app state file.
 */
@Deprecated
public class AppStateManager extends PropertiesManager {

    public AppStateManager(FileManager fileManager) {
        super(fileManager);
    }

    @Override
    protected Properties getValuesFromFile(FileManager fileManager) {
        // Invoked by the base constructor and by every loadValues call, so the app state file is
        // the only source of values.
        return fileManager.loadAppStateFile();
    }

    @Override
    protected void setValuesToFile(Properties values, FileManager fileManager) {
        fileManager.saveAppStateFile(values);
    }

    public void setDataSyncScheduled(boolean scheduled) {
        // Reloading first means the save that follows writes back the file's current contents plus
        // this one change, rather than an older snapshot.
        loadValues();
        setBoolean("dataSyncScheduled", scheduled);
        saveValues();
    }

    public boolean isDataSyncScheduled() {
        loadValues();
        return getBoolean("dataSyncScheduled", false);
    }

    public void setFirebaseDataOutOfSync(boolean outOfSync) {
        loadValues();
        setBoolean("firebaseDataOutOfSync", outOfSync);
        saveValues();
    }

    public boolean isFirebaseDataOutOfSync() {
        loadValues();
        return getBoolean("firebaseDataOutOfSync", false);
    }

    public void setGPSBackgroundUsageAlertShown(boolean bool) {
        loadValues();
        setBoolean("gpsBackgroundUsageAlertShown", bool);
        saveValues();
    }

    public boolean isGPSBackgroundUsageAlertShown() {
        loadValues();
        return getBoolean("gpsBackgroundUsageAlertShown", false);
    }

    public void setVideoAlreadySeen(String videoName, boolean alreadySeen){
        loadValues();
        // The video name itself is the property key, so it shares one namespace with the fixed
        // flag names in this file.
        setBoolean(videoName, alreadySeen);
        saveValues();
    }

    public boolean isVideoAlreadySeen(String videoName) {
        loadValues();
        return getBoolean(videoName, false);
    }

    public void setDriveModeTooltipsAlreadySeen(boolean alreadySeen ) {
        loadValues();
        setBoolean("driveModeTooltipsShown", alreadySeen);
        saveValues();
    }

    public boolean isDriveModeTooltipsAlreadySeen(){
        loadValues();
        return getBoolean("driveModeTooltipsShown", false);
    }


    public void setGPSAlwaysUsageAlertShown(boolean bool) {
        loadValues();
        setBoolean("gpsAlwaysUsageAlertShown", bool);
        saveValues();
    }

    public boolean isGPSAlwaysUsageAlertShown() {
        loadValues();
        return getBoolean("gpsAlwaysUsageAlertShown", false);
    }

    public void setContactListUsageAlertShown(boolean bool) {
        loadValues();
        setBoolean("contactListUsageAlertShown", bool);
        saveValues();
    }

    public boolean isContactListUsageAlertShown() {
        loadValues();
        return getBoolean("contactListUsageAlertShown", false);
    }

    /**
     * This setter can only record true; there is no argument to clear the flag.
     */
    public void setUserInformedShareLocationUsingBattery() {
        loadValues();
        setBoolean("userInformedShareLocationUsingBattery", true);
        saveValues();
    }

    public boolean isUserInformedShareLocationUsingBattery() {
        loadValues();
        return getBoolean("userInformedShareLocationUsingBattery", false);
    }

    public boolean isUserSawOpeningTutorial() {
        loadValues();
        return getBoolean("userSawOpeningTutorial", false);
    }

    public void setUserSawOpeningTutorial() {
        loadValues();
        setBoolean("userSawOpeningTutorial", true);
        saveValues();
    }

    public Boolean isFeatureActivated(String product, String flavor, String feature) {
        // The key is the three parts joined by underscores, e.g. "maps", "pro", "offline" give
        // "maps_pro_offline".
        String prefValue = product + "_" + flavor + "_" + feature;
        Boolean activated = null;
        // When all three parts are empty the key is just "__" and the file is not consulted. The
        // result is then null, as it is for a key never written, so callers can tell "unset" from
        // false.
        if (!prefValue.equals("__")) {
            loadValues();
            activated = getBoolean(prefValue, null);
        }
        return activated;
    }

    public void setFeatureActivated(String product, String flavor, String feature, boolean activated) {
        loadValues();
        String prefValue = product + "_" + flavor + "_" + feature;
        setBoolean(prefValue, activated);
        saveValues();
    }

    /**
     * Deleting the key makes isFeatureActivated return null again for that combination, rather
     * than false.
     */
    public void removeFeatureRegistry(String product, String flavor, String feature) {
        loadValues();
        String prefValue = product + "_" + flavor + "_" + feature;
        removeProperty(prefValue);
        saveValues();
    }

    /**
     * used for opt-in version of app
     */
    public boolean isTelemetryOptInAlertShown() {
        loadValues();
        return getBoolean("telemetryAlertOptInShown", false);
    }

    /**
     * used for opt-in version of app
     */
    public void setTelemetryOptInAlertShown(boolean alertShown) {
        loadValues();
        setBoolean("telemetryAlertOptInShown", alertShown);
        saveValues();
    }

    public boolean isUnsupportedOSVersionAlertShown() {
        loadValues();
        String currentDateFormattedWithoutYear = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM"));
        // The date is stored as day and month only ("dd.MM"), written by
        // setUnsupportedOSVersionAlertShown.
        String lastTimeShownTheAlertFormattedWithoutYear = getString("lastTimeShownTheUnsupportedOSVersionAlert", null);

        // Without a stored date the alert counts as not shown, whatever the boolean flag says.
        if(lastTimeShownTheAlertFormattedWithoutYear == null)
            return false;
        // Both dates are given the current year so they can be compared; e.g. stored "30.12"
        // checked on 03.01 first parses as a date later than today.
        LocalDate currentDate = LocalDate.parse(currentDateFormattedWithoutYear+"."+ LocalDate.now().getYear(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        LocalDate lastTimeShownTheAlert = LocalDate.parse(lastTimeShownTheAlertFormattedWithoutYear +"."+ LocalDate.now().getYear(), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // the stored date has no year, so a later day-month belongs to the previous year
        if (lastTimeShownTheAlert.isAfter(currentDate)) {
            lastTimeShownTheAlert = lastTimeShownTheAlert.minusYears(1);
        }

        // Continuing the example, 30.12 moved to the previous year is 4 days before 03.01, so the
        // alert still counts as shown if its flag is true.
        long dateDifference = ChronoUnit.DAYS.between(lastTimeShownTheAlert,currentDate);
        // the alert counts as shown for seven days after it was last shown
        return dateDifference < 7 && getBoolean("unsupportedOSVersionAlertShown", false);
    }

    public void setUnsupportedOSVersionAlertShown(boolean alertShown) {
        loadValues();
        setBoolean("unsupportedOSVersionAlertShown", alertShown);
        // Today's day and month are stamped on every call, whether alertShown is true or false.
        String currentDateFormattedWithoutYear = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM"));
        setString("lastTimeShownTheUnsupportedOSVersionAlert",currentDateFormattedWithoutYear);
        saveValues();
    }

    public void setAuthenticationIsNeeded(boolean needToAuthenticate) {
        loadValues();
        setBoolean("needToAuthenticate", needToAuthenticate);
        saveValues();
    }

    public boolean isAuthenticationNeeded() {
        loadValues();
        return getBoolean("needToAuthenticate", false);
    }

}
