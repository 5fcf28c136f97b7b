/*
 * Builds OndagoError values for failures across networking, files, parsing, bundles, billing,
 * authentication, subscriptions, routing and more, pairing each with a fixed snake_case code held
 * in a public constant. Every factory method is static and returns a new OndagoError through its
 * constructor, and the class holds only final String constants, so no setup or call order is
 * needed. Most factories pass a code plus one detail string, which is a caller argument, a fixed
 * sentence or null. A few instead build the detail by concatenation, add a debug message or a
 * NotificationTopic, or attach a list of nested errors with a payload. Callers that classify
 * errors should compare against these constants, not retyped literals.
 */
package com.raldelio.ondagocommon.error;

import com.raldelio.ondagocommon.model.NotificationTopic;

import java.util.List;

/**
 * Factory of predefined {@link OndagoError} instances for common application error scenarios.
 *
 * <p>Each method returns an {@code OndagoError} pre-filled with a standard machine-readable
 * error code (the constants in this class) and, where applicable, a human-readable detail
 * message built from the supplied parameters.</p>
 */
@Deprecated
public class OndagoErrors {

    // Network errors
    public static final String CODE_NETWORK_INVALID_URI = "network_invalid_uri";
    /**
     * Each code here is a lowercase snake_case value meant for matching. This one differs from
     * CODE_NETWORK_INVALID_URI only in its last letter, so the two must not be swapped when
     * classifying errors.
     */
    public static final String CODE_NETWORK_INVALID_URL = "network_invalid_url";
    /**
     * The value ends in time_out, while the request timeout value below ends in timed_out. Callers
     * matching on text must use the constant rather than guess the spelling from its name.
     */
    public static final String CODE_NETWORK_DOWNLOAD_TIMED_OUT = "network_download_time_out";
    public static final String CODE_NETWORK_DOWNLOAD_CANCELLED = "network_download_cancelled";
    public static final String CODE_NETWORK_REQUEST_TIMED_OUT = "network_request_timed_out";
    public static final String CODE_NETWORK_UNREACHABLE_URL = "network_unreachable_url";
    public static final String CODE_NETWORK_UNKNOWN_ERROR = "network_unknown_error";
    public static final String CODE_NETWORK_MANAGER_DISABLED = "network_manager_disabled";
    public static final String CODE_NETWORK_UNABLE_TO_CONNECT = "network_unable_to_connect";
    /**
     * Paired with unableToEncodeRequestBody, whose detail is the party string the caller passes,
     * not a URL like its neighbours in this group.
     */
    public static final String CODE_NETWORK_UNABLE_TO_ENCODE_REQUEST_BODY = "network_unable_to_encode_request_body";
    /**
     * Both noNetworkConnection overloads share this code, so the code alone cannot tell whether a
     * URL was known. Only the detail differs: null or the URL.
     */
    public static final String CODE_NETWORK_NO_NETWORK_CONNECTION = "network_no_network_connection";

    // File errors
    public static final String CODE_FILE_INSUFFICIENT_SPACE_ON_DEVICE = "file_insufficient_space";
    /**
     * The file group values all start with file_. This one leaves out the on_device part that its
     * constant name carries.
     */
    public static final String CODE_FILE_UNABLE_TO_UNZIP_DATA = "file_unable_to_unzip_data";
    public static final String CODE_FILE_NOT_A_FOLDER = "file_not_a_folder";
    public static final String CODE_FILE_UNABLE_TO_DELETE_FOLDER = "file_unable_to_delete_folder";
    public static final String CODE_FILE_UNABLE_TO_DELETE_FILE = "file_unable_to_delete_file";
    public static final String CODE_FILE_UNABLE_TO_SAVE_INSTALLED_BUNDLES_FILE = "file_unable_to_save_installed_bundles_file";
    public static final String CODE_FILE_UNABLE_TO_READ_FILE = "file_unable_to_read_file";
    public static final String CODE_FILE_UNABLE_TO_WRITE_FILE = "file_unable_to_write_file";
    /**
     * Used by unableToRenameFolder, the only file factory whose detail joins two arguments.
     */
    public static final String CODE_FILE_UNABLE_TO_RENAME_FOLDER = "file_unable_to_rename_folder";


    // Parse errors
    public static final String CODE_PARSE_DATA_SERVICE_CALL_FAILED = "parse_data_service_call_failed";
    /**
     * Its factory takes no argument, so these errors carry a null detail, unlike the call-failed
     * code above, which carries the URL.
     */
    public static final String CODE_PARSE_DATA_SERVICE_NO_CONTENT_RECEIVED = "parse_data_service_no_content_received";

    // Bundle errors
    public static final String BUNDLE_UPDATE_FAILED_PLEASE_REINSTALL = "bundle_update_failed_please_reinstall";
    /**
     * The value is shorter than the name: it reads update_uninstalled_bundle without the word
     * trying, so match on the constant.
     */
    public static final String BUNDLE_UPDATE_FAILED_TRYING_UPDATE_UNINSTALLED_BUNDLE = "bundle_update_failed_update_uninstalled_bundle";
    public static final String BUNDLE_UNABLE_TO_SAVE_MAP_BUNDLE_ITEMS_FILE = "bundle_unable_to_save_map_bundle_items_file";
    /**
     * Paired with unableToLoadMapBundleIcon, which puts the icon URL in the detail.
     */
    public static final String BUNDLE_UNABLE_TO_LOAD_ICON = "bundle_unable_to_load_icon";

