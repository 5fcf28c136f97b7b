package com.raldelio.ondagocommon.analytics;

import com.raldelio.ondagocommon.bridge.AnalyticsManagerBridge;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;

/**
 * Class intended to log analytics events and other specific analytics data.
 */
@Deprecated
public class AnalyticsManager {
    // Action event types that can be used to log events.
    public static final String EVENT_VALUE_START = "start";
    /**
     * The strings, not the constant names, are what reach the bridge, so editing a value changes
     * the recorded data while renaming a constant does not. Nothing here keeps the values unique
     * or checks that a method gets a value from this list.
     */
    public static final String EVENT_VALUE_STOP = "stop";
    public static final String EVENT_VALUE_DOWNLOADED = "downloaded";
    public static final String EVENT_VALUE_STATE_UNREAD = "unread";
    public static final String EVENT_VALUE_STATE_READ = "read";
    public static final String EVENT_VALUE_STATE_SAVED = "saved";
    public static final String EVENT_VALUE_STATE_DELETED = "deleted";
    public static final String EVENT_VALUE_STATE_FAILED = "failed";
    public static final String EVENT_VALUE_STATE_LOADED = "loaded";
    public static final String EVENT_VALUE_STATE_OPT_REFUSED = "optRefused";
    public static final String EVENT_VALUE_STATE_OPT_ACCEPTED = "optAccepted";
    public static final String EVENT_VALUE_STATE_OPT_MORE_INFO = "optMoreInfo";
    /**
     * signIn and signOut are separate strings from login and logout further down, so a consumer
     * matching one pair will not see events sent with the other.
     */
    public static final String EVENT_VALUE_SIGN_IN = "signIn";
    public static final String EVENT_VALUE_SIGN_OUT = "signOut";
    public static final String EVENT_VALUE_SHARE_LOCATION_TOUCHED = "shareLocationTouched";
    public static final String EVENT_VALUE_SHARE_LOCATION_BUTTON_TOUCHED = "shareLocationButtonTouched";
    public static final String EVENT_VALUE_SHARE_THIS_APP_TOUCHED = "shareThisAppTouched";
    public static final String EVENT_VALUE_BANNER_TOUCHED = "bannerTouched";
    public static final String EVENT_VALUE_BANNER_APPEARED = "bannerAppeared";
    public static final String EVENT_VALUE_AUTH0 = "auth0";
    public static final String EVENT_VALUE_EVOUALA_API = "evoualaAPI";
    public static final String EVENT_VALUE_NETWORK_MANAGER = "networkManager";
    public static final String EVENT_VALUE_MAP_BUNDLE_INSTALLER = "mapBundleInstaller";
    public static final String EVENT_VALUE_OFFLINE_DATA_STORAGE_INTERNAL = "offlineDataStorage";
    public static final String EVENT_VALUE_LOGIN = "login";
    public static final String EVENT_VALUE_LOGOUT = "logout";
    public static final String EVENT_VALUE_FIREBASE = "firebase";
    public static final String EVENT_VALUE_AWSS3_CLIENT = "awss3Client";
    public static final String EVENT_VALUE_SHOW_HIDE_MAP_LAYER = "showHideMapLayer";
    public static final String EVENT_VALUE_GEOFENCE_ENTER_REGION = "enterRegion";
    public static final String EVENT_VALUE_GEOFENCE_EXIT_REGION = "exitRegion";
    public static final String EVENT_VALUE_VISIBLE = "visible";
    public static final String EVENT_VALUE_HIDDEN = "hidden";
    public static final String EVENT_VALUE_STATE_SUBSCRIBE = "subscribe";
    public static final String EVENT_VALUE_STATE_UNSUBSCRIBE = "unsubscribe";
    /**
     * These routing values carry a "routing" prefix that the constant names do not all show, so
     * match on the full string.
     */
    public static final String EVENT_VALUE_SAVE_ROUTE = "routingSaveRoute";
    public static final String EVENT_VALUE_DELETE_ROUTE = "routingDeleteRoute";
    public static final String EVENT_VALUE_SUBSCRIBE_ROUTE = "routingSubscribeRoute";
    public static final String EVENT_VALUE_ROUTE_SELECTED_FROM_LIST = "routeSelectedFromList";
    public static final String EVENT_VALUE_CREATE_NEW_ROUTE_BUTTON_TOUCHED = "routingCreateNewRouteButtonTouched";
    public static final String EVENT_VALUE_SHOW_ROUTE_DETAILS_TOUCHED = "routingShowRouteDetailsButtonTouched";
    public static final String EVENT_VALUE_REVERSE_WAYPOINTS_BUTTON_TOUCHED = "routingReverseWaypointsButtonTouched";
    public static final String EVENT_VALUE_COLLAPSE_UI_BUTTON_TOUCHED = "routingCollapseUIButtonTouched";
    public static final String EVENT_VALUE_EXPAND_UI_BUTTON_TOUCHED = "routingExpandUIButtonTouched";
    public static final String EVENT_VALUE_CLOSE_ROUTE_BUTTON_TOUCHED = "routingCloseRouteButtonTouched";
    public static final String EVENT_VALUE_ADD_WAYPOINT_BUTTON_TOUCHED = "routingAddWaypointButtonTouched";
    public static final String EVENT_VALUE_SAVE_ROUTE_BUTTON_TOUCHED = "routingSaveRouteButtonTouched";
    public static final String EVENT_VALUE_UPDATED = "updated";
    public static final String EVENT_VALUE_IN_APP_PURCHASE = "inAppPurchase";
    public static final String EVENT_VALUE_LOGOUT_BUTTON_TOUCHED = "logOutButtonTouched";
    public static final String EVENT_VALUE_PRIVACY_POLICY_TOUCHED = "privacyPolicyTouched";
    public static final String EVENT_VALUE_TERMS_OF_USE_TOUCHED = "termsOfUseTouched";
    public static final String EVENT_VALUE_BUY_YOUR_TICKETS_BUTTON_TOUCHED = "buyYourTicketsButtonTouched";
    public static final String EVENT_VALUE_CHANGE_PICTURE_BUTTON_TOUCHED = "changePictureButtonTouched";
    public static final String EVENT_VALUE_CHANGE_USERNAME_BUTTON_TOUCHED = "changeUsernameButtonTouched";
    public static final String EVENT_VALUE_CHANGE_EMAIL_BUTTON_TOUCHED = "changeEmailButtonTouched";
    public static final String EVENT_VALUE_CHANGE_PASSWORD_BUTTON_TOUCHED = "changePasswordButtonTouched";
    public static final String EVENT_VALUE_DELETE_ACCOUNT_BUTTON_TOUCHED = "deleteAccountButtonTouched";
    public static final String EVENT_VALUE_EQUIPMENT_LIST_BUTTON_TOUCHED = "equipmentListButtonTouched";
    public static final String EVENT_VALUE_MESSAGE_LIST_BUTTON_TOUCHED = "messageListButtonTouched";
    public static final String EVENT_VALUE_SUBSCRIBE_TO_NEWSLETTER_BUTTON_TOUCHED = "subscribeToNewsletterButtonTouched";
    public static final String EVENT_VALUE_LOG_FROM_RECORD_ACTIVITY_BUTTON_TOUCHED = "loginFromRecordActivityButtonTouched";
    public static final String EVENT_VALUE_MAP_HAMBURGER_BUTTON_TOUCHED = "mapHamburgerButtonTouched";
    public static final String EVENT_VALUE_MAP_SEARCH_BUTTON_TOUCHED = "mapSearchButtonTouched";
    public static final String EVENT_VALUE_RECORD_LIST_BUTTON_TOUCHED = "recordListButtonTouched";
    /**
     * The provider values start with a capital letter, unlike the camelCase values around them, so
     * any comparison must keep this exact case.
     */
    public static final String EVENT_VALUE_APPLE = "Apple";
    public static final String EVENT_VALUE_GOOGLE = "Google";
    public static final String EVENT_VALUE_FACEBOOK = "Facebook";
    public static final String EVENT_VALUE_TWITTER = "Twitter";
    public static final String EVENT_VALUE_USERNAME_PASSWORD = "UsernamePassword";
    public static final String EVENT_VALUE_USERNAME_PASSWORD_EVOUALA = "UsernamePasswordEvouala";
    public static final String EVENT_VALUE_REPORT_ACTION_BUTTON_TOUCHED = "reportActionButtonTouched";
    public static final String EVENT_VALUE_EMERGENCY_ACTION_BUTTON_TOUCHED = "emergencyActionButtonTouched";
    public static final String EVENT_VALUE_MAP_CHECK_IN_ON_SOCIAL_MEDIA_BUTTON_TOUCHED = "mapCheckInOnSocialMediaButtonTouched";
    public static final String EVENT_VALUE_MAP_RECORD_ACTIVITY_BUTTON_TOUCHED = "mapRecordActivityButtonTouched";
    public static final String EVENT_VALUE_MAP_ROUTING_BUTTON_TOUCHED = "mapRoutingButtonTouched";
    public static final String EVENT_VALUE_MAP_CENTER_ON_USER_LOCATION_BUTTON_TOUCHED = "mapCenterOnUserLocationButtonTouched";
    public static final String EVENT_VALUE_MAP_TOGGLE_DRIVE_MODE_TOUCHED = "mapToggleDriveModeButtonTouched";
    public static final String EVENT_VALUE_MAP_ZOOM_IN_BUTTON_TOUCHED = "mapZoomInButtonTouched";
    public static final String EVENT_VALUE_MAP_ZOOM_OUT_BUTTON_TOUCHED = "mapZoomOutButtonTouched";
    public static final String EVENT_VALUE_MAP_LAYERS_BUTTON_TOUCHED = "mapLayersButtonTouched";
    public static final String EVENT_VALUE_REFRESH_MAP_LAYERS_BUTTON_TOUCHED = "refreshMapLayersButtonTouched";
    public static final String EVENT_VALUE_ADD_POI_BUTTON = "addPOIButtonTouched";
    public static final String EVENT_VALUE_MAP_SEARCH_OBJECT_SELECTED = "mapSearchObjectSelected";
    public static final String EVENT_VALUE_MAP_SEARCH_OBJECT_VISIBILITY_TOGGLED = "mapSearchObjectVisibilityToggled";
    public static final String EVENT_VALUE_MAP_LAYER = "mapLayer";
    public static final String EVENT_VALUE_MY_PROFILE_TOUCHED = "myProfileTouched";
    public static final String EVENT_VALUE_SETTINGS_TOUCHED = "settingsTouched";
    public static final String EVENT_VALUE_HELP_TOUCHED = "helpTouched";
    public static final String EVENT_VALUE_ABOUT_TOUCHED = "aboutTouched";
    /**
     * The sent strings begin with "map" even though the constant names begin with ABOUT.
     */
    public static final String EVENT_VALUE_ABOUT_PRIVACY_POLICY_TOUCHED = "mapAboutPrivacyPolicyTouched";
    public static final String EVENT_VALUE_ABOUT_TERMS_OF_USE_TOUCHED = "mapAboutTermsOfUseTouched";
    public static final String EVENT_VALUE_CONTRIBUTE_BUTTON_CLICKED = "contributeButtonClicked";
    public static final String EVENT_VALUE_DONT_CONTRIBUTE_BUTTON_CLICKED = "dontContributeButtonClicked";
    public static final String EVENT_VALUE_CONTRIBUTE_LEARN_MORE_BUTTON_CLICKED = "learnMoreButtonClicked";
    public static final String EVENT_VALUE_SQUARE_CARD_WIDGET_ITEM = "squareCardWidgetItem";
    public static final String EVENT_VALUE_NORMAL_CARD_WIDGET_ITEM = "normalCardWidgetItem";
    public static final String EVENT_VALUE_COMPACT_WIDGET_ITEM = "compactWidgetItem";
    public static final String EVENT_VALUE_FULL_HORIZONTAL_CARD_WIDGET_ITEM = "fullHorizontalCardWidgetItem";
    public static final String EVENT_VALUE_SMALL_FULL_HORIZONTAL_CARD_WIDGET_ITEM = "smallFullHorizontalCardWidgetItem";
    public static final String EVENT_VALUE_WILD_CARD_WIDGET_ITEM = "wildCardWidgetItem";
    public static final String EVENT_VALUE_CATEGORY_CARD_WIDGET_ITEM = "categoryCardWidgetItem";
    public static final String EVENT_VALUE_OPENED = "opened";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_FACEBOOK = "followUsFacebookTouched";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_TWITTER = "followUsTwitterTouched";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_NEWSLETTER = "followUsNewsletterTouched";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_WELCOME_PAGE_CONNECT = "welcomePageConnectTouched";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_ONDAGO_PLUS_LEARN_MORE = "ondagoPlusLearnMoreTouched";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_FOLLOW_US_PAGE_DISPLAYED = "followUsPageDisplayed";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_MAP_PAGE_DISPLAYED = "mapPageDisplayed";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_OFFLINE_PAGE_DISPLAYED = "offlinePageDisplayed";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_ONDAGO_PLUS_PAGE_DISPLAYED = "ondagoPlusPageDisplayed";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_QUESTIONS_COMMENTS_PAGE_DISPLAYED = "questionsCommentsPageDisplayed";
    public static final String EVENT_VALUE_OPENING_TUTORIAL_WELCOME_PAGE_DISPLAYED = "welcomePageDisplayed";
    public static final String EVENT_VALUE_TUTORIAL_CLOSE_USING_CLOSE_BUTTON = "closeUsingCloseButton";
    public static final String EVENT_VALUE_TUTORIAL_CLOSE_USING_SKIP_BUTTON = "closeUsingSkipButton";
    public static final String EVENT_VALUE_USER_APP_REVIEW_REVIEW_THE_APP = "reviewTheApp";
    public static final String EVENT_VALUE_USER_APP_REVIEW_DO_NOT_REVIEW_THE_APP = "doNotReviewTheApp";
    public static final String EVENT_VALUE_USER_APP_REVIEW_LIKE_THE_APP = "likeTheApp";
    public static final String EVENT_VALUE_USER_APP_REVIEW_DO_NOT_LIKE_THE_APP = "doNotLikeTheApp";
    public static final String EVENT_VALUE_USER_APP_REVIEW_SEND_COMMENT = "sendComment";
    public static final String EVENT_VALUE_USER_APP_REVIEW_DO_NOT_SEND_COMMENT = "doNotSendComment";
    public static final String EVENT_VALUE_USER_APP_REVIEW_DONT_ASK_AGAIN_TO_REVIEW = "dontAskAgainToReview";
    public static final String EVENT_VALUE_USER_APP_REVIEW_DONT_ASK_AGAIN_TO_COMMENT = "dontAskAgainToComment";
    public static final String EVENT_VALUE_MAP_OBJECT_SELECTED_FROM_DEEPLINK = "mapObjectSelectedFromDeepLink";
    public static final String EVENT_VALUE_MAP_OBJECT_SELECTED = "mapObjectSelected";
    public static final String EVENT_VALUE_MAP_OBJECT_DETAIL_OPENED = "mapObjectDetailOpened";
    public static final String EVENT_VALUE_MAP_OBJECT_SAVED = "mapObjectSaved";
    public static final String EVENT_VALUE_MAP_OBJECT_DELETED = "mapObjectDeleted";
    public static final String EVENT_VALUE_NAVIGATE_TO_CONTRIBUTE_TO_ONDAGO = "navigateToContributeToOndago";
    public static final String EVENT_VALUE_SUBSCRIPTION_MANAGER_FAILED_EXECUTION = "subscriptionManagerFailedExecution";
    public static final String EVENT_VALUE_IAP_LOAD_IAP_PRODUCT = "loadIAPProduct";
    public static final String EVENT_VALUE_IAP_BUY_PRODUCT = "buyProduct";
    public static final String EVENT_VALUE_IAP_RESTORE_PURCHASES = "restorePurchases";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_OPEN = "recordMyRideOpened";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_CLOSED = "recordMyRideClosed";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_COLLAPSE_BUTTON = "recordMyRideCollapseButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_EDIT_BUTTON = "recordMyRideEditButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_KEEP_TRACE_BUTTON = "recordMyRideKeepTracePauseButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_COLLAPSED_PLAY_PAUSE_BUTTON = "recordMyRideCollapsedPlayPauseButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_PAUSE_BUTTON = "recordMyRidePausedButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_PLAY_BUTTON = "recordMyRidePlayButton";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_SAVED = "recordMyRideSaved";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_SHARE_LINK = "recordMyRideShareLink";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_SHARE_GPX = "recordMyRideShareGPX";
    public static final String EVENT_VALUE_RECORD_MY_RIDE_SETTINGS_BUTTON = "recordMyRideSettingsButton";
    public static final String EVENT_VALUE_NOTIFICATION_TOPIC_FOR_ROUTE_COULD_NOT_BE_DELETED = "notificationTopicForRouteCouldNotBeDeleted";
    public static final String EVENT_VALUE_WORLD_MAP_DISPLAYED = "worldMapDisplayed";

