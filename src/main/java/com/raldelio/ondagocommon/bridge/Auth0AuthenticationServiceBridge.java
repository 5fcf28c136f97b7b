/*
 * Declares Auth0 login and logout, each answered asynchronously through a Promise.
 */
package com.raldelio.ondagocommon.bridge;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.promise.Promise;

public interface Auth0AuthenticationServiceBridge {
    Promise<AuthenticatedUser> launchAuthenticationProcess();
    Promise<Boolean> logout();
}
