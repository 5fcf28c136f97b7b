/*
 * Thin wrapper whose two methods pass straight to the injected bridge and return its promises: one
 * for the signed-in user after the authentication process, one for the logout result.
 */
package com.raldelio.ondagocommon.authentication;

import com.raldelio.ondagocommon.bridge.Auth0AuthenticationServiceBridge;
import com.raldelio.ondagocommon.promise.Promise;

public class Auth0AuthenticationService {
    private Auth0AuthenticationServiceBridge bridge;

    public Auth0AuthenticationService(Auth0AuthenticationServiceBridge bridge) {
        this.bridge = bridge;
    }

    public Promise<AuthenticatedUser> launchAuthenticationProcess() {
        return bridge.launchAuthenticationProcess();
    }

    public Promise<Boolean> logout() {
        return bridge.logout();
    }

}
