/*
 * Records app analytics events and keeps a small set of persistent counters and timestamps. Most
 * public log methods build a parameter map from fixed key constants and pass it to one of the
 * abstract sinks that a concrete subclass implements: logEvent, logAbsoluteEvent or
 * logEventToCrashlytics. Many of them first ask NetworkManager for a connection quality check and
 * emit the event from inside its callback, adding latency and quality only on success. A second
 * group reads and writes string properties in a file loaded and saved through FileManager, keyed
 * by constant prefixes, sometimes joined with map bundle and map ids. The app-lifecycle methods
 * compare the stored opening and closing timestamps to decide whether a session is running.
 */
package com.zaltavik.shared.analytics

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.gps.Location
import com.zaltavik.models.notification.NotificationTopic
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.network.NetworkManager.NetworkConnectionQuality
import com.zaltavik.shared.network.NetworkManager.NetworkQualityCallback
import com.zaltavik.shared.settings.getProperty
import com.zaltavik.shared.system.FileManager
import korlibs.io.util.Props
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes

/**
 * Subclasses supply the logging backends. The only mutable in-memory state held here is
 * lastLocationTimestamp; every other value is persisted through fileManager, so it survives
 * between runs. networkManager is used for two things: to start quality checks, and to read
 * connectionType at the moment a callback fires.
 */
