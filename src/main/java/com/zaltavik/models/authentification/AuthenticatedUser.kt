/*
 * Declares the read-only view of a signed-in user: profile fields, assigned roles, and two
 * nullable credential groups, one for a custom token login and one for an evouala server.
 */
package com.zaltavik.models.authentification

import com.zaltavik.models.security.UserRole

interface AuthenticatedUser {
    val uid: String
    val displayName: String?
    val photoUrl: String?
    val email: String?
    val isAnonymous: Boolean

    val roles: List<UserRole>

    /**
     * Custom-login tokens, credentials, secured domains and audience, grouped apart from the
     * evouala fields below.
     */
    val customAuthAccessToken: String?
    val customAuthIdToken: String?
    val customAuthRefreshToken: String?
    val customAuthUserName: String?
    val customAuthPassword: String?
    val customAuthSecuredDomains: List<String>?
    val customAuthAudience: String?

    val evoualaUserId: String?
    val evoualaUsername: String?
    val evoualaPassword: String?
    val evoualaAuthToken: String?
    val evoualaJWTToken: String?
    val evoualaServerName: String?
}
