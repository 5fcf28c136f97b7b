/*
 * Forwards analytics logging and lookups from the shared bridge interface to the engine's
 * analytics manager. Every override resolves `Engine.instance().analyticsManager` at call time and
 * passes its arguments through, and getters return the manager's value unchanged. Arguments are
 * changed only where the types differ: locations go through `BridgeUtils.convertToKotlinLocation`
 * and errors through `BridgeUtils.convertToKotlinError`. Two methods can return early without
 * logging: the refresh-warning-delay logger when any argument is null, and the internal-error
 * logger when error conversion yields null. The class keeps no state of its own, so no call order
 * is required here.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.bridge.AnalyticsManagerBridge
import com.raldelio.ondagocommon.error.OndagoError
import com.raldelio.ondagocommon.model.Location
import com.zaltavik.shared.system.Engine

/**
 * Holds no fields, so any instance behaves the same. Each method looks up the engine singleton
 * again rather than caching it, which means calls reach whatever engine instance is current at
 * that moment.
 */
public class AnalyticsManagerBridgeImpl: AnalyticsManagerBridge {
    /**
     * The interface allows nulls here, but all three values are required before anything is
     * forwarded. For example, ("b1", "m1", null) logs nothing, while ("b1", "m1", 300) is passed
     * on.
     */
    override fun logMapObjectStatusRefreshWarningDelay(mapBundleId: String?, mapId: String?, value: Long?) {
        // The `!!` casts are what steer overload resolution to the non-null (String, String, Long)
        // overload, because it is the more specific match. Without them the call would resolve to
        // this same method and recurse without end. Any null argument makes the call return
        // here, before anything is logged.
        if (mapBundleId == null || mapId == null || value == null) return
        // After the early return, the compiler treats all three values as non-null. The call goes
        // to the separately named `logMapObjectStatusRefreshWarningDelayNonNull`, which forwards
        // them to the engine.
        logMapObjectStatusRefreshWarningDelayNonNull(mapBundleId!!, mapId!!, value!!)
    }

    /**
     * Only `id` must be non-null, and the optional bundle and qualifier values are forwarded as
     * given, nulls included.
     */
    override fun logMapBundle(id: String, mapBundleId: String?, qualifier: String?) {
        Engine.instance().analyticsManager.logMapBundle(id, mapBundleId, qualifier)
    }

