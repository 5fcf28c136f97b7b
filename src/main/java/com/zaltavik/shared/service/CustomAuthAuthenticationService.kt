/*
 * Authenticates against an external custom-auth server by sending requests through named remote
 * callable functions, then signs into the app's auth system with the returned token. Each request
 * method reads the configured custom-auth service id and builds a string map payload. It calls a
 * function, and on the sign-in paths it takes authToken from the JSON map response and passes it
 * to AuthenticationManager.signInUsingCustomToken. Results and errors come back only through the
 * caller's optional callback; nothing is returned directly. isAuthenticated chains a
 * network-quality probe, a token validation and, when validation is not positive, a token refresh
 * followed by a fresh sign-in.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.bridge.AuthenticationManagerBridge
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.network.NetworkManager

class CustomAuthAuthenticationService(
    private val networkManager: NetworkManager,
    private val authenticationManager: AuthenticationManager,
    private val appConfig: ApplicationConfiguration,
    private val firebaseManager: FirebaseManager) : BaseOndagoAPIService(firebaseManager), AuthenticationService {

    override fun authenticate(token: String?, callback: AuthenticationService.AuthenticationServiceCallback?) {
        // Token-only sign-in is not offered here; any call throws UnsupportedOperationException
        // and the callback is never invoked.
        throw UnsupportedOperationException()
    }

    override fun authenticate(usernameOrEmail: String?, password: String?, callback: AuthenticationService.AuthenticationServiceCallback?) {
        val serviceId = appConfig.customAuthServiceId
        // Without a configured service id nothing is sent, and the callback gets a
        // missing_parameters error at once.
        if (serviceId == null) {
            callback?.handleFailure(OndagoError("missing_parameters", null))
            return
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["serviceId"] = serviceId
        // toString() on a null username or password sends the text null rather than leaving out
        // the key.
        data["username"] = usernameOrEmail.toString()
        data["password"] = password.toString()

        callFirebaseFunction("authenticateUserToCustomAuthServer", data, object : ReadCallback<JSON?> {
            override fun handleSuccess(data: JSON?) {
                // A response that is not a map, including null, is reported as an authentication
                // failure with code -1.
                val jsonObject = data as? JSONMap
                if (jsonObject == null) {
                    callback?.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"))
                } else {
                    // A null authToken is reported with the message missing auth token, distinct
                    // from the missing data case.
                    val authToken = jsonObject.getString("authToken")
                    if (authToken == null) {
                        callback?.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"))
                    } else {
                        // The returned token is exchanged for an app-level session; that sign-in's
                        // outcome, with its user, becomes the callback's outcome.
                        authenticationManager.signInUsingCustomToken(authToken, object : AuthenticationManagerBridge.AuthenticationSystemSignInCallback {
                            override fun handleSignInSucceeded(authenticatedUser: AuthenticatedUser?) {
                                callback?.handleSuccess(authenticatedUser)
                            }

                            override fun handleSignInFailed(error: OndagoError?) {
                                callback?.handleFailure(error)
                            }
                        })
                    }
                }
            }

            // Errors from the remote call itself reach the callback unchanged.
            override fun handleFailure(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    /**
     * Sends the stored access and refresh tokens plus the user identifiers to the same remote
     * function used for credential sign-in, then follows the same token extraction and sign-in
     * steps.
     */
    override fun createFirebaseCustomTokenFromUserId(username: String?, userId: String?, accessToken: String?, refreshToken: String?, callback: AuthenticationService.AuthenticationServiceCallback?) {
        val serviceId = appConfig.customAuthServiceId
        if (serviceId == null) {
            callback?.handleFailure(OndagoError("missing_parameters", null))
            return
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["serviceId"] = serviceId
        data["username"] = username.toString()
        data["accessToken"] = accessToken.toString()
        data["refreshToken"] = refreshToken.toString()
        data["userId"] = userId.toString()

        callFirebaseFunction("authenticateUserToCustomAuthServer", data, object : ReadCallback<JSON?> {
            override fun handleSuccess(data: JSON?) {
                val jsonObject = data as? JSONMap
                if (jsonObject == null) {
                    callback?.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"))
                } else {
                    val customToken: String? = jsonObject.getString("authToken")
                    if (customToken == null) {
                        callback?.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"))
                    } else {
                        authenticationManager.signInUsingCustomToken(customToken, object : AuthenticationManagerBridge.AuthenticationSystemSignInCallback {
                            override fun handleSignInSucceeded(authenticatedUser: AuthenticatedUser?) {
                                callback?.handleSuccess(authenticatedUser)
                            }

                            override fun handleSignInFailed(error: OndagoError?) {
                                callback?.handleFailure(error)
                            }
                        })
                    }
                }
            }

            override fun handleFailure(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    override fun deleteUserAccountWithUserId(userId: String?, callback: AuthenticationService.DeleteUserAccountListener?) {
        val serviceId = appConfig.customAuthServiceId
        // userId is also required here, because it is the only user identifier the remote deletion
        // receives.
        if (serviceId == null || userId == null) {
            callback?.handleFailure(OndagoError("missing_parameters", null))
            return
        }

        val data: MutableMap<String, String> = mutableMapOf()
        data["serviceId"] = serviceId
        data["userId"] = userId

        callFirebaseFunction("deleteUserAccountWithUserId", data, object : ReadCallback<JSON?> {
            override fun handleSuccess(data: JSON?) {
                // Any successful response counts as a deletion; the response body is not
                // inspected.
                callback?.handleSuccess()
            }

            override fun handleFailure(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    /*
    The overall logic of this function is based on the network availability: without a network connection the user
    is considered authenticated. When performing a network call to verify the authentication state, we also refresh
    the customAuthAccessToken whenever the verification result is negative.
     */
    override fun isAuthenticated(user: AuthenticatedUser?, callback: AuthenticationService.AuthenticationVerificationCallback?) {
        // With no callback there is nothing to report to, so the method returns before any network
        // or remote call.
        if (callback == null) {
            return
        }
        // Missing or anonymous users are answered false immediately, without a network check.
        if (user == null || user.isAnonymous) {
            callback!!.handleSuccess(false)
            return
        }
        // Captured in a local so the nested callbacks can use it as a non-null String after the
        // check below.
        val customAuthAccessToken = user.customAuthAccessToken
        if(customAuthAccessToken == null){
            callback!!.handleSuccess(false)
            return
        }

        // The probe runs within the typical request timeout, and a failure of the probe itself is
        // forwarded as an error.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_REQUEST_TIMEOUT_DELAY , object: NetworkManager.NetworkQualityCallback{
            override fun handleSuccess(quality: NetworkManager.NetworkConnectionQuality,latency: Long) {
                if (NetworkManager.NetworkConnectionQuality.NONE.equals(quality)){
                    callback!!.handleSuccess(true)
                }else{
                    val serviceId = appConfig.customAuthServiceId

                    val data : MutableMap<String, String> = mutableMapOf()
                    data["serviceId"] = serviceId.toString()
                    data["accessToken"] = customAuthAccessToken.toString()
                    callFirebaseFunction("validateCustomAuthAccessToken", data, object: ReadCallback<JSON?>{
                        override fun handleSuccess(data: JSON?) {
                            val jsonObject = data as? JSONMap
                            if (jsonObject != null) {
                                val isValid: Boolean? = jsonObject.getBoolean("isValid")
                                // Only an explicit isValid of true ends here with true; a false or
                                // missing field both lead to the refresh path.
                                if (isValid != null && isValid) {
                                    callback!!.handleSuccess(isValid)
                                } else {
                                    // A separate payload for the refresh call that adds the stored
                                    // refresh token, user name and password to the service id and
                                    // access token.
                                    val data: MutableMap<String, String> = mutableMapOf()
                                    data["serviceId"] = serviceId.toString()
                                    data["accessToken"] = customAuthAccessToken
                                    data["refreshToken"] = user.customAuthRefreshToken.toString()
                                    data["username"] = user.customAuthUserName.toString()
                                    data["password"] = user.customAuthPassword.toString()
                                    // The refresh response must be a map holding authToken;
                                    // without it the result is a failure, not a false verdict.
                                    callFirebaseFunction("refreshAuthenticationToken", data, object : ReadCallback<JSON?> {
                                        override fun handleSuccess(data: JSON?) {
                                            val authToken = (data as? JSONMap)?.getString("authToken")
                                            if (authToken == null) {
                                                callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"))
                                            } else {
                                                authenticationManager.signInUsingCustomToken(authToken, object : AuthenticationManagerBridge.AuthenticationSystemSignInCallback {
                                                    override fun handleSignInSucceeded(authenticatedUser: AuthenticatedUser?) {
                                                        // After a successful re-sign-in the answer is true,
                                                        // whatever user object is returned.
                                                        callback.handleSuccess(true)
                                                    }

                                                    override fun handleSignInFailed(error: OndagoError?) {
                                                        callback.handleFailure(error)
                                                    }
                                                })
                                            }
                                        }

                                        override fun handleFailure(error: OndagoError) {
                                            callback.handleFailure(error)
                                        }
                                    })
                                }
                            } else {
                                // A validation response that is not a map is reported as a failure
                                // rather than as false.
                                callback!!.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"))
                            }
                        }

                        override fun handleFailure(error: OndagoError) {
                            // Remote INTERNAL or DEADLINE_EXCEEDED errors during validation are
                            // treated like an unreachable network, so a timed-out call yields
                            // handleSuccess(true); any other error is passed on.
                            if(error?.detail != null && (error?.detail == "INTERNAL" || error?.detail == "DEADLINE_EXCEEDED")){
                                callback!!.handleSuccess(true)
                            }else{
                                callback!!.handleFailure(error)
                            }
                        }
                    })
                }
            }

            override fun handleFailure(error: OndagoError) {
                callback!!.handleFailure(error)
            }
        })
    }
}
