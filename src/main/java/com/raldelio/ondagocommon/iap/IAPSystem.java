package com.raldelio.ondagocommon.iap;

import com.raldelio.ondagocommon.error.OndagoError;

import java.util.List;

/**
 * Wraps the platform purchase store. Every operation reports its result through a callback instead
 * of returning it.
 */
public interface IAPSystem {

    public static interface LoadIAPProductCallback {
        void handleSuccess(List<IAPProduct> products);
        void handleFailure(OndagoError error);
    }

    public static interface BuyProductCallback {
        void handleSuccess(IAPProduct product);
        /**
         * Signals that a purchase is still pending; it is neither a success nor a failure.
         */
        void handleTransactionInProgress();
        void handleFailure(OndagoError error);
    }

    public static interface VerifyIfProductPurchasedCallback {
        /**
         * Receives the purchases found, as IAPManager.PurchasedProduct entries.
         */
        void handleSuccess(List<IAPManager.PurchasedProduct> purchasedProducts);

        void handleFailure(OndagoError error);
    }

    public static interface RestorePurchaseCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * Used to know if the IAPSystem can make payments
     * @return true if payments can be made
     */
    boolean canMakePayment();

    /**
     * Used to query the price information of the {@link IAPProduct}
     * @param productIdList List of the product ids to load
     * @param getPriceListCallback Callback receiving the loaded products
     */
    void loadIAPProduct(List<String> productIdList, LoadIAPProductCallback getPriceListCallback);

    /**
     * Used to buy product of the systems
     * @param iapProduct Product to buy
     * @param iapOldSku Old sku for product subscription update
     * @param buyProductCallback Callback
     */
    void buyProduct(IAPProduct iapProduct, IAPProduct iapOldSku, BuyProductCallback buyProductCallback);

    /**
     * Used to verify if the product is purchased or not
     * @param purchaseList List of the product sku
     * @param verifyIfProductPurchasedCallback A callback with the purchased status
     */
    void verifyIfProductIsPurchased(List<String> purchaseList, VerifyIfProductPurchasedCallback verifyIfProductPurchasedCallback);

    /**
     * Used to restore the old purchase of the user
     * @param restorePurchaseCallback Callback to handle success / failure of the restoration
     */
    void restorePurchases(RestorePurchaseCallback restorePurchaseCallback);

    /**
     * Reports through the callback when the system can take the other calls.
     */
    void isReady(IAPManager.ReadyCallback callback);
}
