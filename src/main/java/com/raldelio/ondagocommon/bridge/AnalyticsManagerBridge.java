/*
 * Declares the analytics contract that shared code calls into. Most members are void log methods
 * that record app, review, map, screen, routing, geofence, location and error events from plain
 * String, boxed number and Location arguments. A smaller set of getters returns Long or Boolean
 * values such as launch counts, usage duration, review state and lifecycle timestamps. Several
 * getters take the same key arguments as a log method (mapId and objectId, or guid and mapType),
 * so a value can be read back by the same key it was logged under. Every getter returns a boxed
 * type, so a caller must allow for null before unboxing.
 */
package com.raldelio.ondagocommon.bridge;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;

public interface AnalyticsManagerBridge {
    // General Application Events
    void logAppOpened();
    void logAppClosed();
    /**
     * The four review outcomes each have a no-argument log method, matching the four review
     * getters further down: isAppReviewDone, isAppReviewDontAskAgain, getNbAppReviewSkips and
     * isAppReviewCommentSent.
     */
    void logAppReviewDone();
    void logAppReviewDontAskAgain();
    void logAppReviewSkipped();
    void logAppReviewCommentSent();

    // Authentication Events
    void logAuthentication(String provider, String userId, String status, String response);

    // Ride recording Events
    void logRecordMyRide(String rideId, String mapId, String status, String type, String source, Double distance, Double duration, String geoJSON, Long accuracyMeters);

    // General functionality
    void logShareLocation(String mapId);

    // Settings Events
    void logSettings(String screenId, String triggeredBy);
    
    // Message logging
    void logMessage(String id, String screenId, String triggeredBy);

    // Equipment logging
    void logEquipment(String id, String screenId);

    // User telemetry
    void logTelemetry(String action);

    // User application review
    void logUserAppReview(String review);
    
    // In-App Purchases
    void logInAppPurchase(String productId, String status);
    
    // Banners Events
    void logBanner(String bannerId, String mapId);
    /**
     * Unlike logBanner, this variant also carries the banner type and what triggered it.
     */
    void logMapBanner(String bannerId, String mapId, String type, String triggeredBy);

    // Map bundle Events
    void logMapBundle(String eventId, String mapId, String bundleId);

    // Map Events
    void logMapIsOpened(String mapBundleId, String mapId, String publisherId, String mapName, String evoualaApplicationId, String evoualaServerName);
    /**
     * isVisible is a boxed Boolean, so null is a possible third state alongside true and false,
     * while labels and satellite arrive as Strings.
     */
    void logMapLayer(String mapId, String layerId, String layerName, String labels, String satellite, String triggeredBy, Boolean isVisible);
    void logMapHamburgerMenuOptionsTouched(String mapId, String option, String triggeredBy);
    void logMapSearchForKeyword(String mapId, String triggeredBy, String keyword);
    /**
     * nearby is a boxed Boolean and may be null, as with isVisible in logMapLayer.
     */
    void logMapSearchObject(String mapId, String type, String objectId, String triggeredBy, String objectName, String where, Boolean nearby);
    void logMapObjectStatusRefreshWarningLastDisplayed(String mapId, String objectId);
    /**
     * Takes the same mapId and objectId key as getMapObjectStatusRefreshWarningDelay, with delay
     * as a nullable Long.
     */
    void logMapObjectStatusRefreshWarningDelay(String mapId, String objectId, Long delay);
    void logMapObjectStatusRefreshed(String mapId, String objectId);

    // Evouala trails updates
    void logEvoualaTrailsUpdated(String guid, String mapType);
    /**
     * Keyed by the same guid and mapType as logEvoualaTrailsUpdated; the boxed Long result must be
     * null-checked before it is used in arithmetic.
     */
    Long getEvoualaTrailsLastUpdate(String guid, String mapType);

    // Map object status refresh
    Long getMapObjectStatusLastRefresh(String mapId, String objectId);
    /**
     * This getter and the next share the mapId and objectId key used by the three map object
     * status log methods above.
     */
    Long getMapObjectStatusRefreshWarningDelay(String mapId, String objectId);
    Long getMapObjectStatusRefreshWarningLastDisplayed(String mapId, String objectId);

    // Screen Engine Events
    void logScreenTabIsClicked(String objectId);
    void logOpeningTutorial(String tutorialId);
    void logProfile(String profileId);
    void logButtonTouched(String screenId, String botId, String name, String type, String triggeredBy);
    void logScreenEnginePage(String objectId);
    void logScreenEngineElementTouched(String objectId, String element, String status, String type);
    void logScreenEngineSearchKeyword(String keyword);
    
    // Map Object Events
    void logMapObject(String id, String type, String name, String description, String image, String triggeredBy, String mapId);
    
    // Routing Events
    void logRouting(String id, String source, String destination, String type, String triggeredBy, Double distance, int duration);
    
    // Geofence Events
    void logGeofence(String id, String name, String description, String type, String triggeredBy, Location location, String status);
    
    // Launch Counting
    Long getNbTimesAppOpened();
    
    // App usage duration
    Long getAppUsageDuration();
    
    // App review
    Boolean isAppReviewDone();
    Boolean isAppReviewDontAskAgain();
    /**
     * Skips come back as a count (Long) rather than the Boolean used by the other review getters.
     */
    Long getNbAppReviewSkips();
    Boolean isAppReviewCommentSent();
    
    // App Lifecycle events
    Long getAppLastClosingTimestamp();
    /**
     * Together with getAppLastClosingTimestamp, this gives two Long values a caller can compare;
     * either may be null.
     */
    Long getAppLastOpeningTimestamp();
    
    // GPS Location
    void logLocationInBundle(String mapId, String bundleId, Location location);
    /**
     * Takes a Float zoom level in place of the Location that logLocationInBundle takes.
     */
    void logAbsoluteMapBundle(String mapId, String bundleId, Float zoom);
    
    // Error logs
    void logInternalError(String id, OndagoError error);
}
