/*
 * Rejects the authentication Promise callback with the shared OndagoError converted into its Java
 * form by BridgeUtils.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.authentication.AuthenticatedUser
import com.raldelio.ondagocommon.promise.Promise
import com.zaltavik.models.error.OndagoError

class LaunchAuthenticationErrorHandler(
    private val callback: Promise.PromiseCallback<AuthenticatedUser>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.reject(BridgeUtils.convertToJavaError(it))
    }
}