    // Amazon S3 errors
    public static final String AWS_S3_CONTENT_MANAGER_NOT_READY = "aws_s3_content_manager_not_ready";
    /**
     * Its factory takes an argument named objectID, and that becomes the detail even though the
     * code speaks of a URL.
     */
    public static final String AWS_S3_TRYING_TO_CALL_S3_WITH_INVALID_URL = "aws_s3_trying_to_call_s3_with_invalid_url";
    public static final String AWS_S3_ERROR_WHILE_DOWNLOADING = "aws_s3_error_while_downloading";
    public static final String AWS_S3_ERROR_OPENING_DOWNLOADED_LOCAL_FILE = "aws_s3_error_opening_downloaded_local_file";

    // JSON parsing error
    public static final String CODE_JSON_UNABLE_TO_PARSE = "json_unable_to_parse";

    // Banner errors
    public static final String BANNER_DATASOURCE_INVALID_RESPONSE = "banner_datasource_invalid_response";

    // Share location errors
    public static final String SHARE_LOCATION_FAIL_START_LISTENING_NOT_LOGGED_IN = "share_location_fail_start_listening_not_logged_in";

    // Trail Hub errors
    public static final String TRAILHUB_UNABLE_TO_LOAD_ACTIVITY_SUMMARY = "trailhub_unable_to_load_activity_summary";
    public static final String TRAILHUB_RECEIVED_EMPTY_OR_INVALID_RESULT = "trailhub_received_empty_or_invalid_result";
    /**
     * Raised by trailHubMissingAPIKey with a null detail, so that factory puts no key text in the
     * error.
     */
    public static final String TRAILHUB_MISSING_API_KEY = "trailhub_missing_api_key";

    // Firebase errors
    public static final String FIREBASE_ERROR_WRITING = "firebase_error_writing";
    public static final String FIREBASE_ERROR_READING = "firebase_error_reading";
    /**
     * Its factory takes no arguments, so these timeout errors carry no query or duration.
     */
    public static final String FIREBASE_QUERY_TIMEOUT = "firebase_query_timeout";
    /**
     * The only code in this group whose factory supplies a fixed sentence as its detail. The
     * others use concatenated text, a path or null.
     */
    public static final String FIREBASE_ENABLE_NETWORK_UNSUCCESSFUL = "firebase_enable_network_unsuccessful";
    public static final String FIREBASE_FILE_NOT_FOUND = "firebase_file_not_found";

    // User datasource errors
    public static final String USER_DATASOURCE_UNABLE_TO_LOAD_USER_INFORMATION = "user_datasource_unable_to_load_user_info";
    /**
     * The load and save codes differ only in the verb, and both factories pass a null detail. The
     * code is therefore the only sign of which one failed.
     */
    public static final String USER_DATASOURCE_UNABLE_TO_SAVE_USER_INFORMATION = "user_datasource_unable_to_save_user_info";

    // Event datasource errors
    public static final String EVENT_DATASOURCE_ATTENDEE_NOT_FOUND = "event_datasource_attendee_not_found";

    // Authentication Error
    public static final String AUTHENTICATION_FAILED = "authentication_failed";

    // Purchasable datasource errors
    public static final String PURCHASABLE_DATASOURCE_UNABLE_TO_GET_MAP_BUNDLES_LIST = "purchasable_datasource_unable_to_get_map_bundles_list";

    // Application config service errors
    public static final String APPLICATION_CONFIG_UNABLE_TO_LOAD_FILE = "application_config_unable_to_load_file";

    // Local payment service
    public static final String IAP_UNABLE_TO_LOAD_PURCHASABLE_PRODUCTS = "iap_unable_to_load_purchasable_products";
    public static final String IAP_UNABLE_TO_VERIFY_IF_PRODUCT_PURCHASED = "iap_unable_to_verify_if_product_purchased";
    public static final String IAP_UNABLE_TO_BUY_PRODUCT = "iap_unable_to_buy_product";
    public static final String IAP_UNABLE_TO_RESTORE_PURCHASES = "iap_unable_to_restore_purchases";
    public static final String IAP_BUY_PRODUCT_CANCELLED = "iap_buy_product_cancelled";
    /**
     * The value joins already and purchased without an underscore, unlike its constant name, so
     * compare against the constant.
     */
    public static final String IAP_ALREADY_PURCHASED_PRODUCT = "iap_alreadypurchased_product";
    /**
     * Four factories share this code: iapBillingClientIsEmpty, iapBillingResponseError,
     * iapBillingClientRebondToServiceFailed and iapPendingPurchaseDidNotMatchAnyProductInStore.
     * Their errors are told apart only by the detail text.
     */
    public static final String IAP_BILLING_CLIENT_CODE = "billing_client";
    /**
     * Although it sits among the codes, this is a human-readable sentence. Within this class, only
     * iapBillingClientIsEmpty uses it, and it goes in the detail, not the code.
     */
    public static final String IAP_BILLING_CLIENT_NO_CONNECTION_STARTED = "No connection started. Billing client is empty.";

    // Photo
    public static final String PHOTO_UNABLE_TO_ACCESS_DEVICE_CAMERA = "photo_unable_to_access_device_camera";
    public static final String PHOTO_UNKNOWN_ERROR = "photo_unknown_error";

    // SQLite
    public static final String SQLITE_ERROR_WHILE_RUNNING_QUERY = "sqlite_error_while_running_query";

    // Prepackaged bundle
    public static final String PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_OMB = "prepackaged_bundle_unable_to_load_omb";
    /**
     * Both prepackaged codes take the bundle id as detail, so the code says what failed and the
     * detail says which bundle.
     */
    public static final String PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_ITEMS = "prepackaged_bundle_unable_to_load_items";

    // Services errors
    public static final String SERVICE_USER_ID_NOT_SPECIFIED = "user_id_not_specified";
    /**
     * The service codes have no group prefix, so a value such as user_id_not_specified gives no
     * hint of which service raised it.
     */
    public static final String SERVICE_PUBLISHER_ID_NOT_SPECIFIED = "publisher_id_not_specified";
    public static final String SERVICE_MAP_OBJECT_ID_NOT_SPECIFIED = "map_object_id_not_specified";
    public static final String SERVICE_FILENAME_NOT_SPECIFIED = "filename_not_specified";
    public static final String SERVICE_NOTHING_TO_WRITE = "nothing_to_write";

