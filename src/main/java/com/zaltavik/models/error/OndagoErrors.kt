/*
 * Defines the string error codes used across the program and factory functions that wrap each code
 * in an OndagoError. Everything lives in the companion object, so codes and factories are reached
 * through the class name without an instance. Most factories pass the code first and then one
 * detail value, which is a URL, path, id, message or null. A few build the detail text from
 * several parameters, and some pass extra arguments for sub-errors, partial results, debug
 * information or a notification topic. There is no shared state: each factory constructs a new
 * error from its arguments, so calls can come in any order. Several codes are shared by more than
 * one factory and are then told apart by the arguments that follow the code.
 */
package com.zaltavik.models.error

import com.zaltavik.models.notification.NotificationTopic

/**
 * This class gathers all possible error codes types and some static constructs for creating
 * common errors.
 */
class OndagoErrors {
    companion object {
        //region Array
        const val PROMISE_ALL_FAILED = "promise_all_failed"
        /**
         * Both arguments are nullable and are forwarded unchanged as the third and fourth
         * constructor arguments; with two failures and one success, a caller would pass the two
         * errors and the successful value.
         */
        fun promiseAllFailed(subErrors: List<OndagoError>?, successfulData: Any?): OndagoError {
            return OndagoError(PROMISE_ALL_FAILED, null, subErrors, successfulData)
        }

        const val NETWORK_LISTENER_ALL_FAILED = "network_listener_all_failed"
        /**
         * Same four-argument shape as promiseAllFailed; only the code differs, and it is the one
         * field that tells the two aggregate failures apart.
         */
        fun networkListenerAllFailed(subErrors: List<OndagoError>?, successfulData: Any?): OndagoError {
            return OndagoError(NETWORK_LISTENER_ALL_FAILED, null, subErrors, successfulData)
        }
        //endregion

        //region Network
        const val CODE_NETWORK_INVALID_URI = "network_invalid_uri"
        /**
         * Takes no argument and records no detail, unlike invalidUrl below, which keeps the given
         * URL; the two codes are distinct strings ending in uri and url.
         */
        fun invalidUri(): OndagoError {
            return OndagoError(CODE_NETWORK_INVALID_URI, null)
        }

        const val CODE_NETWORK_INVALID_URL = "network_invalid_url"
        fun invalidUrl(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_INVALID_URL, url)
        }

