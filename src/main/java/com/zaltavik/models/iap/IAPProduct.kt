package com.zaltavik.models.iap

/**
 * Represents a Product and its purchase status
 */
data class IAPProduct(
        var sKU: String?,
        var isActive: Boolean
) {

    /**
     * Indicates the type of _Product_ : Consumable, Non consumable, Subscription...
     */
    enum class IAPProductType { CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION }

    /**
     * Indicates the duration units for the validity of subscriptions
     */
    enum class IAPProductSubscriptionDurantionUnit { DAY, WEEK, MONTH, YEAR }

    /**
     * Corresponding PurchasableProduct object
     */
    var product: PurchasableProduct?=null

    /**
     * Properties declared in the body are not part of equals, hashCode, copy or toString. Those
     * use only sKU and isActive.
     */
    var type: IAPProductType? = null

    var price: String? = null
    var title: String? = null
    var description: String? = null

    var extra: Any? = null

    /**
     * Constructor
     * @param sku Product id
     * @param product Product concrete combination of type properties for the
     * current platform
     */
    constructor(sku: String?, product: PurchasableProduct?) : this(sku, true) {
        // This constructor always sets isActive to true. The product is assigned after the primary
        // constructor has run.
        this.product = product

    }
}
