package com.zaltavik.ondago.engine.iap

import com.android.billingclient.api.ProductDetails
import com.raldelio.ondagocommon.iap.IAPProduct

/**
 * Extra info to track for each product
 */
class IAPProductEx(productId: String, var offerIdToken: String? = null, var productDetail: ProductDetails): IAPProduct(productId) {
}