    /**
     * Set once in the constructor and never reassigned; every public method forwards to it.
     */
    private final AnalyticsManagerBridge bridge;

    /**
     * The bridge is not checked for null here, so a null bridge only fails, with a
     * NullPointerException, on the first logging or getter call.
     */
    public AnalyticsManager(AnalyticsManagerBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Tracks the following actions in a dedicated event:
     * <ul>
     *     <li>Map bundle downloaded</li>
     *     <li>Checkbox device storage changed</li>
     *     <li>Map bundle saved</li>
     *     <li>Map bundle deleted</li>
     * </ul>
     *
     * @param mapBundleId      The id of the map bundle.
     * @param mapBundleName    The name of the map bundle.
     * @param mapBundleVersion The version of the map bundle.
     */
    public void logMapBundle(String mapBundleId, String mapBundleName, String mapBundleVersion) {
        // Like every method below, this adds no validation, defaults or state of its own and
        // passes its arguments unchanged and in order, so null or empty values reach the bridge as
        // given.
        bridge.logMapBundle(mapBundleId, mapBundleName, mapBundleVersion);
    }

    /**
     * Tracks the following actions in a dedicated event:
     * <ul>
     *     <li>Map banner touched</li>
     * </ul>
     *
     * @param mapBundleId   The id of the map bundle.
     * @param bannerId      The banner id.
     * @param bannerVersion The banner version.
     * @param action        The kind of action.
     */
    public void logMapBanner(String mapBundleId, String bannerId, String bannerVersion, String action) {
        bridge.logMapBanner(mapBundleId, bannerId, bannerVersion, action);
    }

    /**
     * Tracks the following actions in a dedicated event:
     * <ul>
     *     <li>Map banner touched</li>
     *     <li>Map bundle banner touched</li>
     * </ul>
     *
     * @param bannerId The banner id.
     * @param action   The kind of action.
     */
    public void logBanner(String bannerId, String action) {
        bridge.logBanner(bannerId, action);
    }

    /**
     * Tracks the coordinate of POI in a map bundle.
     *
     * @param mapBundleId The id of the map bundle.
     * @param location    The location our user is currently these coordinates in the map bundle.
     */
    public void logLocationInBundle(String mapBundleId, String bundleName, Location location) {
        bridge.logLocationInBundle(mapBundleId, bundleName, location);
    }

    /**
     * Logs a keyword search when it is performed
     */
    public void logScreenEngineSearchKeyword(String searchKeyword) {
        bridge.logScreenEngineSearchKeyword(searchKeyword);
    }

    /**
     * Tracks the timestamp of the recordings GPS traces.
     *
     * @param gpsId       The id of the recorded GPX file.
     * @param action      The kind of action.
     * @param gpsName     The name of the recorded GPX file.
     * @param privacyMode The current privacy mode.
     * @param state       Current state (For Zipping and Uploading).
     * @param distance    The distance of GPX.
     * @param playTime    The playTime of the GPX.
     * @param unit        The unit (metric or imperial).
     * @param timestamp   The start timestamp of the GPX.
     */
    public void logRecordMyRide(String gpsId, String action, String gpsName, String privacyMode, String state, Double distance, Double playTime, String unit, Long timestamp) {
        // The numeric arguments are boxed (Double, Long), so callers may pass null for an unknown
        // distance, play time or timestamp; they are forwarded without substitution.
        bridge.logRecordMyRide(gpsId, action, gpsName, privacyMode, state, distance, playTime, unit, timestamp);
    }


    /**
     * Tracks the time when location is shared in a dedicated event.
     *
     * @param locationId The id of the shared location.
     */
    public void logShareLocation(String locationId) {
        bridge.logShareLocation(locationId);
    }

    /**
     * Tracks the time logged in events.
     *
     * @param authenticationProvider The provider used for authentication (Google, Twitter, Facebook or username/password).
     * @param action                 The action (signIn or signOut).
     * @param authenticationUsername The username of the author of the action.
     * @param state                  The state of the authentication.
     */
    public void logAuthentication(String authenticationProvider, String action, String authenticationUsername, String state) {
        bridge.logAuthentication(authenticationProvider, action, authenticationUsername, state);
    }

    /**
     * Track screen engine clicks
     *
     * @param elementName  (ondago store/google pay/...)
     * @param elementValue (type of product)
     */
    public void logInAppPurchase(String elementName, String elementValue) {
        bridge.logInAppPurchase(elementName, elementValue);
    }

    /**
     * Track screen engine clicks
     *
     * @param elementValue (map, weather, screen)
     */
    public void logScreenTabIsClicked(String elementValue) {
        bridge.logScreenTabIsClicked(elementValue);
    }

    /**
     * Track Screen engine page clicked
     *
     * @param elementValue (map, weather, screen)
     */
    public void logScreenEnginePage(String elementValue) {
        bridge.logScreenEnginePage(elementValue);
    }

    /**
     * Track screen engine page
     *
     * @param elementName  map, weather, screen
     * @param action       onglet clicked, view screen...
     * @param elementValue For map: name of the map bundle, for weather: "Oxalis" ...
     */
    public void logScreenEngineElementTouched(String elementValue, String elementName, String action, String layerName) {
        // The call order is elementValue, elementName, action, layerName, which is not the order
        // the javadoc lists them in. Callers must follow the signature.
        bridge.logScreenEngineElementTouched(elementValue, elementName, action, layerName);
    }

    /**
     * Track the events fired from the geofences.
     *
     * @param eventId  The request ID(s) that are needed.
     * @param state    The transition that occurred (ENTER or ENTER_EXIT).
     * @param regionId The region ID where the event appeared.
     */
    public void logGeofence(String eventId, String state, String regionId, String attributes, String key, Location locationIN, String active) {
        // Seven arguments are forwarded in signature order, including a Location and a String
        // "active" flag, so adding or reordering parameters here must be mirrored in the bridge
        // call.
        bridge.logGeofence(eventId, state, regionId, attributes, key, locationIN, active);
    }

    /**
     * Track the steps of the opening tutorial.
     *
     * @param step The tutorial step or action.
     */
    public void logOpeningTutorial(String step) {
        bridge.logOpeningTutorial(step);
    }

    /**
     * Logs all the different reactions to an in-app Rate My App that can be shown seldom to
     * ask the user to rate the app.
     *
     * @param action The action taken by a user on a in-app Rate My App (reviewed the app, rated the
     *               app with less than 5 stars...)
     */
    public void logUserAppReview(String action) {
        bridge.logUserAppReview(action);
    }

    /**
     * Tracks various interactions with POIs on a map.
     *
     * @param screenName Map Bundle name.
     * @param buttonName Label of the button touched by the user.
     * @param category   POI category.
     * @param screenId   Map Bundle ID.
     * @param screenIds  list of MapObjectIds as String eparated by comma (,)
     * @param bottomTab  if user was in the details or the download tab at the bottom of the screen
     */
    public void logMapObject(String screenName, String categoryName, String buttonName, String category, String screenId, String screenIds, String bottomTab) {
        // categoryName sits between screenName and buttonName in the signature. Positional String
        // arguments of the same type will not be caught by the compiler if swapped.
        bridge.logMapObject(screenName, categoryName, buttonName, category, screenId, screenIds, bottomTab);
    }

    /**
     * Tracks the keyword used by users when searching a map.
     *
     * @param mapBundleId  Map Bundle ID.
     * @param mapBundleName Name of the map bundle where the search was originated.
     * @param searchKeyword The query used by the user for the search.
     */
    public void logMapSearchForKeyword(String mapBundleId, String mapBundleName, String searchKeyword) {
        bridge.logMapSearchForKeyword(mapBundleId, mapBundleName, searchKeyword);
    }

    /**
     * Tracks for a particular search result when a user tapped into it or turned on and off
     * the visibility for the related POIs.
     *
     * @param mapBundleId  Map Bundle ID.
     * @param mapBundleName Name of the map bundle where the search was originated.
     * @param actionName    The label for the object, i.e. POI name or trail name.
     * @param categoryName  The category label associate; Can be Places, Trails, Tracks and so on.
     * @param action        Can be either selected or visibilityToggled.
     */
    public void logMapSearchObject(String mapBundleId, String mapBundleName, String actionName, String categoryName, String action, String downloadMap, Boolean visible) {
        // visible is a boxed Boolean, so a null is passed through as "not given" rather than being
        // turned into false.
        bridge.logMapSearchObject(mapBundleId, mapBundleName, actionName, categoryName, action, downloadMap, visible);
    }

    /**
     * Whenever the user tires to see or hide a set of POIs clicking the "Show/Hide layers" button.
     * In case of the map tutorial "presentationMap", we do not take into account the labelName for logging.
     *
     * @param actionName        The label of the button that the user has touched.
     * @param label             The category of interest that we expect should equal the 'Hamburger Menu' button
     */
    public void logMapLayer(String actionName, String categoryName, String label, String attributes, String mapBundleId, String mapBundleName, Boolean visible) {
        // visible is a boxed Boolean here too and may be null; the other six Strings are forwarded
        // in declared order.
        bridge.logMapLayer(actionName, categoryName, label, attributes, mapBundleId, mapBundleName, visible);
    }

    /**
     * Tracks the user's actions related to routing.
     */
    public void logRouting(String actionName, String labelName, String contentType, String type, String context, Double distance, int count) {
        // count is a primitive int and can never be null, while distance is a boxed Double that
        // may be.
        bridge.logRouting(actionName, labelName, contentType, type, context, distance, count);
    }

    /**
     * Track the different buttons that the user has touched.
     *
     * @param screenName   The name of the screen that has been touched
     * @param buttonName   The id of the button that the user has touched.
     * @param click        The name of the button that the user has touched.
     * @param name         The label of the button that the user has touched.
     * @param parameter    The value of the button that the user has touched.
     */
    public void logButtonTouched(String screenName, String buttonName, String click, String name, String parameter) {
        bridge.logButtonTouched(screenName, buttonName, click, name, parameter);
    }

    /**
     * Whenever the user chooses to open the "Hamburger Menu" in the currently loaded map bundle.
     *
     * @param mapBundleId   The mapBundleId of the Map Bundle loaded into the current map.
     * @param mapBundleName The map bundle name of the current map.
     * @param optionIndex   The position of the chosen option in the menu, with zero being the top option within the dropdown
     *                      and continuously increasing.
     */
    public void logMapHamburgerMenuOptionsTouched(String mapBundleId, String mapBundleName, String optionIndex) {
        bridge.logMapHamburgerMenuOptionsTouched(mapBundleId, mapBundleName, optionIndex);
    }

    /**
     * Track evoualaTrail updates. Indicate how many times, for a particular map, trails have been updated from the remote evouala api.
     *
     * @param id     ondago user id.
     * @param mapId The MapBundleId of the map bundle loaded into the current Evouala map.
     */
    public void logEvoualaTrailsUpdated(String id, String mapId) {
        bridge.logEvoualaTrailsUpdated(id, mapId);
    }

    /**
     * Track how many times a certain map was loaded, how many times the website in the map is launched,
     * how many times the evouala trails were refreshed, etc.
     *
     * @param mapBundleId         The MapBundleId of the map bundle loaded into the current map.
     * @param mapId               The id of the opened map.
     * @param publisherId         The publisher of the map bundle.
     */
    public void logMapIsOpened(String mapBundleId, String mapId, String publisherId, String mapName, String evoualaApplicationId, String evoualaServerName) {
        bridge.logMapIsOpened(mapBundleId, mapId, publisherId, mapName, evoualaApplicationId, evoualaServerName);
    }

    /**
     * Tracks application errors that we are able to get (Usage depends on third parties).
     *
     * @param telemetryId Unique identifier to classify error.
     */
    public void logTelemetry(String telemetryId) {
        bridge.logTelemetry(telemetryId);
    }

    /**
     * Retrieves the last evouala trails update, in epoch seconds, for the given map bundle.
     *
     * @param mapBundleId Identifies the map bundle for which we want to retrieve the last update.
     * @return The timestamp of the last trail update, in epoch seconds.
     */
    public Long getEvoualaTrailsLastUpdate(String mapBundleId, String value) {
        // The result is returned as a boxed Long. Assigning it to a primitive long unboxes it and
        // throws if the bridge returns null.
        return bridge.getEvoualaTrailsLastUpdate(mapBundleId, value);
    }

    /**
     * Logs when a map object status is refreshed.
     *
     * @param mapBundleId Identifies the map bundle for which we want to retrieve the last update.
     */
    public void logMapObjectStatusRefreshed(String mapBundleId, String value) {
        // Paired with getMapObjectStatusLastRefresh, which takes the same mapBundleId and value
        // pair as its key.
        bridge.logMapObjectStatusRefreshed(mapBundleId, value);
    }

    /**
     * Retrieves the last map object status refresh, in epoch seconds, for the given map bundle.
     *
     * @param mapBundleId Identifies the map bundle for which we want to retrieve the last update.
     * @return The timestamp of the last trail update, in epoch seconds.
     */
    public Long getMapObjectStatusLastRefresh(String mapBundleId, String value) {
        // The returned Long may be unboxed by callers; a null from the bridge would throw at that
        // point.
        return bridge.getMapObjectStatusLastRefresh(mapBundleId, value);
    }

    /**
     * Logs each time the warning is shown informing the user that the status of flights may not be
     * up-to-date.
     *
     * @param mapBundleId Identifies the flights map bundle for which the warning is shown.
     */
    public void logMapObjectStatusRefreshWarningLastDisplayed(String mapBundleId, String value) {
        bridge.logMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, value);
    }

