/*
 * Rejects the logout Promise callback with the shared OndagoError converted by BridgeUtils into
 * its Java form.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.promise.Promise
import com.zaltavik.models.error.OndagoError

class LogoutErrorHandler(
    private val callback: Promise.PromiseCallback<Boolean>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.reject(BridgeUtils.convertToJavaError(it))
    }
}
