package com.zaltavik.models.iap

import com.zaltavik.models.MultiValue

/**
 * equals, hashCode and copy use only id. Two products with the same id are equal whatever their
 * type, store ids or subscription settings.
 */
data class PurchasableProduct(
        var id: String
) :Comparable<PurchasableProduct> {

    /**
     * Represents the type of a PurchasableProduct: consumable, non-consumable or subscription
     */
    enum class Type {CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION }

    /**
     * Represents the duration unit of a subscription
     */
    enum class SubscriptionUnit { DAY, WEEK, MONTH, YEAR }

    // store ids
    val iosAppStoreId: String? = null
    val googlePlayStoreId: String? = null

    /**
     * The type of a PurchasableProduct
     */
    val type: Type?=null

    /**
     * Holds the free download flag for this PurchasableProduct
     */
    val freeDownloadAllowed = false

    /**
     * Holds the contribution enabled flag for this PurchasableProduct
     */
    val contributionEnabled = false
    val contributionHtml: MultiValue<String>? = null
    val contributionSummary: MultiValue<String>? = null

    /**
     * Subscription unit
     * Only applicable if type == Type.SUBSCRIPTION
     */
    val subscriptionUnit: SubscriptionUnit? = null

    /**
     * Subscription frequency
     * Only applicable if type == Type.SUBSCRIPTION
     */
    val subscriptionDuration = 0

    override fun compareTo(other: PurchasableProduct): Int {
        TODO("Not yet implemented")
    }


}
