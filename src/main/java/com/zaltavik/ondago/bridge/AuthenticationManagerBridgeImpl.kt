/*
 * Adapts the shared authentication contract to the engine's authentication manager, which is
 * reached on each call through the OndagoApplication singleton. When the current user is read or a
 * sign-in succeeds, the engine's user object becomes an anonymous implementation of the shared
 * AuthenticatedUser interface. That wrapper's getters read through to the engine object on every
 * access rather than copying values. Sign-in wraps the caller's callback so the engine's success
 * and failure events reach it in converted form, and email updates are forwarded with no result
 * returned.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.authentication.AuthenticationManager
import com.raldelio.ondagocommon.error.OndagoError
import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.security.UserRole
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.AuthenticationManagerBridge

class AuthenticationManagerBridgeImpl : AuthenticationManagerBridge {

    /**
     * Returns null when the engine has no signed-in user. Otherwise every read builds a new
     * wrapper, so two reads give distinct objects that delegate to the same engine user. The
     * manager is looked up twice, once for the null check and once for the conversion.
     */
    override val authenticatedUser: AuthenticatedUser? get() =
        if (OndagoApplication.sharedInstance().engine.authenticationManager().authenticatedUser != null) {
            OndagoApplication.sharedInstance().engine.authenticationManager().authenticatedUser
                .toKotlinAuthenticatedUser()
        } else {
            null
        }


    /**
     * The token is forwarded unchanged, null included, and the engine's callback is adapted by an
     * anonymous object so the caller only sees shared-model types.
     */
    override fun signInUsingCustomToken(authToken: String?, callback: AuthenticationManagerBridge.AuthenticationSystemSignInCallback) {
        OndagoApplication.sharedInstance().engine
            .authenticationManager().signInUsingCustomToken(authToken, object : AuthenticationManager.AuthenticationSignInCallback {
                override fun handleSignInSucceeded(authenticatedUser: com.raldelio.ondagocommon.authentication.AuthenticatedUser?) {
                    callback.handleSignInSucceeded(authenticatedUser!!.toKotlinAuthenticatedUser())
                }

                override fun handleSignInFailed(error: OndagoError?) {
                    // The engine error, which may be null, is handed to BridgeUtils for conversion
                    // before it reaches the caller.
                    callback.handleSignInFailed(BridgeUtils.convertToKotlinError(error))
                }

            })
    }


    /**
     * The second argument to the engine is null, so this method neither waits for nor reports the
     * outcome of the update to its caller.
     */
    override fun updateEmail(newEmail: String) {
        OndagoApplication.sharedInstance().engine
            .authenticationManager()
            .updateEmail(newEmail, null)
    }

    /**
     * Each property getter refers to the receiver through this@toKotlinAuthenticatedUser, so
     * values are read from the engine user when accessed, not captured when the wrapper is made.
     */
    private fun com.raldelio.ondagocommon.authentication.AuthenticatedUser.toKotlinAuthenticatedUser() = object : AuthenticatedUser {
        override val uid: String
            get() = this@toKotlinAuthenticatedUser.uid

        override val displayName: String?
            get() = this@toKotlinAuthenticatedUser.displayName

        override val email: String?
            get() = this@toKotlinAuthenticatedUser.email

        override val photoUrl: String?
            get() = this@toKotlinAuthenticatedUser.photoUrl

        override val isAnonymous: Boolean
            get() = this@toKotlinAuthenticatedUser.isAnonymous

        override val roles: List<UserRole>
            //ignore role for now
            get() = TODO("Not yet implemented")

        //get current user evoualaauthtoken
        override val evoualaAuthToken: String?
            get() = this@toKotlinAuthenticatedUser.evoualaAuthToken

        //get current user evoualaservername
        override val evoualaServerName: String?
            get() = this@toKotlinAuthenticatedUser.evoualaServerName

        //get current user evoualausername
        override val evoualaUsername: String?
            get() = this@toKotlinAuthenticatedUser.evoualaUsername

        //password
        override val evoualaPassword: String?
            get() = this@toKotlinAuthenticatedUser.evoualaPassword

        //get current user evoualaJWTToken
        override val evoualaJWTToken: String?
            get() = this@toKotlinAuthenticatedUser.evoualaJWTToken

        ///getcurrentuser evoualauserid
        override val evoualaUserId: String?
            get() = this@toKotlinAuthenticatedUser.evoualaUserId

        //get current user customAuthUserName
        override val customAuthUserName: String?
            get() = this@toKotlinAuthenticatedUser.customAuthUserName

        /// get current user custom password
        override val customAuthPassword: String?
            get() = this@toKotlinAuthenticatedUser.customAuthPassword

        //customAuthIdToken
        override val customAuthIdToken: String?
            get() = this@toKotlinAuthenticatedUser.customAuthIdToken

        //customAuthAccessToken
        override val customAuthAccessToken: String?
            get() = this@toKotlinAuthenticatedUser.customAuthAccessToken

        override val customAuthAudience: String?
            get() = this@toKotlinAuthenticatedUser.customAuthAudience

        override val customAuthRefreshToken: String?
            get() = this@toKotlinAuthenticatedUser.customAuthRefreshToken

        //customAuthSecuredDomains
        override val customAuthSecuredDomains: List<String>?
            get() = this@toKotlinAuthenticatedUser.customAuthSecuredDomains

    }
}