    /**
     * Logs in milliseconds a delay in which the warning will be shown again informing the user that
     * the status of flights may not be up-to-date.
     *
     * @param mapBundleId    Identifies the flights map bundle for which the warning is shown.
     * @param delayInMillis The delay in milliseconds.
     */
    public void logMapObjectStatusRefreshWarningDelay(String mapBundleId, String value, Long delayInMillis) {
        // delayInMillis is in milliseconds, while the trail and status refresh getters above
        // document epoch seconds. Mixing the two without conversion is off by a factor of 1000.
        bridge.logMapObjectStatusRefreshWarningDelay(mapBundleId, value, delayInMillis);
    }

    /**
     * Retrieves a delay in milliseconds in which the warning will be shown again informing the user that
     * the status of flights may not be up-to-date.
     *
     * @param mapBundleId Identifies the flights map bundle for which the warning is shown.
     * @return The delay in milliseconds.
     */
    public Long getMapObjectStatusRefreshWarningDelay(String mapBundleId, String value) {
        // Counterpart of logMapObjectStatusRefreshWarningDelay. It uses the same mapBundleId and
        // value pair and the same millisecond unit.
        return bridge.getMapObjectStatusRefreshWarningDelay(mapBundleId, value);
    }

    /**
     * Retrieves the timestamp in milliseconds since the warning informing the user that
     * the status of flights may not be up-to-date was last shown.
     *
     * @param mapBundleId Identifies the flights map bundle for which the warning is shown.
     * @return The timestamp of the last warning display.
     */
    public Long getMapObjectStatusRefreshWarningLastDisplayed(String mapBundleId, String value) {
        // Documented in milliseconds, so comparing it with the epoch-second values above needs a
        // conversion, for example 1,700,000,000 s equals 1,700,000,000,000 ms.
        return bridge.getMapObjectStatusRefreshWarningLastDisplayed(mapBundleId, value);
    }

