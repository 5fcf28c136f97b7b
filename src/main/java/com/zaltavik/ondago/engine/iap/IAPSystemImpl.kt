/*
 * Connects the app to Google Play Billing through a single shared object: it binds the billing
 * client, loads product details, checks owned purchases, runs purchase flows and acknowledges
 * purchases. Each public request first goes through isReady(callback). That call runs the callback
 * at once when connected; otherwise it queues the callback and rebinds after a lost or failed
 * connection, and bindService's setup result drains the queue. A purchase that Google Play accepts
 * is stored as the pending product and callback, which purchasesUpdatedListener, acknowledgements
 * and notifyPurchase later resolve. Results for callers are mostly posted to the main thread
 * through the engine's async manager.
 */
package com.zaltavik.ondago.engine.iap

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.raldelio.ondagocommon.application.premium.UnlockProFeaturesResources
import com.raldelio.ondagocommon.async.AsyncManager
import com.raldelio.ondagocommon.async.AsyncManagerTask
import com.raldelio.ondagocommon.error.OndagoError
import com.raldelio.ondagocommon.error.OndagoErrors
import com.raldelio.ondagocommon.iap.IAPManager
import com.raldelio.ondagocommon.iap.IAPProduct
import com.raldelio.ondagocommon.iap.IAPSystem
import com.raldelio.ondagocommon.network.NetworkManager
import com.raldelio.ondagocommon.promise.Promise
import com.raldelio.ondagocommon.resource.iap.IAPResources
import com.raldelio.ondagocommon.ui.alert.AlertManager
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.application.premium.UnlockProFeaturesActivity
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

object IAPSystemImpl : IAPSystem {
    /**
     * Subscription offers whose tags contain this value are loaded as free-trial products.
     */
    private const val FREE_TRIAL_OFFER_TAG: String = "free-trial-tag"

    /**
     * Built lazily inside bindService's task and set back to null by unbindService, so each rebind
     * after an unbind creates a new client.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Set only when launchBillingFlow gets OK from Google Play. It is cleared once the purchase is
     * matched, fails or is found not to match, and also by unbindService.
     */
    private var productPendingPurchase: IAPProduct? = null
    /**
     * Paired with productPendingPurchase: both are always set together and cleared together.
     */
    private var productPendingPurchaseCallback: IAPSystem.BuyProductCallback? = null

    /**
     * Together with billingClient.isReady, decides whether requests run now or wait in
     * readyCallbacks. DISCONNECTED and FAILED_TO_ESTABLISH_CONNECTION are the states that trigger
     * a rebind.
     */
    internal var billingState: BillingState = BillingState.VANILLA
    internal enum class BillingState {
        VANILLA,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED_TO_ESTABLISH_CONNECTION,
    }