abstract class AnalyticsManager(
    private val fileManager: FileManager,
    private val networkManager: NetworkManager
) {

    // abstract funs implemented by concrete subclasses, which do the actual logging
    abstract protected fun logAbsoluteEvent(eventName: String?, actionName: String, categoryName: String, value: Float?)
    /**
     * Sink for nearly every tracker in this class. The map values are mixed: Strings, a Long
     * latency, Double distances and speeds, an Int waypoint count, Location objects and nulls all
     * appear. An implementation must therefore accept nullable values of any type.
     */
    abstract protected fun logEvent(eventName: String?, params: Map<String, Any?>)
    /**
     * Neither this method nor disable is called anywhere in this class. None of the log methods
     * here check an enabled flag, so any on/off gating has to happen inside the subclass's sink
     * functions.
     */
    abstract fun enable()
    abstract fun disable()
    /**
     * Only logInternalError calls this. It always comes right after logEvent with an identical
     * parameter map, so each internal error reaches both backends.
     */
    abstract protected fun logEventToCrashlytics(eventName: String?, params: Map<String, Any?>)

    /**
     * The constants fall into four groups: property names for the last-updates file (the block
     * ending with the LAST_UPDATE_ prefixes), EVENT_VALUE_ strings, EVENT_NAME_ event names and
     * EVENT_PARAM_ parameter keys. Changing a string changes what is stored or reported. Renaming
     * a file key also makes previously saved values unreachable, so reads of that key fall back to
     * 0 or false.
     */
    companion object {
        // Used as a prefix joined with "_" to the map bundle id and the map id. For example, ids
        // "b1" and "m2" give the key "refreshwarningdelaymapobjectstatus_b1_m2". The stored number
        // is whatever value logMapObjectStatusRefreshWarningDelay was given.
        const val REFRESH_WARNING_DELAY_MAP_OBJECT_STATUS: String = "refreshwarningdelaymapobjectstatus"

        // Uses the same prefix scheme. The stored value is the epoch-millisecond time at which
        // logMapObjectStatusRefreshWarningLastDisplayed ran for that bundle and map.
        const val LAST_DISPLAYED_MAP_OBJECT_STATUS_REFRESH_WARNING: String = "lastDisplayedMapObjectStatusRefreshWarning"

        // Counter that logAppOpened increments only when no session is considered open.
        // getNbTimesAppOpened reads it back as 0 when it is absent.
        const val NB_TIMES_APP_OPENED: String = "nbTimesAppOpened"
        const val APP_OPENING_TIMESTAMP: String = "appOpeningTimestamp" // a change in appOpeningTimestamp << compared to >> a change in appClosingTimestamp indicates that we are currently opened !
        const val APP_CLOSING_TIMESTAMP: String = "appClosingTimestamp" // a change in appClosingTimestamp << compared to >> a change in appOpeningTimestamp indicates that we are currently closed !
        const val APP_USAGE_DURATION: String = "appUsageDuration" // total of usages  in milliseconds, not including the current session duration if we are in a moment when we HAVE NOT closed the app

        // The three review flags are only ever written as the text "true" and are read with
        // toBoolean, so a missing key reads as false. The skip count is a Long that starts from 0
        // when absent.
        const val APP_REVIEW_DONE: String = "appReviewDone" // whether the review was completed or not
        const val APP_REVIEW_NB_SKIPPED: String = "appReviewSkipped" // how many times the "don't review now" button was clicked
        const val APP_REVIEW_COMMENT_SENT: String = "appReviewCommentSent" // whether a comment was sent or not by the user
        const val APP_REVIEW_DONT_ASK_AGAIN: String = "appReviewDontAskAgain" // whether the user doesn't want to be see asked to review anymore


        // Prefixes for per-map epoch-millisecond stamps, for example "mapObjectStatus_b1_m2" and
        // "evoualaTrails_b1_m2". No method in this class removes them, so a stamp stays until it
        // is overwritten.
        const val LAST_UPDATE_MAP_OBJECT_STATUS: String = "mapObjectStatus"
        const val LAST_UPDATE_EVOUALA_TRAILS: String = "evoualaTrails"

        // Generic strings for id or state parameters. The class itself references only
        // EVENT_VALUE_VISIBLE and EVENT_VALUE_HIDDEN directly; all the other EVENT_VALUE_ strings
        // are defined here for use by other code.
        const val EVENT_VALUE_START: String = "start"
        const val EVENT_VALUE_STOP: String = "stop"
        const val EVENT_VALUE_UPDATED: String = "updated"
        const val EVENT_VALUE_DOWNLOADED: String = "downloaded"
        const val EVENT_VALUE_STATE_OPT_ACCEPTED: String = "optAccepted"
        const val EVENT_VALUE_STATE_OPT_REFUSED: String = "optRefused"
        const val EVENT_VALUE_STATE_OPT_MORE_INFO: String = "optMoreInfo"
        const val EVENT_VALUE_STATE_SAVED: String = "saved"
        const val EVENT_VALUE_STATE_DELETED: String = "deleted"
        const val EVENT_VALUE_STATE_FAILED: String = "failed"
        const val EVENT_VALUE_SHOW_HIDE_MAP_LAYER: String = "showHideMapLayer"

        const val EVENT_VALUE_FIREBASE: String = "firebaseKT"
        const val EVENT_VALUE_NETWORK_MANAGER: String = "networkManager"

        // ##################
        // MAP
        // ##################
        const val EVENT_VALUE_WORLD_MAP_DISPLAYED: String = "worldMapDisplayed"
        // Map-screen action strings. Nothing in this class reads them, so their meaning is set by
        // the code that passes them into the trackers.
        const val EVENT_VALUE_MAP_RECORD_ACTIVITY_BUTTON_TOUCHED: String = "mapRecordActivityButtonTouched"
        const val EVENT_VALUE_MAP_CENTER_ON_USER_LOCATION_BUTTON_TOUCHED: String = "mapCenterOnUserLocationButtonTouched"
        const val EVENT_VALUE_MAP_TOGGLE_DRIVE_MODE_TOUCHED: String = "mapToggleDriveModeButtonTouched"
        const val EVENT_VALUE_MAP_HAMBURGER_BUTTON_TOUCHED: String = "mapHamburgerButtonTouched"
        const val EVENT_VALUE_MAP_ROUTING_BUTTON_TOUCHED: String = "mapRoutingButtonTouched"
        const val EVENT_VALUE_MAP_LAYERS_BUTTON_TOUCHED: String = "mapLayersButtonTouched"
        const val EVENT_VALUE_MAP_CHECK_IN_ON_SOCIAL_MEDIA_BUTTON_TOUCHED: String = "mapCheckInOnSocialMediaButtonTouched"
        const val EVENT_VALUE_MAP_ZOOM_IN_BUTTON_TOUCHED: String = "mapZoomInButtonTouched"
        const val EVENT_VALUE_MAP_ZOOM_OUT_BUTTON_TOUCHED: String = "mapZoomOutButtonTouched"
        const val EVENT_VALUE_MAP_SEARCH_BUTTON_TOUCHED: String = "mapSearchButtonTouched"
        const val EVENT_VALUE_MAP_SEARCH_OBJECT_SELECTED: String = "mapSearchObjectSelected"
        const val EVENT_VALUE_MAP_OBJECT_SELECTED: String = "mapObjectSelected"
        const val EVENT_VALUE_MAP_OBJECT_DETAIL_OPENED: String = "mapObjectDetailOpened"
        const val EVENT_VALUE_MAP_SEARCH_OBJECT_VISIBILITY_TOGGLED: String = "mapSearchObjectVisibilityToggled"

        // Map Hamburger Menu Options
        const val EVENT_VALUE_ABOUT_TOUCHED: String = "aboutTouched"

        const val EVENT_VALUE_BUY_YOUR_TICKETS_BUTTON_TOUCHED: String = "buyYourTicketsButtonTouched"
        const val EVENT_VALUE_CONTRIBUTE_BUTTON_CLICKED: String = "contributeButtonClicked"
        const val EVENT_VALUE_DONT_CONTRIBUTE_BUTTON_CLICKED: String = "dontContributeButtonClicked"
        const val EVENT_VALUE_CONTRIBUTE_LEARN_MORE_BUTTON_CLICKED: String = "learnMoreButtonClicked"

        const val EVENT_VALUE_MY_PROFILE_TOUCHED: String = "myProfileTouched"
        const val EVENT_VALUE_SETTINGS_TOUCHED: String = "settingsTouched"
        const val EVENT_VALUE_SHARE_THIS_APP_TOUCHED: String = "shareThisAppTouched"
        const val EVENT_VALUE_HELP_TOUCHED: String = "helpTouched"

        // Most of the strings in this run begin with "routing", but they are plain values like the
        // others; they do not change which event name a tracker uses.
        const val EVENT_VALUE_LOG_FROM_RECORD_ACTIVITY_BUTTON_TOUCHED: String = "loginFromRecordActivityButtonTouched"
        const val EVENT_VALUE_SHARE_LOCATION_TOUCHED: String = "shareLocationTouched"
        const val EVENT_VALUE_SAVE_ROUTE_BUTTON_TOUCHED: String = "routingSaveRouteButtonTouched"
        const val EVENT_VALUE_COLLAPSE_UI_BUTTON_TOUCHED: String = "routingCollapseUIButtonTouched"
        const val EVENT_VALUE_EXPAND_UI_BUTTON_TOUCHED: String = "routingExpandUIButtonTouched"
        const val EVENT_VALUE_ADD_WAYPOINT_BUTTON_TOUCHED: String = "routingAddWaypointButtonTouched"
        const val EVENT_VALUE_REVERSE_WAYPOINTS_BUTTON_TOUCHED: String = "routingReverseWaypointsButtonTouched"
        const val EVENT_VALUE_CREATE_NEW_ROUTE_BUTTON_TOUCHED: String = "routingCreateNewRouteButtonTouched"
        const val EVENT_VALUE_CLOSE_ROUTE_BUTTON_TOUCHED: String = "routingCloseRouteButtonTouched"
        const val EVENT_VALUE_SHARE_LOCATION_FROM_PROFILE_TOUCHED: String = "shareLocationFromProfileTouched"
        const val EVENT_VALUE_NOTIFICATION_TOPIC_FOR_ROUTE_COULD_NOT_BE_DELETED: String = "notificationTopicForRouteCouldNotBeDeleted"
        const val EVENT_VALUE_SUBSCRIPTION_MANAGER_FAILED_EXECUTION: String = "subscriptionManagerFailedExecution"
        const val EVENT_VALUE_ROUTE_SELECTED_FROM_LIST: String = "routeSelectedFromList"
        const val EVENT_VALUE_SHOW_ROUTE_DETAILS_TOUCHED: String = "routingShowRouteDetailsButtonTouched"
        const val EVENT_VALUE_SUBSCRIBE_TO_NEWSLETTER_FROM_PROFILE_BUTTON: String = "subscribeToNewsletterFromProfileButton"

        // These "map"-prefixed about-page strings are separate from the menu-option strings below.
        // The two pairs have different values, so reports keep them apart.
        const val EVENT_VALUE_ABOUT_TERMS_OF_USE_TOUCHED: String = "mapAboutTermsOfUseTouched"
        const val EVENT_VALUE_ABOUT_PRIVACY_POLICY_TOUCHED: String = "mapAboutPrivacyPolicyTouched"

        // Menu Options
        const val EVENT_VALUE_PRIVACY_POLICY_TOUCHED: String = "privacyPolicyTouched"
        const val EVENT_VALUE_TERMS_OF_USE_TOUCHED: String = "termsOfUseTouched"

        // RECORD MY RIDE
        const val EVENT_VALUE_RECORD_MY_RIDE_PLAY_BUTTON: String = "recordMyRidePlayButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_PAUSE_BUTTON: String = "recordMyRidePausedButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_COLLAPSED_PLAY_PAUSE_BUTTON: String = "recordMyRideCollapsedPlayPauseButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_SETTINGS_BUTTON: String = "recordMyRideSettingsButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_EDIT_BUTTON: String = "recordMyRideEditButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_SHARE_LINK: String = "recordMyRideShareLink"
        const val EVENT_VALUE_RECORD_MY_RIDE_SHARE_GPX: String = "recordMyRideShareGPX"
        const val EVENT_VALUE_RECORD_MY_RIDE_COLLAPSE_BUTTON: String = "recordMyRideCollapseButton"
        const val EVENT_VALUE_RECORD_MY_RIDE_CLOSED: String = "recordMyRideClosed"
        const val EVENT_VALUE_RECORD_MY_RIDE_SAVED: String = "recordMyRideSaved"


        // BANNERS
        const val EVENT_VALUE_BANNER_APPEARED: String = "bannerAppeared"
        const val EVENT_VALUE_BANNER_TOUCHED: String = "bannerTouched"

        // Opening Tutorial
        const val EVENT_VALUE_OPENING_TUTORIAL_WELCOME_PAGE_DISPLAYED: String = "welcomePageDisplayed"
        const val EVENT_VALUE_OPENING_TUTORIAL_MAP_PAGE_DISPLAYED: String = "mapPageDisplayed"
        const val EVENT_VALUE_OPENING_TUTORIAL_QUESTIONS_COMMENTS_PAGE_DISPLAYED: String = "questionsCommentsPageDisplayed"
        const val EVENT_VALUE_OPENING_TUTORIAL_OFFLINE_PAGE_DISPLAYED: String = "offlinePageDisplayed"
        const val EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_PAGE_DISPLAYED: String = "followUsPageDisplayed"
        const val EVENT_VALUE_OPENING_TUTORIAL_ONDAGO_PLUS_PAGE_DISPLAYED: String = "ondagoPlusPageDisplayed"

        const val EVENT_VALUE_OPENING_TUTORIAL_WELCOME_PAGE_CONNECT: String = "welcomePageConnectTouched"
        const val EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_NEWSLETTER: String = "followUsNewsletterTouched"
        const val EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_FACEBOOK: String = "followUsFacebookTouched"
        const val EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_TWITTER: String = "followUsTwitterTouched"
        const val EVENT_VALUE_OPENING_TUTORIAL_ONDAGO_PLUS_LEARN_MORE: String = "ondagoPlusLearnMoreTouched"
        const val EVENT_VALUE_NAVIGATE_TO_CONTRIBUTE_TO_ONDAGO: String = "navigateToContributeToOndago"

        // Tutorial
        const val EVENT_VALUE_TUTORIAL_CLOSE_USING_SKIP_BUTTON: String = "closeUsingSkipButton"
        const val EVENT_VALUE_TUTORIAL_CLOSE_USING_CLOSE_BUTTON: String = "closeUsingCloseButton"
        const val EVENT_VALUE_HEADER: String = "header"

        // IAP
        const val EVENT_VALUE_IAP_RESTORE_PURCHASES: String = "restorePurchases"
        const val EVENT_VALUE_IAP_LOAD_IAP_PRODUCT: String = "loadIAPProduct"
        const val EVENT_VALUE_IAP_BUY_PRODUCT: String = "buyProduct"

        // User account
        const val EVENT_VALUE_SIGN_IN: String = "signIn"
        const val EVENT_VALUE_SIGN_OUT: String = "signOut"
        const val EVENT_VALUE_USERNAME_PASSWORD: String = "UsernamePassword"

        // Login provider
        const val EVENT_VALUE_GOOGLE: String = "Google"
        const val EVENT_VALUE_FACEBOOK: String = "Facebook"
        const val EVENT_VALUE_TWITTER: String = "Twitter"
        const val EVENT_VALUE_APPLE: String = "Apple"

        // Geofence trigger entering/exiting the geofence
        const val EVENT_VALUE_GEOFENCE_ENTER_REGION: String = "enterRegion"
        const val EVENT_VALUE_GEOFENCE_EXIT_REGION: String = "exitRegion"

        // Visibility
        const val EVENT_VALUE_VISIBLE = "visible"
        const val EVENT_VALUE_HIDDEN = "hidden"

        // Category
        const val EVENT_VALUE_TEXT_WIDGET_ITEM = "textWidgetItem"
        const val EVENT_VALUE_NORMAL_CARD_WIDGET_ITEM = "normalCardWidgetItem"
        const val EVENT_VALUE_SQUARE_CARD_WIDGET_ITEM = "squareCardWidgetItem"
        const val EVENT_VALUE_WILD_CARD_WIDGET_ITEM = "wildCardWidgetItem"
        const val EVENT_VALUE_COMPACT_WIDGET_ITEM = "compactWidgetItem"
        const val EVENT_VALUE_CATEGORY_CARD_WIDGET_ITEM = "categoryCardWidgetItem"
        const val EVENT_VALUE_FULL_HORIZONTAL_CARD_WIDGET_ITEM = "fullHorizontalCardWidgetItem"
        const val EVENT_VALUE_SMALL_FULL_HORIZONTAL_CARD_WIDGET_ITEM = "smallFullHorizontalCardWidgetItem"

        // User app review
        const val EVENT_VALUE_USER_APP_REVIEW_LIKE_THE_APP = "likeTheApp"
        const val EVENT_VALUE_USER_APP_REVIEW_DO_NOT_LIKE_THE_APP = "doNotLikeTheApp"
        const val EVENT_VALUE_USER_APP_REVIEW_REVIEW_THE_APP = "reviewTheApp"
        const val EVENT_VALUE_USER_APP_REVIEW_DO_NOT_REVIEW_THE_APP = "doNotReviewTheApp"
        const val EVENT_VALUE_USER_APP_REVIEW_SEND_COMMENT = "sendComment"
        const val EVENT_VALUE_USER_APP_REVIEW_DO_NOT_SEND_COMMENT = "doNotSendComment"
        const val EVENT_VALUE_USER_APP_REVIEW_DONT_ASK_AGAIN_TO_REVIEW = "dontAskAgainToReview"
        const val EVENT_VALUE_USER_APP_REVIEW_DONT_ASK_AGAIN_TO_COMMENT = "dontAskAgainToComment"


        // Event names
        const val EVENT_NAME_EQUIPMENT = "equipment"
        const val EVENT_NAME_OPENING_TUTORIAL = "openingTutorial"
        const val EVENT_NAME_SETTINGS = "settings"
        const val EVENT_NAME_MAP_BUNDLE = "mapBundle"
        const val EVENT_NAME_MESSAGE = "message"
        const val EVENT_NAME_MAP_BANNER = "mapBanner"
        const val EVENT_NAME_HAMBURGER_MENU_OPTIONS = "hamburgerMenuOptions"
        const val EVENT_NAME_PROFILE = "profile"
        const val EVENT_NAME_TELEMTRY = "telemetry"
        const val EVENT_NAME_MAP_OBJECT = "mapObject"
        const val EVENT_NAME_MAP_SEARCH_KEYWORD = "mapSearchKeyword"
        const val EVENT_NAME_MAP_SEARCH_OBJECT = "mapSearchObject"
        const val EVENT_NAME_MAP_LAYER = "mapLayer"
        const val EVENT_NAME_ROUTING = "routing"
        const val EVENT_NAME_SHARE_LOCATION = "shareLocation"
        const val EVENT_NAME_BANNER = "banner"
        const val EVENT_NAME_OPEN_MAP = "openMap"
        const val EVENT_NAME_GEOFENCE = "geofence"
        const val EVENT_NAME_USER_ACCOUNT = "userAccount"
        const val EVENT_NAME_SCREEN_ENGINE_ELEMENT_APPEAR = "screenEngineElementImpression"
        const val EVENT_NAME_SCREEN_ENGINE_PAGE = "screenEnginePage"
        const val EVENT_NAME_RECORD_MY_RIDE = "recordMyRide"
        const val EVENT_NAME_BUTTON_TOUCHED = "buttonTouched"
        const val EVENT_NAME_LOCATION_HEATMAP_BUNDLE = "locationHeatmapBundle"

        const val EVENT_NAME_SCREEN_ENGINE_SEARCH_KEYWORD = "screenEngineSearchKeyword"
        const val EVENT_NAME_SCREEN_ENGINE_ELEMENT_TOUCHED = "screenEngineElementTouched"
        const val EVENT_NAME_SCREEN_ENGINE_TAB_TOUCHED = "screenEngineTabTouched"
        const val EVENT_NAME_AUTHENTICATION = "authentication"
        // Used only by logInternalError, and for both sinks.
        const val EVENT_NAME_INTERNAL_ERROR = "internalError"
        const val EVENT_NAME_IN_APP_PURCHASE = "inAppPurchase"
        const val EVENT_NAME_USER_APP_REVIEW = "userAppReview"

        // Event params
        const val EVENT_PARAM_APPLICATION_ID = "applicationId"
        const val EVENT_PARAM_QUALIFIER = "qualifier"
        const val EVENT_PARAM_TOPIC_ID = "topicId"
        const val EVENT_PARAM_MENU_OPTIONS = "menuOptions"
        const val EVENT_PARAM_USER_NAME = "username"
        const val EVENT_PARAM_VISIBILITY = "visibility"
        // The network type comes from connectionType's name, or null when connectionType is null.
        // Latency and the quality name are present only on the success path.
        const val EVENT_PARAM_NETWORK_TYPE = "networkType"
        const val EVENT_PARAM_NETWORK = "network"
        const val EVENT_PARAM_NETWORK_LATENCY = "networkLatency"
        const val EVENT_PARAM_PUBLISHER_ID = "publisherId"
        const val EVENT_PARAM_LOCATION = "location"
        const val EVENT_PARAM_GEOFENCE_LOCATION = "geofenceLocation"
        const val EVENT_PARAM_MAP_OBJECT_ID = "mapObjectId"
        const val EVENT_PARAM_ERROR_EVENT = "event"
        const val EVENT_PARAM_ERROR_DETAIL = "detail"
        const val EVENT_PARAM_ERROR_DATA = "data"
        const val EVENT_PARAM_ERROR_CODE = "errorCode"
        const val EVENT_PARAM_MAP_BUNDLE_ID = "mapBundleId"
        const val EVENT_PARAM_ID = "id"
        const val EVENT_PARAM_BANNER_ID = "bannerId"
        const val EVENT_PARAM_MAP_ID = "mapId"
        const val EVENT_PARAM_NAME = "name"
        const val EVENT_PARAM_NUMBER_WAYPOINTS = "numberOfWaypoints"
        const val EVENT_PARAM_TOTAL_DISTANCE = "totalDistance"
        const val EVENT_PARAM_ROUTE_ID = "routeId"
        const val EVENT_PARAM_TIME = "time"
        const val EVENT_PARAM_AVERAGE_SPEED = "averageSpeed"
        const val EVENT_PARAM_EQUIPMENT = "equipment"
        const val EVENT_PARAM_STATE = "state"
        const val EVENT_PARAM_RECORD_ID = "recordId"
        const val EVENT_PARAM_GEOFENCE_ID = "geofenceId"
        const val EVENT_PARAM_TYPE = "type"
        const val EVENT_PARAM_TITLE = "title"
        const val EVENT_PARAM_KEYWORD = "keyword"
        const val EVENT_PARAM_SERVER_NAME = "serverName"
        const val EVENT_PARAM_LOGIN_PROVIDER = "loginProvider"
        const val EVENT_PARAM_STYLE = "style"
        const val EVENT_PARAM_LATITUDE = "latitude"
        const val EVENT_PARAM_LONGITUDE = "longitude"
        const val EVENT_PARAM_MAP_LAYER_ID = "mapLayerId"
        const val EVENT_PARAM_API_SERVER_URL = "apiServerUrl"
        const val EVENT_PARAM_PRODUCT_ID = "productId"
    }

    // General absolute change during the application lifecycle
    fun logAbsoluteMapBundle(actionName: String, eventName: String?, value: Float?) {
        // Forwards to logAbsoluteEvent with mapBundle as the category. The public argument order
        // (action, event, value) differs from the abstract one (event, action, category, value),
        // so edits must keep the swap intact.
        logAbsoluteEvent(eventName, actionName, EVENT_NAME_MAP_BUNDLE, value)
    }

    // General event tracking
    fun logMapBundle(id: String, mapBundleId: String?, qualifier: String?) {
        // The event is not logged synchronously. It is built inside the NetworkQualityCallback, so
        // it is emitted only when NetworkManager calls back. connectionType is read at that
        // moment, not at the time of this call. TYPICAL_REQUEST_TIMEOUT_DELAY is passed straight
        // through to the check.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            // Success path: the map holds the three caller fields plus network type, the measured
            // latency and the quality enum's name, six entries in all.
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(
                    EVENT_NAME_MAP_BUNDLE, mapOf(
                        EVENT_PARAM_ID to id,
                        EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                        EVENT_PARAM_QUALIFIER to qualifier,
                        EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                        EVENT_PARAM_NETWORK_LATENCY to latency,
                        EVENT_PARAM_NETWORK to quality.name))
            }

            // Failure path: the same event name is logged without latency or quality, and the
            // OndagoError itself is not recorded.
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_MAP_BUNDLE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_QUALIFIER to qualifier,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))

            }
        })
    }

    // Equipment event tracking
    fun logEquipment(id: String, type: String?) {
        // Logged directly, with no network check, so the event is emitted before the method
        // returns. A null type is kept in the map as a null value.
        logEvent(EVENT_NAME_EQUIPMENT, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_TYPE to type))
    }

    // Settings event tracking
    fun logSettings(id: String, state: String?) {
        // Same direct pattern as logEquipment: no network fields, and a null state stays a null
        // value.
        logEvent(EVENT_NAME_SETTINGS, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_STATE to state))
    }

    // Message event tracking
    fun logMessage(id: String, title: String?, state: String?) {
        logEvent(EVENT_NAME_MESSAGE, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_TITLE to title,
            EVENT_PARAM_STATE to state))
    }

    // Banner event tracking for a map
    fun logMapBanner(id: String, mapBundleId: String?, mapId: String?, bannerId: String?) {
        // Direct log, with no network check. All three nullable ids are kept even when null, so
        // the map always has four entries.
        logEvent(EVENT_NAME_MAP_BANNER, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
            EVENT_PARAM_MAP_ID to mapId,
            EVENT_PARAM_BANNER_ID to bannerId))
    }

    // Banner event tracking
    fun logBanner(id: String, bannerId: String?) {
        logEvent(EVENT_NAME_BANNER, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_BANNER_ID to bannerId))
    }

    // Accounting events location
    private var lastLocationTimestamp: Long = 0

    // logs at most one location every 5 minutes
    fun logLocationInBundle(mapBundleId: String?, mapId: String?, location: Location?) {
        // Worked example: with the last location logged at 1,000,000 ms, a call at 1,200,000 has a
        // gap of 200,000, which is not above 300,000 (five minutes), so it is dropped. A call at
        // 1,300,001 passes. A null location never logs and leaves the stamp unchanged. The stamp
        // lives only in memory, so after a restart it is 0 again and the first location is logged
        // at once.
        if (location != null &&
            (
                    lastLocationTimestamp == 0L ||
                            Clock.System.now().toEpochMilliseconds() - lastLocationTimestamp > 5.minutes.inWholeMilliseconds
                    )
        ) {
            // The stamp is set before the network check starts. Calls that arrive while a check is
            // still pending are therefore already throttled, even though this event is emitted
            // later.
            lastLocationTimestamp = Clock.System.now().toEpochMilliseconds()

            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
                override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                    // The Location is put into the map as an object, not split into the latitude
                    // and longitude keys, so the subclass decides how it is serialized.
                    logEvent(EVENT_NAME_LOCATION_HEATMAP_BUNDLE, mapOf(
                        EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                        EVENT_PARAM_MAP_ID to mapId,
                        EVENT_PARAM_LOCATION to location,
                        EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                        EVENT_PARAM_NETWORK_LATENCY to latency,
                        EVENT_PARAM_NETWORK to quality.name))
                }

                // This failure path also drops the network type, unlike most other trackers, which
                // keep it when the check fails.
                override fun handleFailure(error: OndagoError) {
                    logEvent(EVENT_NAME_LOCATION_HEATMAP_BUNDLE, mapOf(
                        EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                        EVENT_PARAM_MAP_ID to mapId,
                        EVENT_PARAM_LOCATION to location))
                }
            })
        }
    }

    // SCREEN ENGINE
    // SEARCH BAR
    fun logScreenEngineSearchKeyword(keyword: String?) {
        // Same callback pattern as logMapBundle. The keyword may be null and is then kept as a
        // null value.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_SEARCH_KEYWORD, mapOf(
                    EVENT_PARAM_KEYWORD to keyword,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_SEARCH_KEYWORD, mapOf(
                    EVENT_PARAM_KEYWORD to keyword,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // RECORD MY RIDE
    fun logRecordMyRide(
        id: String,
        mapBundleId: String?,
        mapId: String?,
        recordId: String?,
        state: String?,
        totalDistance: Double?,
        speedAverage: Double?,
        equipment: String?,
        totalTimeSpent: Long?
    ) {
        // Both paths carry the same ride fields: distance, average speed, time spent and
        // equipment. Success adds only latency and quality. Units are whatever the caller
        // supplies, since nothing here converts them.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_RECORD_MY_RIDE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_RECORD_ID to recordId,
                    EVENT_PARAM_STATE to state,
                    EVENT_PARAM_TOTAL_DISTANCE to totalDistance,
                    EVENT_PARAM_AVERAGE_SPEED to speedAverage,
                    EVENT_PARAM_TIME to totalTimeSpent,
                    EVENT_PARAM_EQUIPMENT to equipment,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to quality.name
                ))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_RECORD_MY_RIDE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_RECORD_ID to recordId,
                    EVENT_PARAM_STATE to state,
                    EVENT_PARAM_TOTAL_DISTANCE to totalDistance,
                    EVENT_PARAM_AVERAGE_SPEED to speedAverage,
                    EVENT_PARAM_TIME to totalTimeSpent,
                    EVENT_PARAM_EQUIPMENT to equipment,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name
                ))
            }
        })
    }

    // Share location
    fun logShareLocation(id: String) {
        // Only the id is reported, plus network details. On failure this leaves two entries: id
        // and network type.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_SHARE_LOCATION, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_SHARE_LOCATION, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // User Account
    fun logAuthentication(id: String, loginProvider: String?, evoualaServerName: String?, evoualaUsername: String?) {
        // On failure only the id, login provider and network type are kept. The server name and
        // username appear only on the success path.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_AUTHENTICATION, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_LOGIN_PROVIDER to loginProvider,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_USER_NAME to evoualaUsername,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_AUTHENTICATION, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_LOGIN_PROVIDER to loginProvider,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // INAPP PURCHASE
    fun logInAppPurchase(id: String, productId: String?) {
        // The product id may be null and is kept either way. The purchase outcome is carried only
        // by the caller's id string.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_IN_APP_PURCHASE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_PRODUCT_ID to productId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to quality.name))
            }

            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_IN_APP_PURCHASE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_PRODUCT_ID to productId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Screen engine selection of one of the tabs
    fun logScreenTabIsClicked(tabTitle: String) {
        // The tab title goes under the title key, not the id key, so reports group tab touches by
        // their visible title.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_TAB_TOUCHED, mapOf(
                    EVENT_PARAM_TITLE to tabTitle,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK  to  quality.name))
            }

            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_TAB_TOUCHED, mapOf(
                    EVENT_PARAM_TITLE to tabTitle,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Screen engine page
    fun logScreenEnginePage(id: String) {
        // Same split as logShareLocation, with the page id under the generic id key.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_PAGE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_PAGE, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Screen engine on element touched (pressed)
    fun logScreenEngineElementTouched(id: String, type: String, title: String?, style: String?) {
        // Both paths keep id, type, title and style. Only the network fields differ between them.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_ELEMENT_TOUCHED, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_TYPE to type,
                    EVENT_PARAM_TITLE to title,
                    EVENT_PARAM_STYLE to style,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }

            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_SCREEN_ENGINE_ELEMENT_TOUCHED, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_TYPE to type,
                    EVENT_PARAM_TITLE to title,
                    EVENT_PARAM_STYLE to style,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }


    /**
     * Logged directly, with no network check. The geofence centre goes under geofenceLocation as a
     * Location object, separate from the location key used by the heatmap event.
     */
    fun logGeofence(id: String, geofenceId: String?, type: String?, mapBundleId: String?, mapId: String?, geofenceCenterPoint: Location?, title: String?) {
        logEvent(EVENT_NAME_GEOFENCE, mapOf(
            EVENT_PARAM_ID to id,
            EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
            EVENT_PARAM_MAP_ID to mapId,
            EVENT_PARAM_GEOFENCE_ID to geofenceId,
            EVENT_PARAM_TYPE to type,
            EVENT_PARAM_TITLE to title,
            EVENT_PARAM_GEOFENCE_LOCATION to geofenceCenterPoint))
    }

    fun logOpeningTutorial(id: String) {
        // A single-entry map sent immediately; the caller's id is the only information in the
        // event.
        logEvent(EVENT_NAME_OPENING_TUTORIAL, mapOf(EVENT_PARAM_ID to id))
    }

    /**
     * The button id is sent under the generic id key, like the other single-id trackers.
     */
    fun logProfile(buttonID: String) {
        logEvent(EVENT_NAME_PROFILE, mapOf(EVENT_PARAM_ID to buttonID))
    }

    fun logUserAppReview(id: String) {
        // Same success/failure split as the other network-checked trackers. The id entry shares
        // its line with mapOf in both paths.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_USER_APP_REVIEW, mapOf(EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_USER_APP_REVIEW, mapOf(EVENT_PARAM_ID to id,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Map objects events tracking
    fun logMapObject(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapObjectId: String?, type: String?) {
        // On success all seven caller fields are sent. On failure the application id and server
        // name are omitted, leaving id, bundle, map, type and object id.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_MAP_OBJECT, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_MAP_OBJECT_ID to mapObjectId,
                    EVENT_PARAM_TYPE to type,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_MAP_OBJECT, mapOf(EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_TYPE to type,
                    EVENT_PARAM_MAP_OBJECT_ID to mapObjectId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Map Search
    // Search for Keyword
    fun logMapSearchForKeyword(mapBundleId: String?, mapId: String?, keyword: String?) {
        // Unlike several others, both paths here keep all three caller fields; only latency and
        // quality differ.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_MAP_SEARCH_KEYWORD, mapOf(
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_KEYWORD to keyword,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_MAP_SEARCH_KEYWORD, mapOf(
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_KEYWORD to keyword,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Search for object by name
    fun logMapSearchObject(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapObjectId: String?, show: Boolean?) {
        // The nullable show flag becomes a nullable string: true gives "visible", false gives
        // "hidden", null gives null. The failure path omits the application id and server name.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_MAP_SEARCH_OBJECT, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_MAP_OBJECT_ID to mapObjectId,
                    EVENT_PARAM_VISIBILITY to if (show == true) EVENT_VALUE_VISIBLE else if (show ==false) EVENT_VALUE_HIDDEN else null,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_MAP_SEARCH_OBJECT, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_MAP_OBJECT_ID to mapObjectId,
                    EVENT_PARAM_VISIBILITY to if (show == true) EVENT_VALUE_VISIBLE else if (show ==false) EVENT_VALUE_HIDDEN else null,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Map layer events tracking (when the layer is selected/unselected)
    fun logMapLayer(id: String, mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, mapLayerId: String?, show: Boolean?) {
        // Unlike logMapSearchObject, both paths here keep the application id and server name. It
        // uses the same three-way visibility mapping.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_MAP_LAYER, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_MAP_LAYER_ID to mapLayerId,
                    EVENT_PARAM_VISIBILITY to if (show == true) EVENT_VALUE_VISIBLE else if (show ==false) EVENT_VALUE_HIDDEN else null,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_MAP_LAYER, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_MAP_LAYER_ID to mapLayerId,
                    EVENT_PARAM_VISIBILITY to if (show == true) EVENT_VALUE_VISIBLE else if (show ==false) EVENT_VALUE_HIDDEN else null,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }


    // Map routing events tracking (when using the routing tool)
    fun logRouting(id: String, routeID: String?, mapBundleId: String?, mapId: String?, state: String?, totalDistance: Double?, numberWaypoint: Int) {
        // numberWaypoint is a non-null Int, so the waypoint count is always present, including 0.
        // The distance stays nullable.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_ROUTING, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ROUTE_ID to routeID,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_STATE to state,
                    EVENT_PARAM_TOTAL_DISTANCE to totalDistance,
                    EVENT_PARAM_NUMBER_WAYPOINTS to numberWaypoint,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_ROUTING, mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ROUTE_ID to routeID,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_STATE to state,
                    EVENT_PARAM_TOTAL_DISTANCE to totalDistance,
                    EVENT_PARAM_NUMBER_WAYPOINTS to numberWaypoint,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Button Touched event tracking
    fun logButtonTouched(mapBundleId: String?, mapId: String?, evoualaApplicationId: String?, evoualaServerName: String?, buttonID: String) {
        // The button id goes under the id key. On failure the server name and application id are
        // dropped.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_BUTTON_TOUCHED, mapOf(
                    EVENT_PARAM_ID to buttonID,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_BUTTON_TOUCHED, mapOf(
                    EVENT_PARAM_ID to buttonID,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Map HAMBURGER MENU OPTIONS TOUCHED event tracking
    fun logMapHamburgerMenuOptionsTouched(mapBundleId: String?, mapId: String?, menuOptions: String) {
        // The menu option string goes under its own menuOptions key rather than the id key, on
        // both paths.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_HAMBURGER_MENU_OPTIONS, mapOf(EVENT_PARAM_MENU_OPTIONS to menuOptions,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_HAMBURGER_MENU_OPTIONS, mapOf(EVENT_PARAM_MENU_OPTIONS to menuOptions,
                    EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    // Internal cache events
    fun logEvoualaTrailsUpdated(mapBundleId: String, mapId: String) {
        // Writes the current epoch-millisecond time under "evoualaTrails_<bundle>_<map>".
        // getEvoualaTrailsLastUpdate reads the same key and gets 0 if it was never written.
        logLongToLastUpdatesFile("${LAST_UPDATE_EVOUALA_TRAILS}_${mapBundleId}_${mapId}", Clock.System.now().toEpochMilliseconds())
    }

    fun logMapIsOpened(mapBundleId: String?, mapId: String?, publisherID: String?, mapName: String?, evoualaApplicationId: String?, evoualaServerName: String?){
        // Both paths keep all six caller fields; only latency and quality are added on success.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_OPEN_MAP, mapOf(EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_NAME to mapName,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_PUBLISHER_ID to publisherID,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_OPEN_MAP, mapOf(EVENT_PARAM_MAP_BUNDLE_ID to mapBundleId,
                    EVENT_PARAM_NAME to mapName,
                    EVENT_PARAM_MAP_ID to mapId,
                    EVENT_PARAM_APPLICATION_ID to evoualaApplicationId,
                    EVENT_PARAM_SERVER_NAME to evoualaServerName,
                    EVENT_PARAM_PUBLISHER_ID to publisherID,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })
    }

    fun logTelemetry(optState: String) {
        // optState is sent under the generic state key on both paths. The event name constant
        // keeps its spelling as declared.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
            override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                logEvent(EVENT_NAME_TELEMTRY, mapOf(
                    EVENT_PARAM_STATE to optState,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name,
                    EVENT_PARAM_NETWORK_LATENCY to latency,
                    EVENT_PARAM_NETWORK to  quality.name))
            }
            override fun handleFailure(error: OndagoError) {
                logEvent(EVENT_NAME_TELEMTRY, mapOf(EVENT_PARAM_STATE to optState,
                    EVENT_PARAM_NETWORK_TYPE to networkManager.connectionType?.name))
            }
        })

    }

    /**
     * The key must match the one built in logEvoualaTrailsUpdated exactly, bundle id first and
     * then map id, both joined with "_".
     */
    fun getEvoualaTrailsLastUpdate(mapBundleId: String, mapId: String): Long {
        return getLongFromLastUpdatesFile("${LAST_UPDATE_EVOUALA_TRAILS}_${mapBundleId}_${mapId}")
    }

    fun logMapObjectStatusRefreshed(mapBundleId: String, mapId: String) {
        // Stores the current time. The matching getter takes nullable ids, but this setter
        // requires both.
        logLongToLastUpdatesFile("${LAST_UPDATE_MAP_OBJECT_STATUS}_${mapBundleId}_${mapId}", Clock.System.now().toEpochMilliseconds())
    }

    fun getMapObjectStatusLastRefresh(mapBundleId: String?, mapId: String?): Long {
        // If either id is null, this returns 0 without touching the file, which is the same value
        // as a map that was never refreshed.
        return if (mapBundleId != null && mapId != null)
            getLongFromLastUpdatesFile(
                "${LAST_UPDATE_MAP_OBJECT_STATUS}_${mapBundleId}_${mapId}")
        else
            0
    }

    fun logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId: String, mapId: String) {
        // Stamps the current time for this bundle and map.
        // getMapObjectStatusRefreshWarningLastDisplayed reads it back.
        logLongToLastUpdatesFile("${LAST_DISPLAYED_MAP_OBJECT_STATUS_REFRESH_WARNING}_${mapBundleId}_${mapId}", Clock.System.now().toEpochMilliseconds())
    }

    fun getMapObjectStatusRefreshWarningDelay(mapBundleId: String?, mapId: String?): Long {
        // Returns the number stored by logMapObjectStatusRefreshWarningDelay. It returns 0 when
        // either id is null or nothing was stored.
        return if (mapBundleId != null && mapId != null)
            getLongFromLastUpdatesFile(
                "${REFRESH_WARNING_DELAY_MAP_OBJECT_STATUS}_${mapBundleId}_${mapId}")
        else
            0
    }

    fun logMapObjectStatusRefreshWarningDelay(mapBundleId: String, mapId: String, value: Long) {
        // Stores the caller's value as given, unlike the other per-map setters, which store the
        // current time.
        logLongToLastUpdatesFile("${REFRESH_WARNING_DELAY_MAP_OBJECT_STATUS}_${mapBundleId}_${mapId}", value)
    }

    fun getMapObjectStatusRefreshWarningLastDisplayed(mapBundleId: String?, mapId: String?): Long {
        // Same null rule as the other per-map getters: a missing id gives 0.
        return if (mapBundleId != null && mapId != null)
            getLongFromLastUpdatesFile(
                "${LAST_DISPLAYED_MAP_OBJECT_STATUS_REFRESH_WARNING}_${mapBundleId}_${mapId}")
        else
            0
    }

    // NB times app opened - only create a new record in case a closing timestamp happened AFTER the previous opening timestamp !
    fun logAppOpened() {

        // Both stamps read as 0 when missing, so the very first call sees 0 >= 0 and counts the
        // opening.
        val prevOpeningTimestamp = getLongFromLastUpdatesFile(APP_OPENING_TIMESTAMP)
        val prevClosingTimestamp = getLongFromLastUpdatesFile(APP_CLOSING_TIMESTAMP)

        // Worked example: opened at 10,000 and closed at 12,000, so 12,000 >= 10,000; the counter
        // rises and the opening stamp becomes now, say 14,000. A second call with no close in
        // between sees 12,000 < 14,000 and is skipped, so a session is counted only once. Equal
        // stamps count as closed.
        if (prevClosingTimestamp >= prevOpeningTimestamp) {

            // The counter is read and written through two separate file loads. Each
            // logLongToLastUpdatesFile call reloads the whole file, sets one key and saves it.
            this.logLongToLastUpdatesFile(NB_TIMES_APP_OPENED, (getLongFromLastUpdatesFile(NB_TIMES_APP_OPENED) + 1L))
            // The opening stamp is written after the counter, so the next call's comparison sees
            // the new opening time.
            this.logLongToLastUpdatesFile(APP_OPENING_TIMESTAMP, Clock.System.now().toEpochMilliseconds()) // see the comment in APP_OPENING_TIMESTAMP
        }
    }
    // Usage duration - only added when the previous opening timestamp is not older than the previous closing timestamp
    fun logAppClosed() {

        // This and the next read take the old values before the closing stamp is overwritten
        // below. The comparison must use the previous closing time.
        val prevOpeningTimestamp = getLongFromLastUpdatesFile(APP_OPENING_TIMESTAMP)
        val prevClosingTimestamp = getLongFromLastUpdatesFile(APP_CLOSING_TIMESTAMP)
        val currentClosingTimestamp = Clock.System.now().toEpochMilliseconds()

        // Written on every call, even when no session is open. A second close without an opening
        // in between moves the closing stamp forward but adds no duration.
        this.logLongToLastUpdatesFile(APP_CLOSING_TIMESTAMP, currentClosingTimestamp)
        // an opening timestamp newer than the previous closing timestamp means a session is in progress
        if (prevOpeningTimestamp >= prevClosingTimestamp) {

            // Worked example: opening at 10,000, previous closing at 8,000, now at 25,000. The
            // session counts as open, so 15,000 ms is added to APP_USAGE_DURATION. A first run,
            // with both stamps 0, also enters this branch.
            var startLapsDuration: Long = 0L

            // Re-reads the opening stamp. The closing write above does not change it, so it equals
            // prevOpeningTimestamp.
            val startTimestamp = getLongFromLastUpdatesFile(APP_OPENING_TIMESTAMP)
            val endTimestamp = currentClosingTimestamp

            // an opening timestamp of 0 means the app has never been opened before
            startLapsDuration = if (startTimestamp == 0L) {
                endTimestamp.minus(
                    Clock.System.now().toEpochMilliseconds()
                ) } else {
                // Elapsed session time in milliseconds, measured from the stored opening stamp to
                // this close.
                endTimestamp.minus(startTimestamp)
            }

            // A missing total reads as 0, so the first closed session starts the sum.
            val durationSum = getLongFromLastUpdatesFile(APP_USAGE_DURATION)
            val newDurationSum = durationSum + startLapsDuration

            this.logLongToLastUpdatesFile(APP_USAGE_DURATION, newDurationSum)
        }
    }

    fun getNbTimesAppOpened(): Long {
        // The stored count, or 0 before the first counted opening.
        return  getLongFromLastUpdatesFile(NB_TIMES_APP_OPENED)
    }

    // "actual" last opening timestamp, irregardless of any scenario
    fun getAppLastOpeningTimestamp(): Long {
        return  getLongFromLastUpdatesFile(APP_OPENING_TIMESTAMP)
    }

    // "actual" last closing timestamp, irregardless of any scenario
    fun getAppLastClosingTimestamp(): Long {
        return  getLongFromLastUpdatesFile(APP_CLOSING_TIMESTAMP)
    }

    // if the opening timestamp is more recent than the closing timestamp, a session is in progress,
    // so the time elapsed in this session is added to the stored total
    fun getAppUsageDuration(): Long {

        // The test here is strict >, where logAppClosed uses >=, so with equal stamps this returns
        // only the stored total. Example: opening 10,000, closing 8,000, stored 50,000, now 13,000
        // gives 3,000 + 50,000 = 53,000. Nothing is written.
        val openingTimestamp = getLongFromLastUpdatesFile(APP_OPENING_TIMESTAMP)
        val closingTimestamp = getLongFromLastUpdatesFile(APP_CLOSING_TIMESTAMP)

        return if (openingTimestamp > closingTimestamp) {
            Clock.System.now().toEpochMilliseconds().minus(openingTimestamp) +
                    getLongFromLastUpdatesFile(APP_USAGE_DURATION)
        } else {
            getLongFromLastUpdatesFile(APP_USAGE_DURATION)
        }
    }


    // App review events
    fun logAppReviewDone() {
        // Stored as the text "true". Nothing in this class writes false, so once set the flag
        // stays.
        logBooleanToLastUpdateFile(APP_REVIEW_DONE, true)
    }

    fun isAppReviewDone(): Boolean {
        // Reads false for a missing key, a file that fails to load, or any text other than "true"
        // (ignoring case).
        return getBooleanFromLastUpdatesFile(APP_REVIEW_DONE)
    }

    // log that the user pressed "don't review now"
    fun logAppReviewSkipped() {
        // A read-then-write counter: the first skip stores 1 and each later skip adds one to the
        // stored value.
        logLongToLastUpdatesFile(APP_REVIEW_NB_SKIPPED, (getLongFromLastUpdatesFile(APP_REVIEW_NB_SKIPPED)  + 1L))
    }

    fun getNbAppReviewSkips(): Long {
        return getLongFromLastUpdatesFile(APP_REVIEW_NB_SKIPPED)
    }

    fun logAppReviewCommentSent() {
        // Same one-way flag pattern as logAppReviewDone.
        logBooleanToLastUpdateFile(APP_REVIEW_COMMENT_SENT, true)
    }

    fun isAppReviewCommentSent(): Boolean {
        return getBooleanFromLastUpdatesFile(APP_REVIEW_COMMENT_SENT)
    }

    fun logAppReviewDontAskAgain() {
        // Same one-way flag pattern; isAppReviewDontAskAgain stays true once this has run.
        logBooleanToLastUpdateFile(APP_REVIEW_DONT_ASK_AGAIN, true)
    }

    fun isAppReviewDontAskAgain(): Boolean {
        return getBooleanFromLastUpdatesFile(APP_REVIEW_DONT_ASK_AGAIN)
    }

    /**
     * Dispatches on the runtime type of error.data. A String is sent as text. A NotificationTopic
     * is spread into six topic fields. Anything else, including null, sends only id, code, event
     * and detail. Each branch sends identical maps to logEvent and to logEventToCrashlytics.
     */
    fun logInternalError(id: String, error: OndagoError) {
        // The `is` checks smart-cast error.data, which lets the branches read the topic fields
        // without an explicit cast.
        if (error.data is String) {
            logEvent(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail,
                    EVENT_PARAM_ERROR_DATA to error.data.toString()
                )
            )
            logEventToCrashlytics(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail,
                    EVENT_PARAM_ERROR_DATA to error.data.toString()
                )
            )
        } else if (error.data is NotificationTopic) {
            // The topic fields replace the data key. EVENT_PARAM_ERROR_DATA is not used in this
            // branch.
            logEvent(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail,
                    EVENT_PARAM_API_SERVER_URL to error.data.apiServerUrl,
                    EVENT_PARAM_MAP_BUNDLE_ID to error.data.mapBundleId,
                    EVENT_PARAM_APPLICATION_ID to error.data.applicationId,
                    EVENT_PARAM_TOPIC_ID to error.data.topicId,
                    EVENT_PARAM_MAP_ID to error.data.mapId,
                    EVENT_PARAM_PUBLISHER_ID to error.data.publisherId
                )
            )
            logEventToCrashlytics(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail,
                    EVENT_PARAM_API_SERVER_URL to error.data.apiServerUrl,
                    EVENT_PARAM_MAP_BUNDLE_ID to error.data.mapBundleId,
                    EVENT_PARAM_APPLICATION_ID to error.data.applicationId,
                    EVENT_PARAM_TOPIC_ID to error.data.topicId,
                    EVENT_PARAM_MAP_ID to error.data.mapId,
                    EVENT_PARAM_PUBLISHER_ID to error.data.publisherId
                )
            )

        } else {
            // Fallback branch: no data-derived entries are added, so the map has exactly four
            // keys.
            logEvent(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail
                )
            )
            logEventToCrashlytics(
                EVENT_NAME_INTERNAL_ERROR,
                mapOf(
                    EVENT_PARAM_ID to id,
                    EVENT_PARAM_ERROR_CODE to error.code,
                    EVENT_PARAM_ERROR_EVENT to error.event,
                    EVENT_PARAM_ERROR_DETAIL to error.detail
                )
            )
        }
    }

    // ##################################
    // Handling variables
    // ##################################

    private fun getLongFromLastUpdatesFile(propertyName: String): Long {

        // Every read loads the file again through FileManager; nothing is cached here. A null file
        // or a null lookup yields 0.
        val property = fileManager.loadLastUpdatesFile()?.getProperty(propertyName, null)
        return if (property != null) {
            // String.toLong throws NumberFormatException for text that is not a decimal Long, such
            // as "true" written by logBooleanToLastUpdateFile. The Long and Boolean helpers must
            // therefore never share a key.
            property.toLong()
        } else {
            0L
        }
    }

    private fun logLongToLastUpdatesFile(propertyName: String, value: Long) {

        // When the load returns null, writing starts from an empty Props, so that save holds only
        // this key. Otherwise the other stored keys are kept and saved again.
        val statusProps = fileManager.loadLastUpdatesFile() ?: Props()

        // Values are stored as decimal text, which getLongFromLastUpdatesFile parses back.
        statusProps[propertyName] = value.toString()
        // The whole Props is saved on every single-key write, so two setters called back to back
        // each do a full load and save.
        fileManager.saveLastUpdatesFile(statusProps)

    }


    private fun logBooleanToLastUpdateFile(propertyName: String, value: Boolean) {

        // Same load-or-empty rule as the Long writer; the value becomes the text "true" or
        // "false".
        val statusProps = fileManager.loadLastUpdatesFile() ?: Props()

        statusProps[propertyName] = value.toString()
        fileManager.saveLastUpdatesFile(statusProps)

    }

    private fun getBooleanFromLastUpdatesFile(propertyName: String): Boolean {

        val property = fileManager.loadLastUpdatesFile()?.getProperty(propertyName, null)
        return if (property != null) {
            // String.toBoolean returns true only for "true" (ignoring case); "false", "1" or any
            // other text gives false.
            property.toBoolean()
        } else {
            false
        }
    }

}