    /**
     * Save the timestamp of app opening in {@link com.raldelio.ondagocommon.analytics.AnalyticsManager}
     * and increment the number of time the app was opened
     */
    public void logAppOpened() {
        // Per its javadoc this both stores the opening time and increments the open counter, so
        // calling it twice for one launch counts two openings.
        bridge.logAppOpened();
    }

    /**
     * Save the timestamp of app closing in {@link com.raldelio.ondagocommon.analytics.AnalyticsManager}
     */
    public void logAppClosed() {
        bridge.logAppClosed();
    }

    /**
     * @return number of times the app was opened
     */
    public Long getNbTimesAppOpened() {
        // Boxed Long, which may be null if the bridge has no value. Unbox it with care.
        return bridge.getNbTimesAppOpened();
    }

    /**
     * Retrieve the timestamp of app opening in milliseconds
     *
     * @return The timestamp of the last app opening
     */
    public Long getAppLastOpeningTimestamp() {
        return bridge.getAppLastOpeningTimestamp();
    }

    /**
     * Retrieve the timestamp of app closing in milliseconds
     *
     * @return The timestamp of the last app closing
     */
    public Long getAppLastClosingTimestamp() {
        // Boxed Long, so the same null caution applies when unboxing.
        return bridge.getAppLastClosingTimestamp();
    }