    // Workflow errors
    public static final String WORKFLOW_MISSING_ACTION_WITH_ID = "workflow_missing_action_with_id";

    // Map tilesets
    public static final String MAP_SERVICE_SAVING_INSTALLED_TILESET_FAILED = "map_service_saving_installed_tileset_failed";
    public static final String MAP_TILESET_INSTALLER_UNABLE_TO_SAVE_TILESET_FILE = "map_tileset_installer_unable_to_save_tileset_file";

    /**
     * It sits under the tileset heading but is raised by mapOfUnsupportedFormat with a null
     * detail, so the format itself is not recorded.
     */
    public static final String MAP_OF_UNSUPPORTED_FORMAT = "map_of_unsupported_format";

    // Authentication errors
    public static final String AUTH_USER_ALREADY_EXISTS = "auth_user_already_exists";
    public static final String AUTH_USER_ALREADY_EXISTS_FROM_FACEBOOK = "auth_user_already_exists_from_facebook";
    /**
     * The constant name says malformed, its factory is authInvalidEmail and the value says
     * invalid_email. All three refer to this one code.
     */
    public static final String AUTH_MALFORMED_EMAIL = "auth_invalid_email";
    public static final String AUTH_EMAIL_ALREADY_IN_USE = "auth_email_already_in_use";
    public static final String AUTH_ACCOUNT_DISABLED = "auth_account_disabled";
    public static final String AUTH_WEAK_PASSWORD = "auth_weak_password";
    public static final String AUTH_USER_NOT_FOUND = "auth_user_not_found";
    public static final String AUTH_WRONG_PASSWORD = "auth_wrong_password";
    public static final String AUTH_UNEXPECTED_ERROR = "auth_unexpected_error";
    public static final String AUTH_NOT_AUTHENTICATED = "auth_not_authenticated";

    // Map object status service
    public static final String MISSING_MANDATORY_PARAMETERS = "missing_mandatory_parameters";
    /**
     * This code and the two below have factories with no arguments, so none of these errors
     * carries request or payload detail.
     */
    public static final String MAP_OBJECT_STATUS_SERVICE_REQUEST_FAILED = "map_object_status_service_request_failed";
    public static final String MAP_OBJECT_STATUS_SERVICE_UNABLE_TO_PARSE_RESULT = "map_object_status_service_unable_to_parse_result";
    public static final String MAP_OBJECT_STATUS_SERVICE_CACHE_EXPIRED = "map_object_status_service_cache_expired";

    // Recent activities / equipment service
    public static final String EQUIPMENT_SERVICE_USER_MISSING_OR_ANONYMOUS = "equipment_service_user_missing_or_anonymous";
    public static final String RECORDED_ACTIVITY_SERVICE_USER_MISSING_OR_ANONYMOUS = "recorded_activity_service_user_missing_or_anonymous";
    public static final String RECORDED_ACTIVITY_SERVICE_USER_MISSING_INFO = "recorded_activity_service_user_missing_info";
    /**
     * Its value, missing_equipment, has no service prefix. The message group's code below uses the
     * same short form.
     */
    public static final String EQUIPMENT_SERVICE_MISSING_EQUIPMENT = "missing_equipment";

    // Message service
    public static final String MESSAGE_SERVICE_USER_MISSING_OR_ANONYMOUS = "message_service_user_missing_or_anonymous";
    /**
     * The name speaks of equipment, but the value is missing_message. It is raised by
     * messageServiceMissingEquipment with a null detail.
     */
    public static final String MESSAGE_SERVICE_MISSING_EQUIPMENT = "missing_message";

    // Ondago subscription errors (old)
    public static final String EVOUALA_JSON_SERVICE_ERROR = "evouala_json_service";
    /**
     * SUBSCRIPTION_ERROR and UNSUBSCRIPTION_ERROR are passed as the second constructor argument,
     * after a group code such as EVOUALA_JSON_SERVICE_ERROR or SUBSCRIPTION_SYSTEM_ERROR. Either
     * group code can therefore combine with either operation code.
     */
    public static final String SUBSCRIPTION_ERROR = "subscription_error";
    public static final String UNSUBSCRIPTION_ERROR = "unsubscription_error";

    // Ondago subscription system errors
    public static final String SUBSCRIPTION_SYSTEM_ERROR = "subscription_system";
    /**
     * Used with a fixed sentence by subscriptionServiceInvalidDeviceToken.
     */
    public static final String SUBSCRIPTION_SERVICE_ERROR = "subscription_service";
    public static final String SUBSCRIPTION_SERVER_ANSWER_ERROR = "subscription_server_answer_error";
    /**
     * Used with a fixed sentence by subscriptionManagerErrorNoMapContext.
     */
    public static final String SUBSCRIPTION_MANAGER_ERROR = "subscription_manager";

    // Map tileset creator
    public static final String MAP_TILESET_CREATOR_INVALID_MIN_ZOOM = "invalid_min_zoom";
    /**
     * Its factory takes no zoom values, so the error names the rule that was broken, not the
     * offending minimum and maximum.
     */
    public static final String MAP_TILESET_CREATOR_MAX_ZOOM_LOWER_THAN_MIN_ZOOM = "max_zoom_lower_than_min_zoom";
    public static final String MAP_TILESET_CREATOR_INVALID_COORDINATES = "invalid_coordinates";

