/*
 * Declares the callback a product purchase reports to: transaction in progress, success with the
 * bought IAPProduct, or failure with an OndagoError.
 */
package com.zaltavik.shared.mobile.iap

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.iap.IAPProduct

object IAPSystem {
    interface BuyProductCallback {
        fun handleTransactionInProgress()
        fun handleSuccess(purchasedProduct: IAPProduct)
        fun handleFailure(error: OndagoError)
    }
}