    /**
     * Retrieve the last duration of app usage in milliseconds
     */
    public Long getAppUsageDuration() {
        // Boxed Long in milliseconds per the javadoc; unboxing a null result throws.
        return bridge.getAppUsageDuration();
    }

    /**
     * Whenever the user choses to review the app from the native app store
     */
    public void logAppReviewDone() {
        bridge.logAppReviewDone();
    }

    /**
     * @return        true is the user has already click on button to review the app, false otherwise
     */
    public Boolean isAppReviewDone() {
        // Returns a boxed Boolean, so using it directly in an if statement unboxes it and throws
        // on null.
        return bridge.isAppReviewDone();
    }

    /**
     * NOT Whenever the user choses to review the app from the native app store
     */
    public void logAppReviewSkipped() {
        bridge.logAppReviewSkipped();
    }

    /**
     * @return        the number of times the user has chosen not to review the app
     */
    public Long getNbAppReviewSkips() {
        // Counterpart of logAppReviewSkipped; each skip is recorded through the bridge, not
        // counted here.
        return bridge.getNbAppReviewSkips();
    }

    /**
     * Whenever the user choses to submit a comment to send feedback
     */
    public void logAppReviewCommentSent() {
        bridge.logAppReviewCommentSent();
    }

    /**
     * @return        true is the user has already submit a comment to send feedback, false otherwise
     */
    public Boolean isAppReviewCommentSent() {
        // Boxed Boolean, so the same null caution applies when used in a condition.
        return bridge.isAppReviewCommentSent();
    }