    // Form binding
    public static final String FORM_BINDING_FIELD_IS_MANDATORY = "form_field_mandatory";
    /**
     * Both form codes take the field name as detail. One code serves every field, and the detail
     * tells which field failed.
     */
    public static final String FORM_BINDING_FIELD_IS_INVALID = "form_field_invalid";

    // Form handlers
    public static final String FORM_HANDLER_NULL = "form_handler_null";

    // Error grouping several failed errors
    public static final String PROMISE_ALL_FAILED = "promise_all_failed";

    // Network listener errors
    public static final String NETWORK_LISTENER_ALL_FAILED = "network_listener_all_failed";

    /**
     * This code and the reject codes below share the network_listener_ prefix with the grouping
     * code above. The local-not-found value spells out resource_not_found_locally.
     */
    public static final String NETWORK_LISTENER_TIMEOUT_EXCEEDED = "network_listener_timeout_exceeded";

    public static final String NETWORK_LISTENER_UNKNOWN_REJECT_ERROR = "network_listener_unknown_reject_error";
    public static final String NETWORK_LISTENER_LOCAL_NOT_FOUND = "network_listener_local_resource_not_found_locally";

    // Evouala REST API-related error codes and messages
    public static final String EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_TOPIC_ID = "Invalid topic id.";
    /**
     * The EVOUALA_REST_API_MESSAGE values are complete sentences ending in a full stop, suited to
     * detail text rather than to codes.
     */
    public static final String EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_GEOMETRY_PROVIDED = "Invalid geometry to subscribe.";
    public static final String EVOUALA_REST_API_MESSAGE_FOR_EMPTY_SERVER_URL = "No API server URL provided.";
    public static final String EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_TOPIC_ID_RETURNED = "Invalid topic id returned by API server.";

    // Evouala REST API-related error codes
    public static final String EVOUALA_SAVE_FAILED = "evouala_save_failed";

    // Routing service errors codes
    public static final String ROUTING_NO_SEGMENT = "no_segment";
    /**
     * All routing values except the timeout lack a routing_ prefix. So invalid_url here is a
     * different string from network_invalid_url above, and matching must use these constants.
     */
    public static final String ROUTING_TOO_BIG = "too_big";
    public static final String ROUTING_INVALID_URL = "invalid_url";
    public static final String ROUTING_INVALID_SERVICE = "invalid_service";
    public static final String ROUTING_INVALID_VERSION = "invalid_version";
    public static final String ROUTING_INVALID_OPTIONS = "invalid_options";
    public static final String ROUTING_INVALID_QUERY = "invalid_query";
    public static final String ROUTING_INVALID_VALUE = "invalid_value";
    /**
     * Raised by routingNullJSONMap. The method name says map while the value says value.
     */
    public static final String ROUTING_NULL_JSON_VALUE = "null_json_value";
    public static final String ROUTING_TIME_OUT_SERVER = "routing_time_out_server";

    // Google Sign In Error Codes
    public static final String GOOGLE_SIGN_IN_UNKNOWN_ERROR = "google_sign_in_unknown_error";
    /**
     * The four sign-in factories take no arguments and pass a null detail, so the underlying
     * sign-in failure reason is not stored in the error.
     */
    public static final String GOOGLE_SIGN_IN_NETWORK_ERROR = "google_sign_in_network_error";
    public static final String GOOGLE_SIGN_IN_CANCELLED = "google_sign_in_cancelled";
    public static final String GOOGLE_SIGN_IN_NO_ACCOUNT_FOUND = "google_sign_in_no_account_found";

    // Network errors
    // Error thrown when a uri is invalid
    public static OndagoError invalidUri() {
        // Unlike invalidUrl, this takes no argument and passes a null detail, so the text of the
        // bad URI is not recorded.
        return new OndagoError(CODE_NETWORK_INVALID_URI, null);
    }

    public static OndagoError invalidUrl(String url) {
        // The URL becomes the detail string. A null URL gives a null detail, since nothing is
        // checked here.
        return new OndagoError(CODE_NETWORK_INVALID_URL, url);
    }

    public static OndagoError downloadTimedOut(String url) {
        return new OndagoError(CODE_NETWORK_DOWNLOAD_TIMED_OUT, url);
    }

    public static OndagoError downloadCancelled(String url) {
        return new OndagoError(CODE_NETWORK_DOWNLOAD_CANCELLED, url);
    }

    public static OndagoError requestTimedOut(String url) {
        return new OndagoError(CODE_NETWORK_REQUEST_TIMED_OUT, url);
    }

    public static OndagoError unreachableUrl(String url) {
        return new OndagoError(CODE_NETWORK_UNREACHABLE_URL, url);
    }

    public static OndagoError unknownNetworkError(String url) {
        return new OndagoError(CODE_NETWORK_UNKNOWN_ERROR, url);
    }

    public static OndagoError networkManagerDisabled() {
        return new OndagoError(CODE_NETWORK_MANAGER_DISABLED, null);
    }

    public static OndagoError unableToConnect(String url) {
        return new OndagoError(CODE_NETWORK_UNABLE_TO_CONNECT, url);
    }

    public static OndagoError unableToEncodeRequestBody(String party) {
        return new OndagoError(CODE_NETWORK_UNABLE_TO_ENCODE_REQUEST_BODY, party);
    }

    public static OndagoError noNetworkConnection() {
        // Use this when no URL is at hand; the overload below records one under the same code.
        return new OndagoError(CODE_NETWORK_NO_NETWORK_CONNECTION, null);
    }

    public static OndagoError noNetworkConnection(String url) {
        return new OndagoError(CODE_NETWORK_NO_NETWORK_CONNECTION, url);
    }

    // File errors

    // Error thrown when there's not enough space left on the device
    public static OndagoError insufficientSpaceOnDevice() {
        return new OndagoError(CODE_FILE_INSUFFICIENT_SPACE_ON_DEVICE, null);
    }