    override fun logMapBanner(id: String, mapBundleId: String?, mapId: String?, bannerId: String?) {
        Engine.instance().analyticsManager.logMapBanner(id, mapBundleId, mapId, bannerId)
    }
    override fun logBanner(id: String, bannerId: String?) {
        Engine.instance().analyticsManager.logBanner(id, bannerId)
    }
    /**
     * The location arrives as the common module's `Location` type and is converted to the engine's
     * model type before forwarding.
     */
    override fun logLocationInBundle(mapBundleId: String?, mapId: String?, location: Location) {
        Engine.instance().analyticsManager.logLocationInBundle(mapBundleId, mapId, BridgeUtils.convertToKotlinLocation(location))
    }
    override fun logScreenEngineSearchKeyword(keyword: String?) {
        Engine.instance().analyticsManager.logScreenEngineSearchKeyword(keyword)
    }
    /**
     * All ride metrics are optional and are forwarded as given, so a partially known ride is
     * passed along with nulls in the missing fields.
     */
    override fun logRecordMyRide(id: String, mapBundleId: String?, mapId: String?, recordId: String?, state: String?, totalDistance: Double?, speedAverage: Double?, equipment: String?, totalTimeSpent: Long?) {
        Engine.instance().analyticsManager.logRecordMyRide(id, mapBundleId, mapId, recordId, state, totalDistance, speedAverage, equipment, totalTimeSpent)
    }
    override fun logShareLocation(id: String) {
        Engine.instance().analyticsManager.logShareLocation(id)
    }
    override fun logAuthentication(id: String, loginProvider: String?, evoualaServerName: String?, evoualaUsername: String?) {
        Engine.instance().analyticsManager.logAuthentication(id, loginProvider, evoualaServerName, evoualaUsername)
    }
    override fun logInAppPurchase(id: String, productId: String?) {
        Engine.instance().analyticsManager.logInAppPurchase(id, productId)
    }
    override fun logScreenTabIsClicked(tabTitle: String) {
        Engine.instance().analyticsManager.logScreenTabIsClicked(tabTitle)
    }
    override fun logScreenEnginePage(id: String) {
        Engine.instance().analyticsManager.logScreenEnginePage(id)
    }
    override fun logScreenEngineElementTouched(id: String, type: String, title: String?, style: String?) {
        Engine.instance().analyticsManager.logScreenEngineElementTouched(id, type, title, style)
    }
    /**
     * The optional centre point also goes through the location converter, and every other field is
     * forwarded as given.
     */
    override fun logGeofence(id: String, geofenceId: String?, type: String?, mapBundleId: String?, mapId: String?, geofenceCenterPoint: Location?, title: String?) {
        Engine.instance().analyticsManager.logGeofence(id, geofenceId, type, mapBundleId, mapId, BridgeUtils.convertToKotlinLocation(geofenceCenterPoint), title)
    }
    override fun logOpeningTutorial(id: String) {
        Engine.instance().analyticsManager.logOpeningTutorial(id)
    }
    override fun logUserAppReview(id: String) {
        Engine.instance().analyticsManager.logUserAppReview(id)
    }
    override fun logMapObject(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapObjectId: String?, type: String?) {
        Engine.instance().analyticsManager.logMapObject(id, mapBundleId, mapId, evoualaApplicationId, evoualaServerName, mapObjectId, type)
    }
    override fun logMapSearchForKeyword(mapBundleId: String, mapId: String?, keyword: String?) {
       Engine.instance().analyticsManager.logMapSearchForKeyword(mapBundleId, mapId ,keyword)
    }
    override fun logMapSearchObject(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapObjectId: String?, show: Boolean?) {
        Engine.instance().analyticsManager.logMapSearchObject(id, mapBundleId, mapId, evoualaApplicationId, evoualaServerName, mapObjectId, show)
    }
    override fun logMapLayer(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapLayerId: String?, show: Boolean?) {
        Engine.instance().analyticsManager.logMapLayer(id, mapBundleId, mapId, evoualaApplicationId, evoualaServerName, mapLayerId, show)
    }
    /**
     * Unlike the other metrics, the waypoint count is a non-null `Int`, so every routing event
     * carries a count.
     */
    override fun logRouting(id: String, routeID: String?, mapBundleId: String?, mapId: String?, state: String?, totalDistance: Double?, numberWaypoint: Int) {
        Engine.instance().analyticsManager.logRouting(id, routeID, mapBundleId, mapId, state, totalDistance, numberWaypoint)
    }
    override fun logButtonTouched(mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, buttonID: String) {
        Engine.instance().analyticsManager.logButtonTouched(mapBundleId, mapId, evoualaApplicationId, evoualaServerName, buttonID)
    }
    override fun logMapHamburgerMenuOptionsTouched(mapBundleId: String?, mapId: String?, menuOptions: String) {
        Engine.instance().analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, menuOptions)
    }
    override fun logEvoualaTrailsUpdated(mapBundleId: String, mapId: String) {
        Engine.instance().analyticsManager.logEvoualaTrailsUpdated(mapBundleId, mapId)
    }
    override fun logMapIsOpened(mapBundleId: String?, mapId: String?, publisherID: String?, mapName: String?, evoualaApplicationId: String?, evoualaServerName: String?) {
        Engine.instance().analyticsManager.logMapIsOpened(mapBundleId, mapId, publisherID, mapName, evoualaApplicationId, evoualaServerName)
    }
    override fun logTelemetry(optState: String) {
        Engine.instance().analyticsManager.logTelemetry(optState)
    }
    /**
     * The manager's timestamp is returned unchanged, so the caller receives null whenever the
     * manager has none.
     */
    override fun getEvoualaTrailsLastUpdate(mapBundleId: String, mapId: String): Long? {
        return Engine.instance().analyticsManager.getEvoualaTrailsLastUpdate(mapBundleId, mapId)
    }
    override fun logMapObjectStatusRefreshed(mapBundleId: String, mapId: String) {
        Engine.instance().analyticsManager.logMapObjectStatusRefreshed(mapBundleId, mapId)
    }
    override fun getMapObjectStatusLastRefresh(mapBundleId: String, mapId: String): Long? {
        return Engine.instance().analyticsManager.getMapObjectStatusLastRefresh(mapBundleId, mapId)
    }
    override fun logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId: String, mapId: String) {
        Engine.instance().analyticsManager.logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, mapId)
    }
    /**
     * Unlike the matching logger, this getter forwards null bundle or map ids instead of returning
     * early.
     */
    override fun getMapObjectStatusRefreshWarningDelay(mapBundleId: String?, mapId: String?): Long? {
        return Engine.instance().analyticsManager.getMapObjectStatusRefreshWarningDelay(mapBundleId, mapId)
    }
    /**
     * Public but not an override, so it sits outside the bridge interface. It performs no checks
     * of its own and can be called directly when the three values are known to be non-null.
     */
    public fun logMapObjectStatusRefreshWarningDelayNonNull(mapBundleId: String, mapId: String, value: Long) {
        Engine.instance().analyticsManager.logMapObjectStatusRefreshWarningDelay(mapBundleId, mapId, value)
    }
    /**
     * Paired with `logMapObjectStatusRefreshWarningLastDisplayed`, and it returns the manager's
     * stored value or null as given.
     */
    override fun getMapObjectStatusRefreshWarningLastDisplayed(mapBundleId: String?, mapId: String?): Long? {
        return Engine.instance().analyticsManager.getMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, mapId)
    }
    /**
     * Open and close events are forwarded with no arguments, and any counting or timing is left to
     * the manager, whose results the getters below return.
     */
    override fun logAppOpened() {
        Engine.instance().analyticsManager.logAppOpened()
    }
    override fun logAppClosed() {
        Engine.instance().analyticsManager.logAppClosed()
    }
    /**
     * The count is a nullable `Long` taken straight from the manager, so a missing count reaches
     * the caller as null rather than zero.
     */
    override fun getNbTimesAppOpened(): Long? {
        return Engine.instance().analyticsManager.getNbTimesAppOpened()
    }
    override fun getAppLastOpeningTimestamp(): Long? {
        return Engine.instance().analyticsManager.getAppLastOpeningTimestamp()
    }
    override fun getAppLastClosingTimestamp(): Long? {
        return Engine.instance().analyticsManager.getAppLastClosingTimestamp()
    }
    override fun getAppUsageDuration(): Long? {
        return Engine.instance().analyticsManager.getAppUsageDuration()
    }
    override fun logAppReviewDone() {
        Engine.instance().analyticsManager.logAppReviewDone()
    }
    /**
     * The nullable `Boolean` passes through unchanged, so callers can receive true, false or null.
     */
    override fun isAppReviewDone(): Boolean? {
        return Engine.instance().analyticsManager.isAppReviewDone()
    }
    override fun logAppReviewSkipped() {
        Engine.instance().analyticsManager.logAppReviewSkipped()
    }
    /**
     * Returns the manager's skip count unchanged, and this class neither adds to it nor resets it.
     */
    override fun getNbAppReviewSkips(): Long? {
        return Engine.instance().analyticsManager.getNbAppReviewSkips()
    }
    override fun logAppReviewCommentSent() {
        Engine.instance().analyticsManager.logAppReviewCommentSent()
    }
    override fun isAppReviewCommentSent(): Boolean? {
        return Engine.instance().analyticsManager.isAppReviewCommentSent()
    }
    override fun logAppReviewDontAskAgain() {
        Engine.instance().analyticsManager.logAppReviewDontAskAgain()
    }
    override fun isAppReviewDontAskAgain(): Boolean? {
        return Engine.instance().analyticsManager.isAppReviewDontAskAgain()
    }
    /**
     * The common-module error type is converted to the engine's own `OndagoError` model before
     * logging. When that conversion yields null, the event is dropped and nothing reaches the
     * manager.
     */
    override fun logInternalError(id: String, error: OndagoError?) {
        val error2: com.zaltavik.models.error.OndagoError? = BridgeUtils.convertToKotlinError(error)
        if (error2 != null) Engine.instance().analyticsManager.logInternalError(id, error2)
    }
    /**
     * Unlike most loggers here, the first argument is an action name rather than an id, and the
     * optional float value is forwarded as given.
     */
    override fun logAbsoluteMapBundle(actionName: String, eventName: String?, value: Float?) {
        Engine.instance().analyticsManager.logAbsoluteMapBundle(actionName, eventName, value)
    }
    override fun logEquipment(id: String, type: String?) {
        Engine.instance().analyticsManager.logEquipment(id, type)
    }

    override fun logMessage(id: String, title: String?, state: String?) {
        Engine.instance().analyticsManager.logMessage(id, title, state)
    }

    /**
     * Only a button id is sent, with no bundle or map context.
     */
    override fun logProfile(buttonID: String) {
        Engine.instance().analyticsManager.logProfile(buttonID)
    }

    /**
     * The optional state is forwarded as given, so a null state still produces a call to the
     * manager.
     */
    override fun logSettings(id: String, state: String?) {
        Engine.instance().analyticsManager.logSettings(id, state)
    }
}
