/*
 * Adapts the shared EngineMobile Auth0 service to the common Java bridge interface. Each method
 * returns a common Promise whose block starts the matching shared call, then attaches a success
 * handler and an error handler built from the same Promise callback; these convert results or
 * errors and settle it.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.authentication.AuthenticatedUser
import com.raldelio.ondagocommon.bridge.Auth0AuthenticationServiceBridge
import com.raldelio.ondagocommon.promise.Promise
import com.zaltavik.shared.mobile.engine.EngineMobile

/**
 * Bridge implementation that delegates Auth0 authentication calls to the common implementation.
 *
 * @see Auth0AuthenticationServiceBridge
 */
class Auth0AuthenticationServiceBridgeImpl : Auth0AuthenticationServiceBridge {

    override fun launchAuthenticationProcess(): Promise<AuthenticatedUser> {
        // Both handlers hold this one callback, so success resolves the Promise and failure
        // rejects it.
        return Promise { callback ->
            EngineMobile.auth0AuthenticationService
                .launchAuthenticationProcess()
                .then(LaunchAuthenticationSuccessHandler(callback))
                .error(LaunchAuthenticationErrorHandler(callback))
        }
    }

    override fun logout(): Promise<Boolean> {
        return Promise { callback ->
            EngineMobile.auth0AuthenticationService.logout()
                .then(LogoutSuccessHandler(callback))
                .error(LogoutErrorHandler(callback))
        }
    }

}