    // Error thrown when unable to unzip data
    public static OndagoError unableToUnzipData() {
        return new OndagoError(CODE_FILE_UNABLE_TO_UNZIP_DATA, null);
    }

    // Error thrown when specified folder is not a folder
    public static OndagoError notAFolder(String folder) {
        // The detail is the folder value exactly as the caller passes it, including null.
        return new OndagoError(CODE_FILE_NOT_A_FOLDER, folder);
    }

    // Error thrown when unable to delete a folder
    public static OndagoError unableToDeleteFolder(String folder) {
        return new OndagoError(CODE_FILE_UNABLE_TO_DELETE_FOLDER, folder);
    }

    // Error thrown when unable to delete a file
    public static OndagoError unableToDeleteFile(String file) {
        return new OndagoError(CODE_FILE_UNABLE_TO_DELETE_FILE, file);
    }

    // Error thrown when unable to save installed bundles file
    public static OndagoError unableToSaveInstalledBundlesFile() {
        return new OndagoError(CODE_FILE_UNABLE_TO_SAVE_INSTALLED_BUNDLES_FILE, null);
    }

    // Error thrown when unable to read a file
    public static OndagoError unableToReadFile(String file) {
        return new OndagoError(CODE_FILE_UNABLE_TO_READ_FILE, file);
    }

    // Error thrown when unable to write a file
    public static OndagoError unableToWriteFile(String file) {
        return new OndagoError(CODE_FILE_UNABLE_TO_WRITE_FILE, file);
    }


    // Parse errors

    // Error thrown when unable to get content through a parse data service
    public static OndagoError parseDataServiceCallFailed(String url) {
        // Passes the URL as detail, whereas parseDataServiceNoContentReceived below has none.
        return new OndagoError(CODE_PARSE_DATA_SERVICE_CALL_FAILED, url);
    }

    public static OndagoError parseDataServiceNoContentReceived() {
        return new OndagoError(CODE_PARSE_DATA_SERVICE_NO_CONTENT_RECEIVED, null);
    }

    public static OndagoError bundleUpdateFailedPleaseReinstall() {
        return new OndagoError(BUNDLE_UPDATE_FAILED_PLEASE_REINSTALL, null);
    }

    public static OndagoError bundleUpdateFailedUpdateUninstalledBundle(){
        return new OndagoError(BUNDLE_UPDATE_FAILED_TRYING_UPDATE_UNINSTALLED_BUNDLE, null);
    }

    /**
     * Error thrown when unable to rename a folder
     * @param orignalFolderName orignal folder name
     * @param newFolderName new folder name
     * @return the error describing the failed rename
     */
    public static OndagoError unableToRenameFolder(String orignalFolderName, String newFolderName) {
        // String concatenation turns null into the text null. The arguments maps and maps_old give
        // the detail maps to maps_old, while a and null give a to null.
        return new OndagoError(CODE_FILE_UNABLE_TO_RENAME_FOLDER, orignalFolderName + " to " + newFolderName);
    }

    public static OndagoError unableToParseJSON(String message) {
        // The message is the detail, so whatever parser text the caller passes, including null, is
        // carried as is.
        return new OndagoError(CODE_JSON_UNABLE_TO_PARSE, message);
    }

    public static OndagoError unableToSaveMapBundleItemsFile() {
        return new OndagoError(BUNDLE_UNABLE_TO_SAVE_MAP_BUNDLE_ITEMS_FILE, null);
    }

    public static OndagoError unableToLoadMapBundleIcon(String iconUrl) {
        return new OndagoError(BUNDLE_UNABLE_TO_LOAD_ICON, iconUrl);
    }

    public static OndagoError mapOfUnsupportedFormat() {
        return new OndagoError(MAP_OF_UNSUPPORTED_FORMAT, null);
    }

    public static OndagoError awsS3TryingToCallS3WithInvalidUrl(String objectID) {
        return new OndagoError(AWS_S3_TRYING_TO_CALL_S3_WITH_INVALID_URL, objectID);
    }

    public static OndagoError awsS3ContentManagerNotReady() {
        return new OndagoError(AWS_S3_CONTENT_MANAGER_NOT_READY, null);
    }

    public static OndagoError awsS3ErrorWhileDownloading(String key) {
        // The object key becomes the detail, which lets a log show which download failed.
        return new OndagoError(AWS_S3_ERROR_WHILE_DOWNLOADING, key);
    }

    public static OndagoError awsS3ErrorOpeningDownloadedLocalFile() {
        return new OndagoError(AWS_S3_ERROR_OPENING_DOWNLOADED_LOCAL_FILE, null);
    }

    public static OndagoError bannerDatasourceInvalidResponse() {
        return new OndagoError(BANNER_DATASOURCE_INVALID_RESPONSE, null);
    }

    public static OndagoError trailHubUnableToLoadActivitySummary() {
        return new OndagoError(TRAILHUB_UNABLE_TO_LOAD_ACTIVITY_SUMMARY, null);
    }

    public static OndagoError trailHubReceivedEmptyOrInvalidResult() {
        return new OndagoError(TRAILHUB_RECEIVED_EMPTY_OR_INVALID_RESULT, null);
    }

    public static OndagoError trailHubMissingAPIKey() {
        return new OndagoError(TRAILHUB_MISSING_API_KEY, null);
    }

    public static OndagoError firebaseErrorWriting(int code, String string, String message) {
        // Builds one detail string from all three arguments. For example, 7, PERMISSION and denied
        // give Code: 7 --- Detail: PERMISSION --- Message: denied. A null string or message
        // appears as the word null.
        return new OndagoError(FIREBASE_ERROR_WRITING, "Code: " + code + " --- Detail: " + string + " --- Message: " + message);
    }