        /**
         * The stored code is "network_download_time_out", worded differently from the constant
         * name, so anything comparing raw strings must use that value or the constant itself.
         */
        const val CODE_NETWORK_DOWNLOAD_TIMED_OUT = "network_download_time_out"
        fun downloadTimedOut(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_DOWNLOAD_TIMED_OUT, url)
        }

        const val CODE_NETWORK_DOWNLOAD_CANCELLED = "network_download_cancelled"
        fun downloadCancelled(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_DOWNLOAD_CANCELLED, url)
        }

        /**
         * Kept separate from the download timeout code above, so a timed-out request and a
         * timed-out download differ by code while both keep the URL as detail.
         */
        const val CODE_NETWORK_REQUEST_TIMED_OUT = "network_request_timed_out"
        fun requestTimedOut(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_REQUEST_TIMED_OUT, url)
        }

        const val CODE_NETWORK_UNREACHABLE_URL = "network_unreachable_url"
        fun unreachableUrl(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_UNREACHABLE_URL, url)
        }

        const val CODE_NETWORK_UNKNOWN_ERROR = "network_unknown_error"
        fun unknownNetworkError(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_UNKNOWN_ERROR, url)
        }

        const val CODE_NETWORK_MANAGER_DISABLED = "network_manager_disabled"
        /**
         * No parameter, so the error carries only its code and a null detail.
         */
        fun networkManagerDisabled(): OndagoError {
            return OndagoError(CODE_NETWORK_MANAGER_DISABLED, null)
        }

        const val CODE_NETWORK_UNABLE_TO_CONNECT = "network_unable_to_connect"
        fun unableToConnect(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_UNABLE_TO_CONNECT, url)
        }

        const val CODE_NETWORK_UNABLE_TO_ENCODE_REQUEST_BODY = "network_unable_to_encode_request_body"
        fun unableToEncodeRequestBody(url: String?): OndagoError {
            return OndagoError(CODE_NETWORK_UNABLE_TO_ENCODE_REQUEST_BODY, url)
        }

        const val CODE_NETWORK_NO_NETWORK_CONNECTION = "network_no_network_connection"
        /**
         * The no-argument overload and the detail overload share one code; calling
         * noNetworkConnection(null) gives the same code and detail as noNetworkConnection().
         */
        fun noNetworkConnection(): OndagoError {
            return OndagoError(CODE_NETWORK_NO_NETWORK_CONNECTION, null)
        }

        fun noNetworkConnection(detail: String?): OndagoError {
            return OndagoError(CODE_NETWORK_NO_NETWORK_CONNECTION, detail)
        }
        //endregion

        //region File
        const val CODE_FILE_INSUFFICIENT_SPACE_ON_DEVICE = "file_insufficient_space"
        /**
         * The file factories that name a target put its path in the detail slot; insufficient
         * space, the unzip failure and the installed bundles file record no detail.
         */
        fun insufficientSpaceOnDevice(): OndagoError {
            return OndagoError(CODE_FILE_INSUFFICIENT_SPACE_ON_DEVICE, null)
        }

        const val CODE_FILE_UNABLE_TO_UNZIP_DATA = "file_unable_to_unzip_data"
        fun unableToUnzipData(): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_UNZIP_DATA, null)
        }

        const val CODE_FILE_NOT_A_FOLDER = "file_not_a_folder"
        fun notAFolder(filePath: String?): OndagoError {
            return OndagoError(CODE_FILE_NOT_A_FOLDER, filePath)
        }

        /**
         * Folder and file deletion have separate codes, and each factory carries the path it was
         * given, which may be null.
         */
        const val CODE_FILE_UNABLE_TO_DELETE_FOLDER = "file_unable_to_delete_folder"
        fun unableToDeleteFolder(folderPath: String?): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_DELETE_FOLDER, folderPath)
        }

        const val CODE_FILE_UNABLE_TO_DELETE_FILE = "file_unable_to_delete_file"
        fun unableToDeleteFile(filePath: String?): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_DELETE_FILE, filePath)
        }

        const val CODE_FILE_UNABLE_TO_SAVE_INSTALLED_BUNDLES_FILE =
            "file_unable_to_save_installed_bundles_file"
        fun unableToSaveInstalledBundlesFile(): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_SAVE_INSTALLED_BUNDLES_FILE, null)
        }

        /**
         * Read and write failures use separate codes, and both keep the file path as detail.
         */
        const val CODE_FILE_UNABLE_TO_READ_FILE = "file_unable_to_read_file"
        fun unableToReadFile(filePath: String?): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_READ_FILE, filePath)
        }

        const val CODE_FILE_UNABLE_TO_WRITE_FILE = "file_unable_to_write_file"
        fun unableToWriteFile(filePath: String?): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_WRITE_FILE, filePath)
        }
        //endregion

        //region ParseDataService
        const val CODE_PARSE_DATA_SERVICE_CALL_FAILED = "parse_data_service_call_failed"
        /**
         * Unlike the network factories, the detail here is the error message passed in rather than
         * a URL.
         */
        fun parseDataServiceCallFailed(errorMessage: String?): OndagoError {
            return OndagoError(CODE_PARSE_DATA_SERVICE_CALL_FAILED, errorMessage)
        }

        const val CODE_PARSE_DATA_SERVICE_NO_CONTENT_RECEIVED = "parse_data_service_no_content_received"
        fun parseDataServiceNoContentReceived(): OndagoError {
            return OndagoError(CODE_PARSE_DATA_SERVICE_NO_CONTENT_RECEIVED, null)
        }
        //endregion

        //region Bundle
        const val BUNDLE_UPDATE_FAILED_PLEASE_REINSTALL = "bundle_update_failed_please_reinstall"
        /**
         * Neither bundle update factory accepts any argument, so these errors carry a code and a
         * null detail only.
         */
        fun bundleUpdateFailedPleaseReinstall(): OndagoError {
            return OndagoError(BUNDLE_UPDATE_FAILED_PLEASE_REINSTALL, null)
        }

        const val BUNDLE_UPDATE_FAILED_TRYING_UPDATE_UNINSTALLED_BUNDLE = "bundle_update_failed_update_uninstalled_bundle"
        fun bundleUpdateFailedUpdateUninstalledBundle(): OndagoError {
            return OndagoError(BUNDLE_UPDATE_FAILED_TRYING_UPDATE_UNINSTALLED_BUNDLE, null)
        }

        const val CODE_FILE_UNABLE_TO_RENAME_FOLDER = "file_unable_to_rename_folder"
        /**
         * Both paths are non-null and are joined into one detail string, so /a/old and /a/new
         * yield "/a/old to /a/new". The code carries the file_ prefix although it sits in the
         * Bundle region.
         */
        fun unableToRenameFolder(initialPath: String, newPath: String): OndagoError {
            return OndagoError(CODE_FILE_UNABLE_TO_RENAME_FOLDER, "$initialPath to $newPath")
        }

        const val CODE_JSON_UNABLE_TO_PARSE = "json_unable_to_parse"
        /**
         * The document text given becomes the detail exactly as passed, and it may be null.
         */
        fun unableToParseJSON(document: String?): OndagoError {
            return OndagoError(CODE_JSON_UNABLE_TO_PARSE, document)
        }

        const val BUNDLE_UNABLE_TO_SAVE_MAP_BUNDLE_ITEMS_FILE = "bundle_unable_to_save_map_bundle_items_file"
        fun unableToSaveMapBundleItemsFile(): OndagoError {
            return OndagoError(BUNDLE_UNABLE_TO_SAVE_MAP_BUNDLE_ITEMS_FILE, null)
        }

        const val BUNDLE_UNABLE_TO_LOAD_ICON = "bundle_unable_to_load_icon"
        /**
         * The stored code reads bundle_unable_to_load_icon; the url argument, possibly null,
         * becomes the detail.
         */
        fun unableToLoadMapBundleIcon(url: String?): OndagoError {
            return OndagoError(BUNDLE_UNABLE_TO_LOAD_ICON, url)
        }

        const val MAP_OF_UNSUPPORTED_FORMAT = "map_of_unsupported_format"
        fun mapOfUnsupportedFormat(): OndagoError {
            return OndagoError(MAP_OF_UNSUPPORTED_FORMAT, null)
        }
        //endregion

        //region AWSS3
        const val AWS_S3_TRYING_TO_CALL_S3_WITH_INVALID_URL =
            "aws_s3_trying_to_call_s3_with_invalid_url"
        /**
         * The AWS S3 factories split by what failed: the invalid URL error keeps the URL, the
         * download error keeps a message, and the other two record no detail.
         */
        fun awsS3TryingToCallS3WithInvalidUrl(url: String?): OndagoError {
            return OndagoError(AWS_S3_TRYING_TO_CALL_S3_WITH_INVALID_URL, url)
        }

        const val AWS_S3_CONTENT_MANAGER_NOT_READY = "aws_s3_content_manager_not_ready"
        fun awsS3ContentManagerNotReady(): OndagoError {
            return OndagoError(AWS_S3_CONTENT_MANAGER_NOT_READY, null)
        }

        const val AWS_S3_ERROR_WHILE_DOWNLOADING = "aws_s3_error_while_downloading"
        fun awsS3ErrorWhileDownloading(message: String?): OndagoError {
            return OndagoError(AWS_S3_ERROR_WHILE_DOWNLOADING, message)
        }

        const val AWS_S3_ERROR_OPENING_DOWNLOADED_LOCAL_FILE =
            "aws_s3_error_opening_downloaded_local_file"
        fun awsS3ErrorOpeningDownloadedLocalFile(): OndagoError {
            return OndagoError(AWS_S3_ERROR_OPENING_DOWNLOADED_LOCAL_FILE, null)
        }
        //endregion

        //region Datasource
        const val BANNER_DATASOURCE_INVALID_RESPONSE = "banner_datasource_invalid_response"
        /**
         * The datasource factories in this region take no parameters and leave the detail null.
         */
        fun bannerDatasourceInvalidResponse(): OndagoError {
            return OndagoError(BANNER_DATASOURCE_INVALID_RESPONSE, null)
        }

        const val TRAILHUB_UNABLE_TO_LOAD_ACTIVITY_SUMMARY = "trailhub_unable_to_load_activity_summary"
        fun trailHubUnableToLoadActivitySummary(): OndagoError {
            return OndagoError(TRAILHUB_UNABLE_TO_LOAD_ACTIVITY_SUMMARY, null)
        }

        const val TRAILHUB_RECEIVED_EMPTY_OR_INVALID_RESULT = "trailhub_received_empty_or_invalid_result"
        fun trailHubReceivedEmptyOrInvalidResult(): OndagoError {
            return OndagoError(TRAILHUB_RECEIVED_EMPTY_OR_INVALID_RESULT, null)
        }

        const val TRAILHUB_MISSING_API_KEY = "trailhub_missing_api_key"
        fun trailHubMissingAPIKey(): OndagoError {
            return OndagoError(TRAILHUB_MISSING_API_KEY, null)
        }
        //endregion

        //region Firebase
        const val FIREBASE_ERROR_WRITING =
            "firebase_error_writing"
        /**
         * All three arguments are non-null and are folded into one detail; code 7, detail "denied"
         * and message "no access" give "Code: 7 --- Detail: denied --- Message: no access".
         */
        fun firebaseErrorWriting(code: Int, detail: String, message: String): OndagoError {
            return OndagoError(FIREBASE_ERROR_WRITING, "Code: $code --- Detail: $detail --- Message: $message")
        }

        const val FIREBASE_ERROR_READING =
            "firebase_error_reading"
        /**
         * Same format as the writing error but without the Detail part; code 3 and message "busy"
         * give "Code: 3 --- Message: busy".
         */
        fun firebaseErrorReading(code: Int, message: String): OndagoError {
            return OndagoError(FIREBASE_ERROR_READING, "Code: $code --- Message: $message")
        }

        const val FIREBASE_QUERY_TIMEOUT = "firebase_query_timeout"
        fun firebaseQueryTimeout(): OndagoError {
            return OndagoError(FIREBASE_QUERY_TIMEOUT, null)
        }

        const val FIREBASE_FILE_NOT_FOUND =
            "firebase_file_not_found"
        /**
         * The path argument becomes the detail and may be null.
         */
        fun firebaseFileNotFound(path: String?): OndagoError {
            return OndagoError(FIREBASE_FILE_NOT_FOUND, path)
        }
        //endregion

        //region ShareLocationManager
        const val SHARE_LOCATION_FAIL_START_LISTENING_NOT_LOGGED_IN = "share_location_fail_start_listening_not_logged_in"
        /**
         * The message argument, possibly null, becomes the detail.
         */
        fun shareLocationStartListeningNotLoggedIn(message: String?): OndagoError {
            return OndagoError(SHARE_LOCATION_FAIL_START_LISTENING_NOT_LOGGED_IN, message)
        }
        //endregion

        //region UserDatasource
        const val USER_DATASOURCE_UNABLE_TO_LOAD_USER_INFORMATION =
            "user_datasource_unable_to_load_user_info"
        /**
         * Load and save failures have separate codes; their stored strings end in user_info,
         * shorter than the constant names.
         */
        fun userDatasourceUnableToLoadUserInformation(): OndagoError {
            return OndagoError(USER_DATASOURCE_UNABLE_TO_LOAD_USER_INFORMATION, null)
        }

        const val USER_DATASOURCE_UNABLE_TO_SAVE_USER_INFORMATION =
            "user_datasource_unable_to_save_user_info"
        fun userDatasourceUnableToSaveUserInformation(): OndagoError {
            return OndagoError(USER_DATASOURCE_UNABLE_TO_SAVE_USER_INFORMATION, null)
        }
        //endregion

        //region EventDatasource
        const val EVENT_DATASOURCE_ATTENDEE_NOT_FOUND = "event_datasource_attendee_not_found"
        /**
         * The attendee id argument becomes the detail and may be null.
         */
        fun eventDatasourceAttendeeNotFound(attendeeId: String?): OndagoError {
            return OndagoError(EVENT_DATASOURCE_ATTENDEE_NOT_FOUND, attendeeId)
        }
        //endregion

        //region AuthenticationDatasource
        const val AUTHENTICATION_FAILED = "authentication_failed"
        /**
         * Code and message are joined with a spaced hyphen, so code 17 and message "bad token"
         * give the detail "17 - bad token".
         */
        fun authenticationFailed(code: Int, message: String): OndagoError {
            return OndagoError(AUTHENTICATION_FAILED, "$code - $message")
        }
        //endregion

        //region PurchasableDatasource
        const val PURCHASABLE_DATASOURCE_UNABLE_TO_GET_MAP_BUNDLES_LIST =
            "purchasable_datasource_unable_to_get_map_bundles_list"
        /**
         * The message, possibly null, becomes the detail.
         */
        fun purchableUnableToGetMapBundlesList(message: String?): OndagoError {
            return OndagoError(
                PURCHASABLE_DATASOURCE_UNABLE_TO_GET_MAP_BUNDLES_LIST,
                message
            )
        }

        //endregion

        //region ApplicationConfigService
        const val APPLICATION_CONFIG_UNABLE_TO_LOAD_FILE =
            "application_config_unable_to_load_file"
        /**
         * No detail is recorded, so the error does not say which file failed to load.
         */
        fun applicationConfigUnableToLoadFile(): OndagoError {
            return OndagoError(APPLICATION_CONFIG_UNABLE_TO_LOAD_FILE, null)
        }
        //endregion

        //region InAppPurchaseManager
        const val IAP_UNABLE_TO_LOAD_PURCHASABLE_PRODUCTS = "iap_unable_to_load_purchasable_products"
        /**
         * Loading products, verifying a purchase and restoring purchases record no detail, while
         * the buy failure and already-purchased errors keep the message passed in.
         */
        fun iapUnableToLoadPurchasableProducts(): OndagoError {
            return OndagoError(IAP_UNABLE_TO_LOAD_PURCHASABLE_PRODUCTS, null)
        }

        const val IAP_UNABLE_TO_VERIFY_IF_PRODUCT_PURCHASED = "iap_unable_to_verify_if_product_purchased"
        fun iapUnableToVerifyIfProductIsPurchased(): OndagoError {
            return OndagoError(IAP_UNABLE_TO_VERIFY_IF_PRODUCT_PURCHASED, null)
        }

        const val IAP_UNABLE_TO_BUY_PRODUCT = "iap_unable_to_buy_product"
        fun iapUnableToBuyProduct(message: String?): OndagoError {
            return OndagoError(IAP_UNABLE_TO_BUY_PRODUCT, message)
        }

        const val IAP_BUY_PRODUCT_CANCELLED = "iap_buy_product_cancelled"
        /**
         * Cancellation has its own code, separate from iapUnableToBuyProduct, so a cancelled
         * purchase differs from a failed one by code alone.
         */
        fun iapBuyProductCancelled() : OndagoError {
            return OndagoError(IAP_BUY_PRODUCT_CANCELLED, null)
        }

        /**
         * The stored code is "iap_alreadypurchased_product", with no underscore between already
         * and purchased.
         */
        const val IAP_ALREADY_PURCHASED_PRODUCT = "iap_alreadypurchased_product"
        fun iapAlreadyPurchasedProduct(message: String?) : OndagoError {
            return OndagoError(IAP_ALREADY_PURCHASED_PRODUCT, message)
        }

        /**
         * This one code is shared by the three factories below, so callers must read the detail
         * text to tell an empty client, a billing response error and an unmatched pending purchase
         * apart.
         */
        const val IAP_BILLING_CLIENT_CODE = "billing_client"
        /**
         * Unlike the other constants, this is a sentence that serves as detail text rather than as
         * a code.
         */
        const val IAP_BILLING_CLIENT_NO_CONNECTION_STARTED = "No connection started. Billing client is empty."
        fun iapBillingClientIsEmpty() : OndagoError {
            return OndagoError(IAP_BILLING_CLIENT_CODE, IAP_BILLING_CLIENT_NO_CONNECTION_STARTED)
        }

        /**
         * The response code is prefixed into the detail, so "7" gives "Billing response: 7"; the
         * debug info goes in as a third constructor argument and may be null.
         */
        fun iapBillingResponseError(billingResponseCode: String, billingResponseDebugInfo: String?) : OndagoError {
            return OndagoError(IAP_BILLING_CLIENT_CODE, "Billing response: $billingResponseCode", billingResponseDebugInfo)
        }

        /**
         * The detail is a fixed sentence stored under the shared billing client code.
         */
        fun iapPendingPurchaseDidNotMatchAnyProductInStore() : OndagoError {
            return OndagoError(IAP_BILLING_CLIENT_CODE, "Pending purchase did not match any provided by the store.")
        }

        const val IAP_UNABLE_TO_RESTORE_PURCHASES = "iap_unable_to_restore_purchases"
        fun iapUnableToRestorePurchases(): OndagoError {
            return OndagoError(IAP_UNABLE_TO_RESTORE_PURCHASES, null)
        }
        //endregion

        //region PhotoService
        const val PHOTO_UNABLE_TO_ACCESS_DEVICE_CAMERA = "photo_unable_to_access_device_camera"
        /**
         * Both photo factories take no parameters and leave the detail null.
         */
        fun photoUnableToAccessDeviceCamera(): OndagoError {
            return OndagoError(PHOTO_UNABLE_TO_ACCESS_DEVICE_CAMERA, null)
        }

        const val PHOTO_UNKNOWN_ERROR = "photo_unknown_error"
        fun photoUnknownError(): OndagoError {
            return OndagoError(PHOTO_UNKNOWN_ERROR, null)
        }
        //endregion

        //region LocalWebPageRepository
        const val LOCAL_PAGE_NOT_FOUND = "local_page_not_found"
        //endregion

        //region SQliteLocalWebpageRepositoryDataSource
        const val SQLITE_ERROR_WHILE_RUNNING_QUERY = "sqlite_error_while_running_query"
        /**
         * No query text or message is attached; the error carries only its code.
         */
        fun sqliteErrorWhileRunningQuery(): OndagoError {
            return OndagoError(SQLITE_ERROR_WHILE_RUNNING_QUERY, null)
        }
        //endregion

        //region PrepackagedBundlesManager
        const val PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_OMB = "prepackaged_bundle_unable_to_load_omb"
        /**
         * Loading the bundle and loading its items have separate codes; both keep the bundle id,
         * which may be null, as detail.
         */
        fun prepackagedBundleUnableToLoadOMB(bundleId: String?): OndagoError {
            return OndagoError(PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_OMB, bundleId)
        }

        const val PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_ITEMS = "prepackaged_bundle_unable_to_load_items"
        fun prepackagedBundleUnableToLoadItems(bundleId: String?): OndagoError {
            return OndagoError(PREPACKAGED_BUNDLE_UNABLE_TO_LOAD_ITEMS, bundleId)
        }
        //endregion

        //region Services
        const val SERVICE_USER_ID_NOT_SPECIFIED = "user_id_not_specified"
        /**
         * Each service check below has its own code and no detail, so the code alone names the
         * missing input.
         */
        fun userIdNotSpecified(): OndagoError {
            return OndagoError(SERVICE_USER_ID_NOT_SPECIFIED, null)
        }

        const val SERVICE_PUBLISHER_ID_NOT_SPECIFIED = "publisher_id_not_specified"
        fun publisherIdNotSpecified(): OndagoError {
            return OndagoError(SERVICE_PUBLISHER_ID_NOT_SPECIFIED, null)
        }

        const val SERVICE_MAP_OBJECT_ID_NOT_SPECIFIED = "map_object_id_not_specified"
        fun mapObjectIdNotSpecified(): OndagoError {
            return OndagoError(SERVICE_MAP_OBJECT_ID_NOT_SPECIFIED, null)
        }

        const val SERVICE_FILENAME_NOT_SPECIFIED = "filename_not_specified"
        fun filenameNotSpecified(): OndagoError {
            return OndagoError(SERVICE_FILENAME_NOT_SPECIFIED, null)
        }

        const val SERVICE_NOTHING_TO_WRITE = "nothing_to_write"
        fun nothingToWrite(): OndagoError {
            return OndagoError(SERVICE_NOTHING_TO_WRITE, null)
        }
        //endregion

        //region Injectable Elements
        const val PROVIDER_PAGE_NOT_FOUND = "provider_page_not_found"
        /**
         * Like PROVIDER_PAGE_NOT_FOUND above and PAGE_CONFIG_ERROR below, this code has no factory
         * in this object; only the string is declared.
         */
        const val PAGE_UNRESOLVED_URL = "page_unresolved_url"
        const val PAGE_CONFIG_ERROR = "page_config_error"
        //endregion

        //region Workflow Events
        const val WORKFLOW_MISSING_ACTION_WITH_ID = "workflow_missing_action_with_id"
        /**
         * The action id argument becomes the detail and may be null.
         */
        fun workflowMissingActionWithId(actionId: String?): OndagoError {
            return OndagoError(WORKFLOW_MISSING_ACTION_WITH_ID, actionId)
        }
        //endregion

        //region MapService
        const val MAP_SERVICE_SAVING_INSTALLED_TILESET_FAILED = "map_service_saving_installed_tileset_failed"
        /**
         * The map service and tileset installer factories carry codes only.
         */
        fun savingInstalledTilesetFailed(): OndagoError {
            return OndagoError(MAP_SERVICE_SAVING_INSTALLED_TILESET_FAILED, null)
        }
        //endregion

        //region MapTilesetInstaller
        const val MAP_TILESET_INSTALLER_UNABLE_TO_SAVE_TILESET_FILE = "map_tileset_installer_unable_to_save_tileset_file"
        fun unableToSaveMapTilesetFile(): OndagoError {
            return OndagoError(MAP_TILESET_INSTALLER_UNABLE_TO_SAVE_TILESET_FILE, null)
        }
        //endregion

        //region FirebaseAuthenticationDatasource
        const val AUTH_USER_ALREADY_EXISTS = "auth_user_already_exists"
        /**
         * Each authentication outcome below has its own code and a null detail, so the code alone
         * tells them apart.
         */
        fun authUserAlreadyExists(): OndagoError {
            return OndagoError(AUTH_USER_ALREADY_EXISTS, null)
        }

        const val AUTH_USER_ALREADY_EXISTS_FROM_FACEBOOK = "auth_user_already_exists_from_facebook"
        fun authUserAlreadyExistsFromFacebook(): OndagoError {
            return OndagoError(AUTH_USER_ALREADY_EXISTS_FROM_FACEBOOK, null)
        }

        /**
         * The constant reads MALFORMED, but the stored string is "auth_invalid_email", matching
         * the factory name authInvalidEmail.
         */
        const val AUTH_MALFORMED_EMAIL = "auth_invalid_email"
        fun authInvalidEmail(): OndagoError {
            return OndagoError(AUTH_MALFORMED_EMAIL, null)
        }

        const val AUTH_EMAIL_ALREADY_IN_USE = "auth_email_already_in_use"
        fun authEmailAlreadyInUse(): OndagoError {
            return OndagoError(AUTH_EMAIL_ALREADY_IN_USE, null)
        }

        const val AUTH_ACCOUNT_DISABLED = "auth_account_disabled"
        fun authAccountDisabled(): OndagoError {
            return OndagoError(AUTH_ACCOUNT_DISABLED, null)
        }

        const val AUTH_WEAK_PASSWORD = "auth_weak_password"
        fun authWeakPassword(): OndagoError {
            return OndagoError(AUTH_WEAK_PASSWORD, null)
        }

        const val AUTH_WRONG_PASSWORD = "auth_wrong_password"
        fun authWrongPassword(): OndagoError {
            return OndagoError(AUTH_WRONG_PASSWORD, null)
        }

        const val AUTH_USER_NOT_FOUND = "auth_user_not_found"
        fun authUserNotFound(): OndagoError {
            return OndagoError(AUTH_USER_NOT_FOUND, null)
        }

        const val AUTH_UNEXPECTED_ERROR = "auth_unexpected_error"
        fun authUnexpectedError(): OndagoError {
            return OndagoError(AUTH_UNEXPECTED_ERROR, null)
        }

        const val AUTH_NOT_AUTHENTICATED = "auth_not_authenticated"
        fun authNotAuthenticated(): OndagoError {
            return OndagoError(AUTH_NOT_AUTHENTICATED, null)
        }
        //endregion

        //region OndagoManager
        const val MISSING_MANDATORY_PARAMETERS = "missing_mandatory_parameters"
        fun missingMandatoryParameters(): OndagoError {
            return OndagoError(MISSING_MANDATORY_PARAMETERS, null)
        }
        //endregion

        //region MapObjectStatusService
        const val MAP_OBJECT_STATUS_SERVICE_REQUEST_FAILED = "map_object_status_service_request_failed"
        /**
         * The status service separates a failed request, an unparsable result and an expired cache
         * into three codes, none with detail.
         */
        fun mapObjectStatusServiceRequestFailed(): OndagoError {
            return OndagoError(MAP_OBJECT_STATUS_SERVICE_REQUEST_FAILED, null)
        }

        const val MAP_OBJECT_STATUS_SERVICE_UNABLE_TO_PARSE_RESULT = "map_object_status_service_unable_to_parse_result"
        fun mapObjectStatusServiceUnableToParseResult(): OndagoError {
            return OndagoError(MAP_OBJECT_STATUS_SERVICE_UNABLE_TO_PARSE_RESULT, null)
        }

        const val MAP_OBJECT_STATUS_SERVICE_CACHE_EXPIRED = "map_object_status_service_cache_expired"
        fun mapObjectStatusServiceCacheExpired(): OndagoError {
            return OndagoError(MAP_OBJECT_STATUS_SERVICE_CACHE_EXPIRED, null)
        }
        //endregion

        //region EquipmentService
        const val EQUIPMENT_SERVICE_USER_MISSING_OR_ANONYMOUS = "equipment_service_user_missing_or_anonymous"
        fun equipmentServiceUserMissingOrAnonymous(): OndagoError {
            return OndagoError(EQUIPMENT_SERVICE_USER_MISSING_OR_ANONYMOUS, null)
        }

        /**
         * The stored string is just "missing_equipment", with no service prefix, unlike the user
         * code above it.
         */
        const val EQUIPMENT_SERVICE_MISSING_EQUIPMENT = "missing_equipment"
        fun equipmentServiceMissingEquipment(): OndagoError {
            return OndagoError(EQUIPMENT_SERVICE_MISSING_EQUIPMENT, null)
        }
        //endregion

        //region MessageService
        const val MESSAGE_SERVICE_USER_MISSING_OR_ANONYMOUS = "message_service_user_missing_or_anonymous"
        fun messageServiceUserMissingOrAnonymous(): OndagoError {
            return OndagoError(MESSAGE_SERVICE_USER_MISSING_OR_ANONYMOUS, null)
        }

        /**
         * The constant and factory names mention equipment, but the stored code is
         * "missing_message".
         */
        const val MESSAGE_SERVICE_MISSING_EQUIPMENT = "missing_message"
        fun messageServiceMissingEquipment(): OndagoError {
            return OndagoError(MESSAGE_SERVICE_MISSING_EQUIPMENT, null)
        }
        //endregion

        //region Subscription service
        const val SUBSCRIPTION_SERVICE_ERROR = "subscription_service"
        /**
         * SUBSCRIPTION_SERVICE_ERROR above is used by subscriptionServiceInvalidDeviceToken below;
         * this answer error code has no factory in this object.
         */
        const val SUBSCRIPTION_SERVER_ANSWER_ERROR = "subscription_server_answer_error"

        // Evouala JSON service (subscribe/unsubscribe error methods)
        const val EVOUALA_JSON_SERVICE_ERROR = "evouala_json_service"
        /**
         * These two strings are not first-position codes but second arguments: each subscription
         * factory below passes its family code first and one of these to say whether subscribing
         * or unsubscribing failed.
         */
        const val SUBSCRIPTION_ERROR = "subscription_error"
        const val UNSUBSCRIPTION_ERROR = "unsubscription_error"

        /**
         * The four EVOUALA_REST_API_MESSAGE constants are readable sentences, not codes, and no
         * factory in this object uses them.
         */
        const val EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_TOPIC_ID_RETURNED =
            "Invalid topic id returned by API server."

        const val EVOUALA_REST_API_MESSAGE_FOR_EMPTY_SERVER_URL = "No API server URL provided."

        const val EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_TOPIC_ID = "Invalid topic id."

        const val EVOUALA_REST_API_MESSAGE_FOR_ERRONEOUS_GEOMETRY_PROVIDED =
            "Invalid geometry to subscribe."

        fun evoualaJSONServiceSubscriptionError(
            message: String?,
            topic: NotificationTopic?
        ): OndagoError {
            // Passes four arguments: the family code, SUBSCRIPTION_ERROR, then the message and the
            // topic, either of which may be null; the unsubscription variant differs only in
            // passing UNSUBSCRIPTION_ERROR.
            return OndagoError(EVOUALA_JSON_SERVICE_ERROR, SUBSCRIPTION_ERROR, message, topic)
        }

        fun evoualaJSONServiceUnsubscriptionError(
            message: String?,
            topic: NotificationTopic?
        ): OndagoError {
            return OndagoError(EVOUALA_JSON_SERVICE_ERROR, UNSUBSCRIPTION_ERROR, message, topic)
        }

        // subscription System (subscribe/unsubscribe error methods)
        const val SUBSCRIPTION_SYSTEM_ERROR = "subscription_system"

        /**
         * Mirrors the Evouala pair above with SUBSCRIPTION_SYSTEM_ERROR as the family code, so the
         * first argument tells which part failed and the second tells which operation.
         */
        fun subscriptionSystemSubscriptionError(
            message: String?,
            topic: NotificationTopic?
        ): OndagoError {
            return OndagoError(SUBSCRIPTION_SYSTEM_ERROR, SUBSCRIPTION_ERROR, message, topic)
        }

        fun subscriptionSystemUnsubscriptionError(
            message: String?,
            topic: NotificationTopic?
        ): OndagoError {
            return OndagoError(SUBSCRIPTION_SYSTEM_ERROR, UNSUBSCRIPTION_ERROR, message, topic)
        }

        // Subscription service error method
        fun subscriptionServiceInvalidDeviceToken(): OndagoError {
            // Uses the two-argument form with a fixed sentence as detail rather than a second
            // code.
            return OndagoError(SUBSCRIPTION_SERVICE_ERROR, "Invalid device token.")
        }

        const val SUBSCRIPTION_MANAGER_ERROR = "subscription_manager"
        /**
         * Error creator method for invalid map context.
         */
        fun subscriptionManagerErrorNoMapContext(): OndagoError {
            // The detail is a fixed sentence, and no other factory in this object uses the manager
            // code.
            return OndagoError(SUBSCRIPTION_MANAGER_ERROR, "There is no map context to subscribe to.")
        }

        //endregion

        //region MapTilesetCreator
        const val MAP_TILESET_CREATOR_INVALID_MIN_ZOOM = "invalid_min_zoom"
        /**
         * The three tileset creator codes carry no detail, so the zoom or coordinate values
         * involved are not recorded; their stored strings also lack a tileset prefix.
         */
        fun mapTilesetCreatorInvalidMinZoom(): OndagoError {
            return OndagoError(MAP_TILESET_CREATOR_INVALID_MIN_ZOOM, null)
        }

        const val MAP_TILESET_CREATOR_MAX_ZOOM_LOWER_THAN_MIN_ZOOM = "max_zoom_lower_than_min_zoom"
        fun mapTilesetCreatorMaxZoomLowerThanMinZoom(): OndagoError {
            return OndagoError(MAP_TILESET_CREATOR_MAX_ZOOM_LOWER_THAN_MIN_ZOOM, null)
        }

        const val MAP_TILESET_CREATOR_INVALID_COORDINATES = "invalid_coordinates"
        fun mapTilesetCreatorInvalidCoordinates(): OndagoError {
            return OndagoError(MAP_TILESET_CREATOR_INVALID_COORDINATES, null)
        }
        //endregion

        //region Ondago Form
        const val FORM_HANDLER_NULL = "form_handler_null"
        /**
         * The two field factories below keep the field id as detail, while formHandlerNull records
         * none.
         */
        const val FORM_BINDING_FIELD_IS_MANDATORY = "form_field_mandatory"
        const val FORM_BINDING_FIELD_IS_INVALID = "form_field_invalid"

        fun formFieldIsMandatory(fieldId: String?): OndagoError {
            return OndagoError(FORM_BINDING_FIELD_IS_MANDATORY, fieldId)
        }

        /**
         * Same shape as formFieldIsMandatory but with the invalid code; the id may be null.
         */
        fun formFieldIsInvallid(fieldId: String?): OndagoError {
            return OndagoError(FORM_BINDING_FIELD_IS_INVALID, fieldId)
        }

        fun formHandlerNull(): OndagoError {
            return OndagoError(FORM_HANDLER_NULL, null)
        }
        //endregion

        //region Promise
        const val PROMISE_UNKNOWN_REJECT_ERROR = "promise_unknown_reject_error"
        /**
         * Takes no arguments and leaves the detail null.
         */
        fun promiseUnknownRejectError(): OndagoError {
            return OndagoError(PROMISE_UNKNOWN_REJECT_ERROR, null)
        }
        // endregion

        //region NetworkListener (fetch)
        const val NETWORK_LISTENER_UNKNOWN_REJECT_ERROR = "network_listener_unknown_reject_error"
        const val NETWORK_LISTENER_LOCAL_NOT_FOUND = "network_listener_local_resource_not_found_locally"
        const val NETWORK_LISTENER_TIMEOUT_EXCEEDED =  "network_listener_timeout_exceeded"

        /**
         * The three fetch listener factories carry codes only; networkNotFoundRejectError uses
         * NETWORK_LISTENER_LOCAL_NOT_FOUND, whose stored string is longer than its constant name.
         */
        fun networkListenerTimeoutExceeded(): OndagoError {
            return OndagoError(NETWORK_LISTENER_TIMEOUT_EXCEEDED, null)
        }

        fun networkUnknownRejectError(): OndagoError {
            return OndagoError(NETWORK_LISTENER_UNKNOWN_REJECT_ERROR, null)
        }

        fun networkNotFoundRejectError(): OndagoError {
            return OndagoError(NETWORK_LISTENER_LOCAL_NOT_FOUND, null)
        }
        // endregion

        //region Evouala API Client errors
        const val EVOUALA_SAVE_FAILED = "evouala_save_failed"
        /**
         * The message, possibly null, becomes the detail.
         */
        fun evoualaSaveFailed(message: String?): OndagoError {
            return OndagoError(EVOUALA_SAVE_FAILED, message)
        }
        // endregion

        //region Google Sign In
        const val GOOGLE_SIGN_IN_CANCELLED = "google_sign_in_cancelled"
        const val GOOGLE_SIGN_IN_NETWORK_ERROR = "google_sign_in_network_error"
        const val GOOGLE_SIGN_IN_UNKNOWN_ERROR = "google_sign_in_unknown_error"
        const val GOOGLE_SIGN_IN_NO_ACCOUNT_FOUND = "google_sign_in_no_account_found"

        /**
         * Each of the four sign-in codes above has exactly one factory, and none of them records
         * detail.
         */
        fun googleSignInNetworkError(): OndagoError {
            return OndagoError(GOOGLE_SIGN_IN_NETWORK_ERROR, null)
        }

        fun googleSignInCancelled(): OndagoError {
            return OndagoError(GOOGLE_SIGN_IN_CANCELLED, null)
        }

        fun googleSignInUnknownError(): OndagoError {
            return OndagoError(GOOGLE_SIGN_IN_UNKNOWN_ERROR, null)
        }

        fun googleSignInNoGoogleAccountFound(): OndagoError {
            return OndagoError(GOOGLE_SIGN_IN_NO_ACCOUNT_FOUND, null)
        }
        // endregion

        // region MV2 errors
        /**
         * Thrown when a library error handler tries to push news to a "zombified" handler that was paused
         */
        const val HANDLER_IS_ZOMBIFIED = "handler_is_zombified"
        /**
         * No detail is attached; the code alone names the condition.
         */
        fun handlerIsZombified(): OndagoError {
            return OndagoError(HANDLER_IS_ZOMBIFIED, null)
        }
        // endregion

        //region AssetManager error messages
        /**
         * Used in asset manager when trying to fetch a file that doesn't exist locally and called
         * offline
         */
        const val ASSET_MANAGER_NO_NETWORK_CONNECTION_NO_LOCAL_COPY = "asset_manager_no_network_connection_no_local_copy"
        /**
         * Unlike most factories here, the url parameter is non-null, so a caller needs an actual
         * URL string to build this error.
         */
        fun assetManagerNoNetworkConnectionNoLocalCopy(url: String): OndagoError {
            return OndagoError(ASSET_MANAGER_NO_NETWORK_CONNECTION_NO_LOCAL_COPY, url)
        }
        //endregion
    }
}