    /**
     * Product detail queries and purchase checks issue one request per entry, in this order.
     */
    private val productTypes: List<String> = listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)
    /**
     * Requests that arrived before the connection was ready, answered first-in first-out by
     * callBillingClientReadyListeners.
     */
    private val readyCallbacks: MutableList<IAPManager.ReadyCallback> = mutableListOf()

    /**
     * Counts acknowledgements still in flight for a purchase update. While it is above zero,
     * purchasesUpdatedListener does not report the pending purchase as unmatched.
     */
    private val acknowledgePurchaseInProgressCounter = AtomicInteger()

    // region Binding

    fun bindService(delay: Int = 0) {
        // Captured before the state becomes CONNECTING, so a later setup failure is logged with
        // network quality only when this is a rebind and not the first connection.
        val hasAlreadyEstablishedConnectionWithBillingClientBefore: Boolean = billingState != BillingState.VANILLA
        billingState = BillingState.CONNECTING

        // Setup runs as an async task after the given delay; the setup listener drains the ready
        // queue.
        OndagoApplication.sharedInstance().engine.asyncManager().executeOnce(object : AsyncManagerTask() {
            override fun doExecute() {
                // Reuses an existing client, so calling bindService twice without an unbind keeps
                // one client.
                billingClient ?: run {
                    billingClient = BillingClient
                        .newBuilder(OndagoApplication.sharedInstance().applicationContext)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build()
                }

                // A client that is already ready skips startConnection and answers queued
                // callbacks directly.
                if (!billingClient!!.isReady) {
                    billingClient!!.startConnection(object: BillingClientStateListener {
                        override fun onBillingServiceDisconnected() {
                            // Try to restart the connection on the next request to
                            // Google Play by calling the startConnection() method.
                            unbindService()
                            // unbindService has set the state to DISCONNECTED, so the next
                            // isReady(callback) rebinds; the toast tells the user the service
                            // dropped.
                            OndagoApplication.sharedInstance().engine.alertManager().showToastAlert(
                                IAPResources.BILLING_CLIENT_SERVICE_DISCONNECTED, AlertManager.Duration.SHORT, AlertManager.Style.STANDARD)
                        }

                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // The BillingClient is ready. You can query purchases here.
                                billingState = BillingState.CONNECTED
                                // The state is set to CONNECTED before draining, so queued
                                // callbacks that check isReady() see a usable client.
                                callBillingClientReadyListeners()

                            } else {
                                // This state makes hasLostConnection true, so the next
                                // isReady(callback) retries the binding. Callbacks already queued
                                // are answered: their requests to the unconnected client fail and
                                // report it.
                                billingState = BillingState.FAILED_TO_ESTABLISH_CONNECTION
                                // Logged before the queue is drained, so the error is recorded
                                // even if a callback throws.
                                logBillingResponse(billingResult)
                                callBillingClientReadyListeners()

                                // Handle the case BILLING_UNAVAILABLE when unlock pro activity is
                                // opened. Show alert and go back to the previous activity.
                                val currentActivity = OndagoApplication.sharedInstance().currentActivity
                                // An unavailable billing service only gets a user-facing alert
                                // while the unlock pro screen is showing; on other screens the
                                // failure stays silent except for the rebind log below.
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE &&
                                    currentActivity is UnlockProFeaturesActivity) {
                                    OndagoApplication.sharedInstance().engine.alertManager().showAlertWithOKButton(
                                        IAPResources.BILLING_IS_UNAVAILABLE_TITLE,
                                        IAPResources.BILLING_IS_UNAVAILABLE_MESSAGE) {
                                        // When BILLING_UNAVAILABLE happens, we close unlock pro activity.
                                        currentActivity.onBackPressed()
                                    }
                                } else if (hasAlreadyEstablishedConnectionWithBillingClientBefore) {
                                    // Log the failed rebinding together with the current network quality
                                    OndagoApplication.sharedInstance().engine.networkManager().checkNetworkQuality(2000, object : NetworkManager.NetworkQualityCallback {
                                        // The measured network quality is put into the rebind
                                        // error so failures can be grouped by connection quality.
                                        override fun handleSuccess(quality: NetworkManager.NetworkConnectionQuality) {
                                            logError(OndagoErrors.iapBillingClientRebondToServiceFailed(quality.toString()))
                                        }

                                        override fun handleFailure(error: OndagoError) {
                                            // If the quality check itself fails, the rebind error
                                            // is still logged, with the quality recorded as
                                            // UNKNOWN.
                                            logError(OndagoErrors.iapBillingClientRebondToServiceFailed("UNKNOWN"))
                                        }
                                    })
                                }
                            }
                        }
                    })
                } else {
                    callBillingClientReadyListeners()
                }
            }
        }, delay, AsyncManager.Priority.NORMAL)
    }

    /**
     * Clearing the pending purchase means a later purchase update has no callback to report to.
     * After this, hasLostConnection() is true, so the next isReady(callback) binds again.
     */
    fun unbindService() {
        billingState = BillingState.DISCONNECTED
        productPendingPurchase = null
        productPendingPurchaseCallback = null

        billingClient?.let {
            it.endConnection()
            billingClient = null
        }
    }

    /**
     * Each callback is removed from the front before it runs, so callbacks are answered in arrival
     * order and a callback that throws is not called again on the next drain.
     */
    internal fun callBillingClientReadyListeners() {
        while (readyCallbacks.size > 0) {
            readyCallbacks.removeAt(0).handleReady()
        }
    }

    fun lookForSubscriptionUpdates() {
        // Needs both a current activity and a client. Google Play may show a transactional message
        // about a subscription; when it reports SUBSCRIPTION_STATUS_UPDATED with a purchase token,
        // that purchase is acknowledged.
        OndagoApplication.sharedInstance().currentActivity?.let { currentActivity ->
            val inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build()

            billingClient?.let { billingClient ->
                OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                    // showInAppMessages needs an activity and is called on the main thread.
                    billingClient.showInAppMessages(currentActivity, inAppMessageParams) { inAppMessageResult ->
                        if (inAppMessageResult.responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                            inAppMessageResult.purchaseToken?.run {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(this)
                                    .build()

                                runBlocking {
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult -> }
                                }
                            }
                        }
                    }
                }
            }
        }

        billingClient?.queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()) { billingResult, purchasesList -> }

        billingClient?.queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()) { billingResult, purchasesList -> }
    }

    // endregion

    // region Notification, callbacks and listeners

    internal val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK &&
            billingResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Maps the failure to the error given to the buyer: cancellation and an unavailable
            // service get their own errors, and only other codes go through logBillingResponse and
            // are logged.
            var error: OndagoError? = null
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                error = OndagoErrors.iapBuyProductCancelled()
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                error = OndagoErrors.iapUnableToBuyProduct(billingResult.debugMessage)
            } else {
                error = logBillingResponse(billingResult)
            }

            productPendingPurchaseCallback?.let {
                // Copies the var into a val so the main-thread lambda captures a fixed value.
                val e = error
                OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread { it.handleFailure(e) }
            }

            // A failed update always ends the pending purchase, whether or not a callback was
            // waiting.
            productPendingPurchase = null
            productPendingPurchaseCallback = null
        } else {
            // ITEM_ALREADY_OWNED is treated as success. With a pending product, the counter is
            // raised so the unmatched check at the end does not fire; the buyer is told the
            // purchase was restored and then gets success through notifyPurchase.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The item is already owned: tell the user the purchase was restored
                productPendingPurchase?.let { product ->
                    acknowledgePurchaseInProgressCounter.incrementAndGet()
                    OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                        OndagoApplication.sharedInstance().engine.alertManager().showAlertWithOKButton(null, UnlockProFeaturesResources.PURCHASES_RESTORED_SUCCESSFULLY) {
                            notifyPurchase(listOf(product.productId))
                        }
                    }
                }
            }

            // Only PURCHASED entries are handled; pending-payment purchases are skipped and never
            // reach the buyer's callback here.
            purchases?.let {
                var error: OndagoError? = null
                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {
                            // Once the client is found missing, later unacknowledged purchases in
                            // the same update are skipped, so the missing-client alert shows only
                            // once.
                            error ?: run {
                                billingClient?.run {
                                    acknowledgePurchaseInProgressCounter.incrementAndGet()

                                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()

                                    // Success is reported only after Google Play confirms the
                                    // acknowledgement. When the last acknowledgement in flight
                                    // finishes, the pending purchase is cleared whether it matched
                                    // or not.
                                    acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                            notifyPurchase(purchase.products)
                                        } else {
                                            logBillingResponse(billingResult)
                                        }

                                        if (acknowledgePurchaseInProgressCounter.decrementAndGet() == 0) {
                                            productPendingPurchase = null
                                            productPendingPurchaseCallback = null
                                        }
                                    }
                                } ?: run {
                                    error = logBillingNotStarted()
                                }
                            }
                        } else {
                            // Already-acknowledged purchases are matched against the pending
                            // product straight away.
                            notifyPurchase(purchase.products)
                        }
                    }
                }
            }

            // With no acknowledgement in flight, a callback still set here means no product in the
            // update matched it, because a match clears it synchronously in notifyPurchase.
            // Example: buying "pro" while the update holds only an acknowledged "other" leads to
            // the mismatch failure.
            if (acknowledgePurchaseInProgressCounter.get() == 0) {
                productPendingPurchaseCallback?.let { callback ->
                    OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                        val e = OndagoErrors.iapPendingPurchaseDidNotMatchAnyProductInStore()
                        callback.handleFailure(e)
                        logError(e as OndagoError)
                    }
                }
                productPendingPurchase = null
                productPendingPurchaseCallback = null
            }
        }
    }

    /**
     * Needs both a pending product and callback. On a match it clears them, so later updates and
     * the end-of-update check no longer see a waiting purchase.
     */
    private fun notifyPurchase(products: List<String>) {
        productPendingPurchase?.let { product ->
            productPendingPurchaseCallback?.let { callback ->
                if (notifyPurchase(product, products, callback)) {
                    productPendingPurchase = null
                    productPendingPurchaseCallback = null
                }
            }
        }
    }

    /**
     * Returns true for the first id equal to the pending product's id, posting success to the main
     * thread. It returns false for an empty or non-matching list, leaving the pending state
     * unchanged.
     */
    private fun notifyPurchase(
        productPendingPurchase: IAPProduct,
        products: List<String>,
        productPendingPurchaseCallback: IAPSystem.BuyProductCallback,
    ): Boolean {
        for (product in products) {
            if (product == productPendingPurchase.productId) {
                OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread { productPendingPurchaseCallback.handleSuccess(productPendingPurchase) }
                return true
            }
        }

        return false
    }

    // endregion

    // region Utilities

    private fun retrievePurchase(alreadyPurchasedProduct: IAPProductEx): Promise<Purchase?> {
        // Resolves the first purchase of the matching type that contains the product id, or null
        // when none does. A SUBSCRIPTION product is looked up among SUBS and any other type among
        // INAPP.
        return Promise { callback ->
            val productType = if (IAPProduct.IAPProductType.SUBSCRIPTION == alreadyPurchasedProduct.type)
                BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

            retrievePurchasedItems(productType).then {
                var retrievedPurchase: Purchase? = null
                for (purchase in it) {
                    if (purchase!!.products.contains(alreadyPurchasedProduct.productId)) {
                        retrievedPurchase = purchase
                        break
                    }
                }

                callback.resolve(retrievedPurchase)
            }.error {
                callback.reject(it)
            }
        }
    }

    /**
     * Waits for a connection, then lists owned purchases of one type. Unacknowledged PURCHASED
     * entries are acknowledged before the list is returned, which can also complete a pending
     * purchase through notifyPurchase.
     */
    private fun retrievePurchasedItems(productType: String): Promise<List<Purchase?>> {
        return Promise { callback ->
            isReady {
                billingClient?.run {
                    val queryPurchaseParams = QueryPurchasesParams
                        .newBuilder()
                        .setProductType(productType)
                        .build()

                    queryPurchasesAsync(queryPurchaseParams) { billingResult, purchasesList ->
                        val notAcknowledgedPurchase = mutableListOf<Purchase>()
                        // The query result is checked only after acknowledgements finish;
                        // purchases are still acknowledged when the query code is not OK.
                        for (purchase in purchasesList!!) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                                notAcknowledgedPurchase.add(purchase)
                            }
                        }

                        val promises = mutableListOf<Promise<Any>>()
                        for (purchase in notAcknowledgedPurchase) {
                            // This callback belongs to the per-acknowledgement promise and shadows
                            // the outer one.
                            promises.add(Promise { callback ->
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                acknowledgePurchase(acknowledgePurchaseParams) { acknowledgePurchaseResult ->
                                    if (acknowledgePurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                        notifyPurchase(purchase.products)
                                    } else {
                                        logBillingResponse(acknowledgePurchaseResult)
                                    }
                                    // Resolves even when the acknowledgement fails (the failure is
                                    // only logged), so Promise.all below is never rejected by an
                                    // acknowledgement.
                                    callback.resolve(Unit)
                                }
                            })
                        }

                        Promise.all(promises).then {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                callback.resolve(purchasesList)
                            } else {
                                // The rejection carries the logged billing error so callers can
                                // forward it.
                                callback.reject(logBillingResponse(billingResult))
                            }
                        }.error {
                            callback.reject(it)
                        }
                    }
                } ?: run {
                    callback.reject(logBillingNotStarted())
                }
            }
        }
    }

    /**
     * Turns store product details into IAPProductEx objects and answers the callback on the
     * billing callback's thread, not the main thread. A missing client fails at once with the
     * not-started error and its alert.
     */
    private fun loadProductDetails(productList: List<QueryProductDetailsParams.Product>, callback: IAPSystem.LoadIAPProductCallback) {
        billingClient?.run {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build()

            queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val products = mutableListOf<IAPProduct>()

                    for (productDetails in productDetailsList) {
                        when (productDetails.productType) {
                            BillingClient.ProductType.INAPP -> {
                                // One-time products become a single non-consumable entry priced
                                // from the one-time offer.
                                val product = IAPProductEx(productId = productDetails.productId, productDetail = productDetails)
                                product.title = productDetails.title
                                product.description = productDetails.description
                                product.price = productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                                product.type = IAPProduct.IAPProductType.NON_CONSUMABLE

                                products.add(product)
                            }

                            BillingClient.ProductType.SUBS -> {
                                // Each subscription gives one product per offer per pricing phase.
                                // Example: two offers, the first with a free phase then a paid
                                // phase and the second with one phase, give three products sharing
                                // the productId. The first two share an offer token and differ in
                                // price.
                                for (offer in productDetails.subscriptionOfferDetails!!) {
                                    for (pricingPhase in offer.pricingPhases.pricingPhaseList) {
                                        val product = IAPProductEx(
                                            productId = productDetails.productId,
                                            offerIdToken = offer.offerToken,
                                            productDetail = productDetails,
                                        )

                                        product.title = productDetails.title
                                        product.description = productDetails.description
                                        product.price = pricingPhase.formattedPrice
                                        // The free-trial flag depends only on the offer tag, so
                                        // every phase of a tagged offer is marked free trial.
                                        if (offer.offerTags.contains(FREE_TRIAL_OFFER_TAG)) {
                                            product.isFreeTrial = true
                                        }
                                        product.type = IAPProduct.IAPProductType.SUBSCRIPTION

                                        products.add(product)
                                    }
                                }
                            }
                        }
                    }
                    callback.handleSuccess(products)
                } else {
                    callback.handleFailure(logBillingResponse(billingResult))
                }
            }
        } ?: run {
            callback.handleFailure(logBillingNotStarted())
        }
    }

    /**
     * Checks both product types and keeps the purchases whose product ids are in productIds. Any
     * purchase state other than PURCHASED is reported as PENDING.
     */
    private fun internalVerifyIfProductIsPurchased(
        productIds: List<String>,
        callback: IAPSystem.VerifyIfProductPurchasedCallback) {

        val promises = mutableListOf<Promise<List<IAPManager.PurchasedProduct>>>()

        for (productType in productTypes) {
            promises.add(Promise { promiseCallback ->
                retrievePurchasedItems(productType).then { purchases ->
                    val purchasedProducts = mutableListOf<IAPManager.PurchasedProduct>()

                    for (purchase in purchases) {
                        for (product in purchase!!.products) {
                            val state = if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                IAPManager.PurchasedProduct.PurchasedProductState.PURCHASED
                            } else {
                                IAPManager.PurchasedProduct.PurchasedProductState.PENDING
                            }

                            // A purchase covering several products adds one entry per requested
                            // product it contains, all sharing its purchase time and state.
                            if (productIds.contains(product)) {
                                purchasedProducts.add(IAPManager.PurchasedProduct(product, purchase.purchaseTime, state))
                            }
                        }
                    }

                    promiseCallback.resolve(purchasedProducts)
                }.error { err ->
                    promiseCallback.reject(err)
                }
            })
        }

        // The per-type lists are merged into one. A failure of either type fails the whole check,
        // and both outcomes reach the caller on the main thread.
        Promise.sequence(promises).then {
            val purchasedProducts = mutableListOf<IAPManager.PurchasedProduct>()
            for (p in it) {
                purchasedProducts.addAll(p)
            }

            OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                callback.handleSuccess(purchasedProducts)
            }
        }.error {
            OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                callback.handleFailure(it)
            }
        }
    }

    /**
     * Does nothing without a current activity. On the main thread the caller first hears that the
     * transaction is in progress, then the flow is launched and its immediate response code picks
     * the outcome.
     */
    private fun launchBillingFlow(productToPurchase: IAPProduct, billingFlowParams: BillingFlowParams, callback: IAPSystem.BuyProductCallback?) {
        OndagoApplication.sharedInstance().apply {
            currentActivity?.let { currentActivity ->
                billingClient?.let { billingClient ->
                    engine.asyncManager().executeOnMainThread {
                        callback?.handleTransactionInProgress()
                        val billingResult = billingClient.launchBillingFlow(currentActivity, billingFlowParams)
                        when (billingResult.responseCode) {
                            // onPurchaseUpdatedListener will be called by Google Play, any calb success/failure will be done there
                            BillingClient.BillingResponseCode.OK -> {
                                // OK only means the flow opened; the result arrives later in
                                // purchasesUpdatedListener, which uses these two fields.
                                productPendingPurchase = productToPurchase
                                productPendingPurchaseCallback = callback
                            }

                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                // Owned items are reported as a success at once, without setting a
                                // pending purchase.
                                callback?.run {
                                    engine.asyncManager().executeOnMainThread { handleSuccess(productToPurchase) }
                                }
                            }

                            else -> {
                                val e = OndagoErrors.iapUnableToBuyProduct(billingResult.debugMessage)
                                logError(e)
                                // Both the buy error and the raw billing response are logged,
                                // while the caller gets the buy error.
                                logBillingResponse(billingResult)

                                callback?.run {
                                    engine.asyncManager().executeOnMainThread { handleFailure(e) }
                                }
                            }
                        }
                    }
                } ?: run {
                    // Without a client, the failure is reported on the current thread, and
                    // logBillingNotStarted also shows an alert.
                    val e = logBillingNotStarted()
                    callback?.handleFailure(e)
                }
            }
        }
    }

    // endregion

    // region Accessors

    private fun isReady(): Boolean {
        // Requires both a ready client and the CONNECTED state; a client that is ready while the
        // state is still CONNECTING counts as not ready.
        return billingClient?.run {
            isReady && billingState == BillingState.CONNECTED
        } ?: false
    }

    /**
     * VANILLA and CONNECTING do not count as lost, so in those states a queued callback waits for
     * a bindService call already running or still to come.
     */
    private fun hasLostConnection(): Boolean {
        return billingState == BillingState.DISCONNECTED || billingState == BillingState.FAILED_TO_ESTABLISH_CONNECTION
    }

    // endregion

    // region Logging

    internal fun logBillingResponse(billingResult: BillingResult): OndagoError {
        // Builds the error from the response code and debug message, logs it and returns it so
        // callers can pass the same error on.
        val error = OndagoErrors.iapBillingResponseError(
            billingResult.responseCode.toString(),
            billingResult.debugMessage)
        logError(error)

        return error
    }

    /**
     * Every caller also shows a broken-connection alert to the user, in addition to logging.
     */
    private fun logBillingNotStarted(): OndagoError {
        OndagoApplication.sharedInstance().engine.alertManager().showAlertWithOKButton(
            IAPResources.BILLING_CLIENT_BROKEN_CONNECTION, null)
        val error = OndagoErrors.iapBillingClientIsEmpty()
        logError(error)

        return error
    }

    internal fun logError(error: OndagoError) {
        // Prints to standard output and sends the error to analytics under the "inAppPurchase"
        // key.
        println("Billing error: $error")
        OndagoApplication.sharedInstance().engine.analyticsManager().logInternalError("inAppPurchase", error)
    }

    // endregion

    override fun isReady(callback: IAPManager.ReadyCallback) {
        // A ready client answers right away on the caller's thread. Otherwise the callback waits
        // in the queue, and only a lost or failed connection starts a new bind here.
        if (isReady()) {
            callback.handleReady()
        } else {
            readyCallbacks.add(callback)
            if (hasLostConnection()) {
                bindService()
            }
        }
    }

    override fun loadIAPProduct(productIds: List<String>, callback: IAPSystem.LoadIAPProductCallback) {
        // An empty id list succeeds at once with no products and without touching the billing
        // client.
        if (productIds.isNotEmpty()) {
            isReady {
                val promises = mutableListOf<Promise<List<IAPProduct>>>()
                // Every id is queried as both INAPP and SUBS, because the caller does not say
                // which type each id is; a type an id lacks simply returns no details for it.
                for (type in productTypes) {
                    val productList = mutableListOf<QueryProductDetailsParams.Product>()
                    for (productId in productIds) {
                        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build()
                        productList.add(product)
                    }

                    promises.add(Promise { promiseCallback ->
                        loadProductDetails(productList, object : IAPSystem.LoadIAPProductCallback {
                            override fun handleSuccess(products: List<IAPProduct>) {
                                promiseCallback.resolve(products)
                            }

                            override fun handleFailure(error: OndagoError) {
                                promiseCallback.reject(error)
                            }
                        })
                    })
                }

                // Merges both type results, INAPP first in productTypes order. One failed query
                // fails the whole load, and both outcomes reach the caller on the main thread.
                Promise.all(promises).then {
                    val products = mutableListOf<IAPProduct>()
                    for (p in it) {
                        products.addAll(p)
                    }

                    OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                        callback.handleSuccess(products)
                    }
                }.error {
                    OndagoApplication.sharedInstance().engine.asyncManager().executeOnMainThread {
                        callback.handleFailure(it)
                    }
                }
            }
        } else {
            callback.handleSuccess(listOf())
        }
    }

    override fun verifyIfProductIsPurchased(
        productIds: List<String>,
        callback: IAPSystem.VerifyIfProductPurchasedCallback) {

        internalVerifyIfProductIsPurchased(productIds, callback)
    }

    override fun buyProduct(
        productToPurchase: IAPProduct,
        replacingAlreadyPurchasedProduct: IAPProduct?,
        callback: IAPSystem.BuyProductCallback) {
        // The flow runs only for IAPProductEx instances, which carry the store product details and
        // offer token the billing flow needs.
        if (productToPurchase is IAPProductEx && (replacingAlreadyPurchasedProduct == null || replacingAlreadyPurchasedProduct is IAPProductEx)) {
            isReady {
                val products = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productToPurchase.productDetail)
                // Subscription entries carry the offer token of their chosen offer; one-time
                // products were built without one.
                val productDetailsParamsList =
                    if (productToPurchase.offerIdToken != null) listOf(products.setOfferToken(productToPurchase.offerIdToken!!).build())
                    else listOf(products.build())
                val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)

                if (replacingAlreadyPurchasedProduct != null) {
                    // When replacing a product, its existing purchase token is passed as the
                    // subscription update's old token. If no purchase is found or the lookup
                    // fails, the flow launches as a fresh purchase.
                    retrievePurchase(replacingAlreadyPurchasedProduct as IAPProductEx).then {
                        var updatedBillingFlowParams = if (it != null) {
                            val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(it.purchaseToken).build()
                            billingFlowParams.setSubscriptionUpdateParams(subscriptionUpdateParams).build() ?: billingFlowParams.build()
                        } else {
                            billingFlowParams.build()
                        }

                        launchBillingFlow(productToPurchase, updatedBillingFlowParams, callback)
                    }.error {
                        launchBillingFlow(productToPurchase, billingFlowParams.build(), callback)
                    }
                } else {
                    launchBillingFlow(productToPurchase, billingFlowParams.build(), callback)
                }
            }
        }
    }

    /**
     * Reports success once the store is reached, without querying it. Owned purchases are found
     * through verifyIfProductIsPurchased.
     */
    override fun restorePurchases(callback: IAPSystem.RestorePurchaseCallback?) {
        isReady {
            // The queued callback also runs after a failed setup, so the readiness check is
            // repeated to tell success from failure.
            if (isReady()) {
                callback?.handleSuccess()
            } else {
                callback?.handleFailure(logBillingNotStarted())
            }
        }
    }

    override fun canMakePayment(): Boolean {
        return true
    }
}