    public static OndagoError firebaseErrorReading(int code, String message) {
        // Same layout as firebaseErrorWriting without the Detail part: code 3 and message offline
        // give Code: 3 --- Message: offline.
        return new OndagoError(FIREBASE_ERROR_READING, "Code: " + code + " --- Message: " + message);
    }

    public static OndagoError firebaseQueryTimeout() {
        return new OndagoError(FIREBASE_QUERY_TIMEOUT, null);
    }

    public static OndagoError firebaseCouldNotEnableNetwork() {
        return new OndagoError(FIREBASE_ENABLE_NETWORK_UNSUCCESSFUL, "Could not enable network for database.");
    }

    public static OndagoError firebaseFileNotFound(String path) {
        // The path becomes the detail, so one code covers every missing file.
        return new OndagoError(FIREBASE_FILE_NOT_FOUND, path);
    }

    public static OndagoError shareLocationStartListeningNotLoggedIn(String callerClassName) {
        // The detail is the caller's class name, so the error records where listening was
        // attempted rather than who the user was.
        return new OndagoError(SHARE_LOCATION_FAIL_START_LISTENING_NOT_LOGGED_IN, callerClassName);
    }

    public static OndagoError userDatasourceUnableToLoadUserInformation() {
        return new OndagoError(USER_DATASOURCE_UNABLE_TO_LOAD_USER_INFORMATION, null);
    }

    public static OndagoError userDatasourceUnableToSaveUserInformation() {
        return new OndagoError(USER_DATASOURCE_UNABLE_TO_SAVE_USER_INFORMATION, null);
    }

    public static OndagoError eventDatasourceAttendeeNotFound(String attendeeID) {
        return new OndagoError(EVENT_DATASOURCE_ATTENDEE_NOT_FOUND, attendeeID);
    }

    public static OndagoError authenticationFailed(int code, String message) {
        // Joins code and message with a spaced hyphen. For example, 17 and bad token give 17 - bad
        // token, and a null message gives 17 - null.
        return new OndagoError(AUTHENTICATION_FAILED, code + " - " + message);
    }

    public static OndagoError purchableUnableToGetMapBundlesList(String message) {
        return new OndagoError(PURCHASABLE_DATASOURCE_UNABLE_TO_GET_MAP_BUNDLES_LIST, message);
    }

    public static OndagoError applicationConfigUnableToLoadFile() {
        return new OndagoError(APPLICATION_CONFIG_UNABLE_TO_LOAD_FILE, null);
    }

    public static OndagoError iapUnableToLoadPurchasableProducts() {
        return new OndagoError(IAP_UNABLE_TO_LOAD_PURCHASABLE_PRODUCTS, null);
    }

    public static OndagoError iapUnableToVerifyIfProductIsPurchased() {
        return new OndagoError(IAP_UNABLE_TO_VERIFY_IF_PRODUCT_PURCHASED, null);
    }

    public static OndagoError iapUnableToBuyProduct(String message) {
        // Of the load, verify, buy and restore factories, only this one carries a message. The
        // other three pass null.
        return new OndagoError(IAP_UNABLE_TO_BUY_PRODUCT, message);
    }

    public static OndagoError iapUnableToRestorePurchases() {
        return new OndagoError(IAP_UNABLE_TO_RESTORE_PURCHASES, null);
    }

    public static OndagoError iapBuyProductCancelled() {
        // Cancellation has its own code, so callers can tell it apart from iapUnableToBuyProduct
        // without reading the detail.
        return new OndagoError(IAP_BUY_PRODUCT_CANCELLED, null);
    }

    public static OndagoError iapAlreadyPurchasedProduct(String sku) {
        // The SKU is the detail, so the code marks the product as already purchased and the detail
        // says which product.
        return new OndagoError(IAP_ALREADY_PURCHASED_PRODUCT, sku);
    }

    public static OndagoError iapBillingClientIsEmpty() {
        return new OndagoError(IAP_BILLING_CLIENT_CODE, IAP_BILLING_CLIENT_NO_CONNECTION_STARTED);
    }

    public static OndagoError iapBillingResponseError(String msg, String debugMsg) {
        // The only factory here that passes three arguments: the code, a detail prefixed with
        // Billing response:, and the debug message as a separate third value. For example, a msg
        // of ERROR gives the detail Billing response: ERROR.
        return new OndagoError(IAP_BILLING_CLIENT_CODE, "Billing response: " + msg, debugMsg);
    }

    public static OndagoError iapBillingClientRebondToServiceFailed(String msg) {
        // Wraps msg in a sentence that ends with a full stop. For example, poor gives Failed to
        // rebond to service. Current connexion quality: poor.
        return new OndagoError(IAP_BILLING_CLIENT_CODE, "Failed to rebond to service. Current connexion quality: " + msg + ".");
    }

    public static OndagoError iapPendingPurchaseDidNotMatchAnyProductInStore() {
        // A fixed detail. Since the billing code is shared, only this sentence marks the
        // pending-purchase case.
        return new OndagoError(IAP_BILLING_CLIENT_CODE, "Pending purchase did not match any provided by the store.");
    }

    public static OndagoError photoUnableToAccessDeviceCamera() {
        return new OndagoError(PHOTO_UNABLE_TO_ACCESS_DEVICE_CAMERA, null);
    }

    public static OndagoError photoUnknownError() {
        return new OndagoError(PHOTO_UNKNOWN_ERROR, null);
    }

    public static OndagoError sqliteErrorWhileRunningQuery() {
        // No query text is passed, so the failing statement is not part of the error.
        return new OndagoError(SQLITE_ERROR_WHILE_RUNNING_QUERY, null);
    }

    public static OndagoError prepackagedBundleUnableToLoadOMB(String bundleID) {
        return new OndagoError(PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_OMB, bundleID);
    }

