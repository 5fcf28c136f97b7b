/*
 * Deprecated read-only view of a signed-in user: tokens and credentials for the custom-auth and
 * Evouala servers, its roles, and profile fields such as display name, email, photo URL, UID and
 * the anonymous flag.
 */
package com.raldelio.ondagocommon.authentication;

import com.raldelio.ondagocommon.security.UserRole;

import java.util.List;

@Deprecated
public interface AuthenticatedUser {
    String getCustomAuthAccessToken();
    String getCustomAuthAudience();
    String getCustomAuthIdToken();
    String getCustomAuthRefreshToken();
    String getCustomAuthPassword();
    String getCustomAuthUserName();
    List<String> getCustomAuthSecuredDomains();
    String getEvoualaAuthToken();
    String getEvoualaJWTToken();
    String getEvoualaServerName();
    String getEvoualaUsername();
    String getEvoualaPassword();
    String getEvoualaUserId();
    List<UserRole> getRoles();
    String getDisplayName();
    String getEmail();
    String getPhotoUrl();
    String getUID();
    boolean isAnonymous();
}
