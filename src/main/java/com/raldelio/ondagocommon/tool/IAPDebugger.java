/*
 * Turns IAP-related occurrences in three components (feature availability, purchasable loading and
 * the IAP manager's cache) into text messages and hands them to the shared Debugger under one log
 * id. Each method is static and keeps no state: it builds a message prefixed with the component
 * and method it describes, replaces null arguments with placeholder text, and calls
 * Debugger.logEvent, logStateChange or dumpLog. Nothing is returned, and the text that dumpLog
 * returns is ignored.
 */
package com.raldelio.ondagocommon.tool;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.iap.Purchasable;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;

import java.util.List;

/**
 * Debugger for the In App Purchases tools.
 * This is used to register events in the different tools of the IAP:
 * - IAPManager
 * - FeatureAvailabilityManager
 * - PurchasableDatasource
 */
public class IAPDebugger {
    /**
     * Single log id shared by every message, so all IAP events go to the same Log.
     */
    private static final String LOG_ID = "IAP";

    ////// FeatureAvailabilityManager

    public static void logStartFeatureAvailabilityManager() {
        // Start and stop are logged as bare events with no state attached.
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.start");
    }

    public static void logStopFeatureAvailabilityManager() {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.stop");
    }

    /**
     * Besides the event, records the label-marker flag as state: "true" or "false" from the
     * availability object, or "null" when none was passed.
     */
    public static void logUpdateEffectiveFeaturesAvailabilityCalled(EffectiveFeaturesAvailability effectiveFeaturesAvailability) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.updateEffectiveFeaturesAvailability called");
        // The nested conditional tests for a null object first and only then maps the boolean to
        // text.
        Debugger.sharedInstance().logStateChange(LOG_ID, "isLabelMarkersAvailable", effectiveFeaturesAvailability != null ? effectiveFeaturesAvailability.isLabelMarkersAvailable() ? "true" : "false" : "null");
    }

    public static void logUpdateEffectiveFeaturesAvailabilityCallingListeners() {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.updateEffectiveFeaturesAvailability: Effective availability changed. Calling listeners.");
    }

    /**
     * A null product is written as "null" instead of failing on toString.
     */
    public static void logDeterminePurchasedProductsLoadPurchasable(IAPManager.Product feature) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: Loading purchasable for " + (feature != null ? feature.toString() : "null"));
    }

    public static void logDeterminePurchasedProductSKUFound(IAPManager.Product feature, String sku) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: sku found for product " + (feature != null ? feature.toString() : "null") + ": " + sku);
    }

    public static void logDeterminePurchasedProductSKUNotFound(IAPManager.Product feature) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: sku not found for product " + (feature != null ? feature.toString() : "null"));
        // Failure cases log the event and also request a dump, with the breakpoint flag off.
        Debugger.sharedInstance().dumpLog(LOG_ID, "SKU not found for product " + (feature != null ? feature.toString() : "null"), false);
    }

    public static void logDeterminePurchasedProductLoadPurchasableFailed(IAPManager.Product feature) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: failed to load purchasable for product " + (feature != null ? feature.toString() : "null"));
        Debugger.sharedInstance().dumpLog(LOG_ID, "Failed to load purchasable for product " + (feature != null ? feature.toString() : "null"), false);
    }

    /**
     * Marks the end of a successful determinePurchasedProducts run; no details are added.
     */
    public static void logDeterminePurchasedProductLoadPurchasableSucceeded() {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: succeeded");
    }

    /**
     * Overload taking an error; errors are shown as "code - detail", and a null error as "no
     * error".
     */
    public static void logDeterminePurchasedProductLoadPurchasableFailed(OndagoError error) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: failed " + (error != null ? error.getCode() + " - " + error.getDetail() : "no error"));
    }

    public static void logDeterminePurchasedProductLoadPurchasableFailedButReytrying(OndagoError error) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.determinePurchasedProducts: failed but retrying " + (error != null ? error.getCode() + " - " + error.getDetail() : "no error"));
    }

    /**
     * Quality takes precedence: when both quality and error are given only the quality is logged,
     * and when neither is given a separate message says so.
     */
    public static void logFeatureAvailabilityManagerNetworkListenerCalled(NetworkManager.NetworkConnectionQuality quality, OndagoError error) {
        if (quality != null) {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.networkQualityCallback succeeded: " + quality.toString());
        } else if (error != null) {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.networkQualityCallback failed: " + error.getCode() + " - " + error.getDetail());
        } else {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.networkQualityCallback called without quality or error.");
        }
    }

    /**
     * Logs whether a purchase object was received (true/false) and its purchased date, using -1
     * when there is none.
     */
    public static void logFeatureAvailabilityManagerProductPurchasedCallbackCalled(String productId, IAPManager.PurchasedProduct purchasedProduct) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.productPurchasedCallback succeeded: " + productId + " purchased: " + (purchasedProduct != null) + " purchased date: " + (purchasedProduct  != null ? purchasedProduct.getPurchasedDate() : -1L));
    }

    public static void logFeatureAvailabilityManagerProductPurchasedCallbackProductFound(String productId, IAPManager.Product feature) {
        Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.productPurchasedCallback product found: " + productId + " product: " + (feature != null ? feature.toString() : "null"));
    }

    /**
     * Checks the product id first, so the error is only described when the id is null; with both
     * null a fixed message is written.
     */
    public static void logFeatureAvailabilityManagerProductPurchasedCallbackProductNotFound(String productId, OndagoError error) {
        if (productId != null) {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.productPurchasedCallback product not found: " + productId);
        } else if (error != null) {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.productPurchasedCallback product not found: " + (error != null ? error.getCode() + " - " + error.getDetail() : "no error"));
        } else {
            Debugger.sharedInstance().logEvent(LOG_ID, "FeatureAvailabilityManager.productPurchasedCallback product not found but no info.");
        }
    }

    ////// PurchasableDatasource

    public static void logPurchasableDatasourceLoadPurchasable(String purchasableId) {
        // The id is appended as given, so a null id appears as "null" through string
        // concatenation.
        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable with id " + purchasableId);
    }

    public static void logPurchasableDatasourceLoadPurchasableFailed(String purchasableId, OndagoError error) {
        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchable " + purchasableId + " failed. " + (error != null ? error.getCode() + " - " + error.getDetail() : "no error"));
    }

    /**
     * Logs success first, then a second event with the compact JSON text of the result, or a note
     * that there was none.
     */
    public static void logPurchasableDatasourceLoadPurchasableSucceeded(String purchasableId, JSON result) {
        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable " + purchasableId + " succeeded.");
        if (result != null) {
            Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable result " + result.toCompactString());
        } else {
            Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable no result");
        }
    }

    /**
     * Logs the fallback map in compact JSON form, or "null" when no map was passed.
     */
    public static void logPurchasableDatasourceLoadPurchasableFallbackingOnGlobalPurchasables(JSONMap jsonPurchasables) {
        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable fallbacking on global purchasables: " + (jsonPurchasables != null ? jsonPurchasables.toCompactString() : "null"));
    }

    /**
     * Builds one string listing every active product of every purchasable, e.g. one product p1
     * with store ids a and b gives "p1 - android sku: a - iOS sku: b --- "; purchasables without
     * an active product list add nothing, and a null or empty list leaves the listing empty after
     * the colon.
     */
    public static void logPurchasableDatasourceLoadPurchasableCallbackSuccess(List<Purchasable> purchasableList) {
        StringBuilder str = new StringBuilder();
        if (purchasableList != null) {
            for (Purchasable purchasable : purchasableList) {
                List<PurchasableProduct> activeProducts = purchasable.getActiveProducts();
                if (activeProducts != null) {
                    for (PurchasableProduct product : activeProducts) {
                        str.append(product.getId());
                        str.append(" - android sku: ");
                        str.append(product.getGooglePlayStoreId());
                        str.append(" - iOS sku: ");
                        str.append(product.getIosAppStoreId());
                        str.append(" --- ");
                    }
                }
            }
        }

        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable callback success: " + str.toString());
    }

    /**
     * Uses the same error formatting as the other failure messages.
     */
    public static void logPurchasableDatasourceLoadPurchasableCallbackFailure(OndagoError error) {
        Debugger.sharedInstance().logEvent(LOG_ID, "PurchasableDatasource.loadPurchasable callback error: " + (error != null ? error.getCode() + " - " + error.getDetail() : "no error"));

    }


    ////// IAPManager

    public static void logIAPManagerGetPurchasableForProductFromCache(IAPManager.Product feature) {
        // A null product is shown here as "no product" rather than "null".
        Debugger.sharedInstance().logEvent(LOG_ID, "IAPManager.getPurchasableForProductFromCache for product: " + (feature != null ? feature.toString() : "no product"));
    }

    /**
     * Only notes that a cache file was found; no file name or product is logged.
     */
    public static void logIAPManagerGetPurchasableForProductFromCacheFileExist() {
        Debugger.sharedInstance().logEvent(LOG_ID, "IAPManager.getPurchasableForProductFromCache file exist");
    }
}