    public static OndagoError prepackagedBundleUnableToLoadItems(String bundleID) {
        return new OndagoError(PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_ITEMS, bundleID);
    }

    public static OndagoError userIdNotSpecified() {
        // The service precondition factories take no arguments; the code itself names the missing
        // input.
        return new OndagoError(SERVICE_USER_ID_NOT_SPECIFIED, null);
    }

    public static OndagoError publisherIdNotSpecified() {
        return new OndagoError(SERVICE_PUBLISHER_ID_NOT_SPECIFIED, null);
    }

    public static OndagoError mapObjectIdNotSpecified() {
        return new OndagoError(SERVICE_MAP_OBJECT_ID_NOT_SPECIFIED, null);
    }

    public static OndagoError filenameNotSpecified() {
        return new OndagoError(SERVICE_FILENAME_NOT_SPECIFIED, null);
    }

    public static OndagoError nothingToWrite() {
        return new OndagoError(SERVICE_NOTHING_TO_WRITE, null);
    }

    public static OndagoError workflowMissingActionWithId(String id) {
        // The id of the missing action is the detail.
        return new OndagoError(WORKFLOW_MISSING_ACTION_WITH_ID, id);
    }

    public static OndagoError savingInstalledTilesetFailed() {
        return new OndagoError(MAP_SERVICE_SAVING_INSTALLED_TILESET_FAILED, null);
    }

    public static OndagoError unableToSaveMapTilesetFile() {
        return new OndagoError(MAP_TILESET_INSTALLER_UNABLE_TO_SAVE_TILESET_FILE, null);
    }

    public static OndagoError authUserAlreadyExists() {
        return new OndagoError(AUTH_USER_ALREADY_EXISTS, null);
    }

    public static OndagoError authUserAlreadyExistsFromFacebook() {
        return new OndagoError(AUTH_USER_ALREADY_EXISTS_FROM_FACEBOOK, null);
    }

    public static OndagoError authInvalidEmail() {
        return new OndagoError(AUTH_MALFORMED_EMAIL, null);
    }

    public static OndagoError authEmailAlreadyInUse() {
        return new OndagoError(AUTH_EMAIL_ALREADY_IN_USE, null);
    }

    public static OndagoError authAccountDisabled() {
        return new OndagoError(AUTH_ACCOUNT_DISABLED, null);
    }

    public static OndagoError authWeakPassword() {
        return new OndagoError(AUTH_WEAK_PASSWORD, null);
    }

    public static OndagoError authWrongPassword() {
        // Wrong password and unknown user have separate codes. Both pass null, so these factories
        // put no credential text in the error.
        return new OndagoError(AUTH_WRONG_PASSWORD, null);
    }

    public static OndagoError authUserNotFound() {
        return new OndagoError(AUTH_USER_NOT_FOUND, null);
    }

    public static OndagoError authUnexpectedError() {
        return new OndagoError(AUTH_UNEXPECTED_ERROR, null);
    }

    public static OndagoError authNotAuthenticated() {
        return new OndagoError(AUTH_NOT_AUTHENTICATED, null);
    }

    public static OndagoError missingMandatoryParameters() {
        return new OndagoError(MISSING_MANDATORY_PARAMETERS, null);
    }

    public static OndagoError mapObjectStatusServiceRequestFailed() {
        return new OndagoError(MAP_OBJECT_STATUS_SERVICE_REQUEST_FAILED, null);
    }

    public static OndagoError mapObjectStatusServiceUnableToParseResult() {
        return new OndagoError(MAP_OBJECT_STATUS_SERVICE_UNABLE_TO_PARSE_RESULT, null);
    }

    public static OndagoError mapObjectStatusServiceCacheExpired() {
        return new OndagoError(MAP_OBJECT_STATUS_SERVICE_CACHE_EXPIRED, null);
    }

    public static OndagoError equipmentServiceUserMissingOrAnonymous() {
        return new OndagoError(EQUIPMENT_SERVICE_USER_MISSING_OR_ANONYMOUS, null);
    }

    public static OndagoError recordedActivityServiceUserMissingOrAnonymous() {
        return new OndagoError(RECORDED_ACTIVITY_SERVICE_USER_MISSING_OR_ANONYMOUS, null);
    }

    public static OndagoError recordedActivityServiceUserMissingInfo() {
        return new OndagoError(RECORDED_ACTIVITY_SERVICE_USER_MISSING_INFO, null);
    }

    public static OndagoError equipmentServiceMissingEquipment() {
        return new OndagoError(EQUIPMENT_SERVICE_MISSING_EQUIPMENT, null);
    }

    public static OndagoError messageServiceUserMissingOrAnonymous() {
        return new OndagoError(MESSAGE_SERVICE_USER_MISSING_OR_ANONYMOUS, null);
    }

    public static OndagoError messageServiceMissingEquipment() {
        return new OndagoError(MESSAGE_SERVICE_MISSING_EQUIPMENT, null);
    }

    public static OndagoError evoualaJSONServiceSubscriptionError(String details, NotificationTopic topic) {
        // Passes four arguments: the group code, the operation code SUBSCRIPTION_ERROR in the
        // second slot, the caller's details, and the topic. The topic that failed therefore
        // travels with the error.
        return new OndagoError(EVOUALA_JSON_SERVICE_ERROR, SUBSCRIPTION_ERROR, details, topic);
    }

    public static OndagoError evoualaJSONServiceUnsubscriptionError(String details, NotificationTopic topic) {
        // Identical to the subscription variant above except that UNSUBSCRIPTION_ERROR fills the
        // second slot.
        return new OndagoError(EVOUALA_JSON_SERVICE_ERROR, UNSUBSCRIPTION_ERROR, details, topic);
    }

