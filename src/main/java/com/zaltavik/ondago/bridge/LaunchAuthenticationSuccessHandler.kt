/*
 * Resolves the authentication Promise callback with the shared AuthenticatedUser converted to the
 * common Java AuthenticatedUser; a null user goes to the converter unchanged.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.authentication.AuthenticatedUser
import com.raldelio.ondagocommon.promise.Promise

class LaunchAuthenticationSuccessHandler(
    private val callback: Promise.PromiseCallback<AuthenticatedUser>
) : (com.zaltavik.models.authentification.AuthenticatedUser?) -> Unit {
    override fun invoke(user: com.zaltavik.models.authentification.AuthenticatedUser?) {
        callback.resolve(BridgeUtils.toJavaAuthenticatedUser(user))
    }
}
