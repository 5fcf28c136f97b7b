/*
 * Runs the Auth0 web login in a browser and turns its outcome into a Promise of an
 * AuthenticatedUser. On success the Auth0 credentials go to customAuthAuthenticationService, whose
 * callback resolves or rejects the promise. Failures at either step become an OndagoError whose
 * title and message come from getErrorTitle and getErrorMessage. The isPresented flag blocks a
 * second login while one is running, and it is cleared on every callback path.
 */
package com.zaltavik.shared.mobile.engine.authentication

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.service.AuthenticationService
import org.json.JSONObject

/**
 * @brief Auth0 authentication service handler.
 *
 * This class is responsible of authenticating an user with the Auth0 authentication service.
 * It manages the user authentication flow.
 */
class Auth0AuthenticationService(private val clientId: String?, private val domain: String?, private val serviceID: String, private val authenticationManager: AuthenticationManager) {

    /**
     * True from the start of a login until one of the callbacks runs; a launch while it is true is
     * rejected with the unknown-error texts.
     */
    private var isPresented = false
    private var auth0: Auth0

    init {
        // A null clientId or domain becomes the text "null" here, so construction succeeds;
        // launchAuthenticationProcess rejects before login in that case.
        auth0 = Auth0(clientId.toString(), domain.toString())
    }

    /**
     * Launch the Auth0 authentication process
     *
     * @return Promise : A promise whose result is the authenticated user.
     */
    fun launchAuthenticationProcess(): Promise<AuthenticatedUser?> {
        // prompt=login is the OpenID Connect parameter that asks the provider to show its login
        // page even when a session already exists.
        val parameters: MutableMap<String, Any> = LinkedHashMap()
        parameters["prompt"] = "login"

        return Promise<AuthenticatedUser?> { promiseCallback ->

            if (null == clientId || null == domain || isPresented) {
                // A null code selects the unknown-error title and message.
                promiseCallback.reject(OndagoError(getErrorTitle(null), getErrorMessage(null)))
                return@Promise
            }

            // Set before the main-thread dispatch, so a second call made before the browser opens
            // is also rejected.
            isPresented = true
            executeOnMainThread {
                // The audience is the domain's /api/v2/ path, and the offline_access scope
                // requests the refresh token passed on in onSuccess.
                WebAuthProvider.login(auth0)
                        .withScheme(serviceID)
                        .withAudience("https://" + domain + "/api/v2/")
                        .withScope("offline_access openid profile email")
                        .withParameters(parameters)
                        .start(EngineMobile.context, object : Callback<Credentials, AuthenticationException> {
                            override fun onFailure(error: AuthenticationException) {
                                isPresented = false
                                // A description containing a "url" key is parsed as JSON, and its
                                // message and url go into the error. JSONObject throws if the text
                                // is not a JSON object, and getString throws if either key is
                                // missing. The title is still chosen by the code.
                                if (error.getDescription().contains("\"url\"")) {
                                    val json = JSONObject(error.getDescription())
                                    promiseCallback.reject(OndagoError(getErrorTitle(error.getCode()), json.getString("message"), json.getString("url")))
                                } else {
                                    promiseCallback.reject(OndagoError(getErrorTitle(error.getCode()), getErrorMessage(error.getCode())))
                                }
                            }

                            override fun onSuccess(result: Credentials) {
                                // isPresented stays true until this second step answers, so a new
                                // login cannot start in between.
                                EngineMobile.customAuthAuthenticationService.createFirebaseCustomTokenFromUserId(result.user.name, result.user.getId(),
                                        result.idToken, result.refreshToken, object : AuthenticationService.AuthenticationServiceCallback {
                                    override fun handleSuccess(user: AuthenticatedUser?) {
                                        isPresented = false
                                        // When the returned user is null or has no email, the
                                        // Auth0 profile email is stored; a missing profile email
                                        // is stored as the text "null".
                                        if (null == user?.email) {
                                            authenticationManager.updateEmail(result.user.email.toString())
                                        }
                                        promiseCallback.resolve(user)
                                    }

                                    override fun handleFailure(error: OndagoError?) {
                                        isPresented = false
                                        // Only the error code is kept; the error's own message is
                                        // replaced by the localized text.
                                        promiseCallback.reject(OndagoError(getErrorTitle(error?.code), getErrorMessage(error?.code)))
                                    }
                                })
                            }
                        })
            }
        }
    }

    /**
     * Logout from the Auth0 authentication service
     */
    fun logout(): Promise<Boolean> {
        // The promise resolves with true at once and carries no outcome of the logout itself.
        return Promise<Boolean> { promiseCallback ->
            WebAuthProvider
                    .logout(auth0)
            promiseCallback.resolve(true)
        }
    }

    /**
     * Get the error title to display according to the error code
     *
     * @return String
     */
    private fun getErrorTitle(errorCode: String?): String {
        val resourceManager = EngineMobile.resourceManager
        // "unauthorized" maps to the membership texts, "a0.authentication_canceled" to the
        // closed-browser texts, and any other code, null included, to the unknown-error texts.
        if ("unauthorized" == errorCode) {
            return resourceManager.getString(Auth0ServiceResources.INVALID_MEMBERSHIP_PASS_TITLE).toString()
        } else if ("a0.authentication_canceled" == errorCode) {
            return resourceManager.getString(Auth0ServiceResources.USER_CLOSED_AUTHENTICATION_BROWSER_TITLE).toString()
        }
        return resourceManager.getString(Auth0ServiceResources.UNKNOWN_ERROR_TITLE).toString()
    }

    /**
     * Get the error message to display according to the error code
     *
     * @return String
     */
    private fun getErrorMessage(errorCode: String?): String {
        val resourceManager = EngineMobile.resourceManager
        // Uses the same code mapping as getErrorTitle, so a title and its message always come from
        // the same pair.
        if ("unauthorized" == errorCode) {
            return resourceManager.getString(Auth0ServiceResources.INVALID_MEMBERSHIP_PASS_MESSAGE).toString()
        } else if ("a0.authentication_canceled" == errorCode) {
            return resourceManager.getString(Auth0ServiceResources.USER_CLOSED_AUTHENTICATION_BROWSER_MESSAGE).toString()
        }
        return resourceManager.getString(Auth0ServiceResources.UNKNOWN_ERROR_MESSAGE).toString()
    }
}
