/*
 * Forwards sign-in, email updates and the current-user lookup to the authentication bridge of the
 * Engine singleton. It fetches the bridge again on every call and keeps no state of its own.
 */
package com.zaltavik.shared.authentication

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.shared.bridge.AuthenticationManagerBridge
import com.zaltavik.shared.system.Engine

class AuthenticationManager {
    fun signInUsingCustomToken(authToken: String?, callback: AuthenticationManagerBridge.AuthenticationSystemSignInCallback) {
        Engine.instance().authenticationManagerBridge().signInUsingCustomToken(authToken, callback)
    }

    fun updateEmail(newEmail: String) {
        Engine.instance().authenticationManagerBridge().updateEmail(newEmail)
    }

    val authenticatedUser: AuthenticatedUser?
        get() = Engine.instance().authenticationManagerBridge().authenticatedUser
}