    public static OndagoError subscriptionSystemSubscriptionError(String details, NotificationTopic topic) {
        // Same shape as the two methods above, with SUBSCRIPTION_SYSTEM_ERROR as the group code.
        // Together these four methods cover two groups by two operations.
        return new OndagoError(SUBSCRIPTION_SYSTEM_ERROR, SUBSCRIPTION_ERROR, details, topic);
    }

    public static OndagoError subscriptionSystemUnsubscriptionError(String details, NotificationTopic topic) {
        return new OndagoError(SUBSCRIPTION_SYSTEM_ERROR, UNSUBSCRIPTION_ERROR, details, topic);
    }

    public static OndagoError subscriptionServiceInvalidDeviceToken() {
        return new OndagoError(SUBSCRIPTION_SERVICE_ERROR, "Invalid device token.");
    }

    public static OndagoError subscriptionManagerErrorNoMapContext() {
        return new OndagoError(SUBSCRIPTION_MANAGER_ERROR, "There is no map context to subscribe to.");
    }

    public static OndagoError mapTilesetCreatorInvalidMinZoom() {
        return new OndagoError(MAP_TILESET_CREATOR_INVALID_MIN_ZOOM, null);
    }

    public static OndagoError mapTilesetCreatorMaxZoomLowerThanMinZoom() {
        return new OndagoError(MAP_TILESET_CREATOR_MAX_ZOOM_LOWER_THAN_MIN_ZOOM, null);
    }

    public static OndagoError mapTilesetCreatorInvalidCoordinates() {
        return new OndagoError(MAP_TILESET_CREATOR_INVALID_COORDINATES, null);
    }

    public static OndagoError formFieldIsMandatory(String fieldName) {
        return new OndagoError(FORM_BINDING_FIELD_IS_MANDATORY, fieldName);
    }

    public static OndagoError formFieldIsInvallid(String fieldName) {
        // Same as formFieldIsMandatory but with the invalid-field code. The field name is again
        // the detail.
        return new OndagoError(FORM_BINDING_FIELD_IS_INVALID, fieldName);
    }

    public static OndagoError formHandlerNull() {
        return new OndagoError(FORM_HANDLER_NULL, null);
    }

    public static OndagoError promiseAllFailed(List<OndagoError> errors, Object data) {
        // Uses the four-argument constructor with a null second argument, the list of failed
        // errors and a payload, so one error carries every child failure. Nothing here checks the
        // list, so an empty or null list still yields a promise_all_failed error.
        return new OndagoError(PROMISE_ALL_FAILED, null, errors, data);
    }

    public static OndagoError networkListenerAllFailed(List<OndagoError> errors, Object data) {
        // Same layout as promiseAllFailed but under the network listener code, with the list and
        // payload passed through unchecked.
        return new OndagoError(NETWORK_LISTENER_ALL_FAILED, null, errors, data);
    }

    public static OndagoError networkListenerTimeoutExceeded() {
        return new OndagoError(NETWORK_LISTENER_TIMEOUT_EXCEEDED, null);
    }

    public static OndagoError networkUnknownRejectError() {
        return new OndagoError(NETWORK_LISTENER_UNKNOWN_REJECT_ERROR, null);
    }

    public static OndagoError networkNotFoundRejectError() {
        // The method name speaks of the network, while the code is the local-resource-not-found
        // value.
        return new OndagoError(NETWORK_LISTENER_LOCAL_NOT_FOUND, null);
    }

    /**
     * OndagoErrors modeled on Evouala REST API
     */
    public static OndagoError evoualaSaveFailed(String message) {
        // The caller's message becomes the detail as given, including null.
        return new OndagoError(EVOUALA_SAVE_FAILED, message);
    }

    /**
     * Routing service errors
     */
    public static OndagoError routingNoSegment() {
        // Each routing factory takes no argument and passes null, so the code alone describes the
        // failure.
        return new OndagoError(ROUTING_NO_SEGMENT, null);
    }

    public static OndagoError routingTooBig() {
        return new OndagoError(ROUTING_TOO_BIG, null);
    }

    public static OndagoError routingInvalidUrl() {
        return new OndagoError(ROUTING_INVALID_URL, null);
    }

    public static OndagoError routingInvalidService() {
        return new OndagoError(ROUTING_INVALID_SERVICE, null);
    }

    public static OndagoError routingInvalidVersion() {
        return new OndagoError(ROUTING_INVALID_VERSION, null);
    }

    public static OndagoError routingInvalidOptions() {
        return new OndagoError(ROUTING_INVALID_OPTIONS, null);
    }

    public static OndagoError routingInvalidQuery() {
        return new OndagoError(ROUTING_INVALID_QUERY, null);
    }

    public static OndagoError routingInvalidValue() {
        return new OndagoError(ROUTING_INVALID_VALUE, null);
    }

    public static OndagoError routingNullJSONMap() {
        return new OndagoError(ROUTING_NULL_JSON_VALUE, null);
    }

    public static OndagoError routingTimeOutServer() {
        return new OndagoError(ROUTING_TIME_OUT_SERVER, null);
    }

    public static OndagoError googleSignInNetworkError() {
        return new OndagoError(GOOGLE_SIGN_IN_NETWORK_ERROR, null);
    }

    public static OndagoError googleSignInCancelled() {
        return new OndagoError(GOOGLE_SIGN_IN_CANCELLED, null);
    }

    public static OndagoError googleSignInUnknownError() {
        return new OndagoError(GOOGLE_SIGN_IN_UNKNOWN_ERROR, null);
    }

    public static OndagoError googleSignInNoGoogleAccountFound() {
        // The last of the sign-in factories; like the others, it passes a null detail.
        return new OndagoError(GOOGLE_SIGN_IN_NO_ACCOUNT_FOUND, null);
    }

}