    /**
     * Whenever the user choses to don't ask again to review the app from the native app store
     */
    public void logAppReviewDontAskAgain() {
        bridge.logAppReviewDontAskAgain();
    }

    /**
     * @return        true is the user has already clicked on button don't ask again to review the app, false otherwise
     */
    public Boolean isAppReviewDontAskAgain() {
        // Boxed Boolean; a null result throws when unboxed in a condition.
        return bridge.isAppReviewDontAskAgain();
    }

    /**
     * Track how many times an error code is thrown in app
     */
    public void logInternalError(String error, OndagoError errorCode) {
        // The error text and the OndagoError code are forwarded together, with no check that they
        // match.
        bridge.logInternalError(error, errorCode);
    }

    /**
     * Track logMapBundle and sum up value
     */
    public void logAbsoluteMapBundle(String mapId, String mapBundleName, Float valueToSum) {
        // valueToSum is a boxed Float and may be null; any summing is left to the bridge.
        bridge.logAbsoluteMapBundle(mapId, mapBundleName, valueToSum);
    }

    /**
     * Track user action with specific equipment
     */
    public void logEquipment(String action, String equipmentId) {
        bridge.logEquipment(action, equipmentId);
    }

    /**
     * Track user action with specific message
     */
    public void logMessage(String action, String messageType, String messageId) {
        bridge.logMessage(action, messageType, messageId);
    }

    /**
     * Track user action on profile
     */
    public void logProfile(String action) {
        bridge.logProfile(action);
    }

    /**
     * Track specific settings to understand more about it
     */
    public void logSettings(String key, String value) {
        // key and value are free-form Strings with no list of allowed keys here.
        bridge.logSettings(key, value);
    }
}
