/*
 * Picks which AuthenticationService implementation a caller should use and hands it back through a
 * callback rather than as a return value. The configuration's custom-auth startup flag takes
 * precedence. A non-blank server name then selects the server-specific service, and otherwise the
 * injected default service is returned. The remaining constructor dependencies are used only to
 * build the first two services.
 */
package com.raldelio.ondagocommon.service.authentication;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.network.NetworkManager;

public class AuthenticationServiceProvider {

    /**
     * Shared default instance, returned as is on the fallback path, whereas the other two services
     * are newly constructed on every call.
     */
    private final OndagoAuthenticationService ondagoService;
    private final AuthenticationManager authenticationManager;
    private final NetworkManager networkManager;
    private final Environment environment;
    private final FirebaseManager firebaseManager;
    private final AsyncManager asyncManager;
    private final ApplicationConfiguration applicationConfig;

    public AuthenticationServiceProvider(OndagoAuthenticationService ondagoService, AuthenticationManager authenticationManager, NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig) {
        this.ondagoService = ondagoService;
        this.authenticationManager = authenticationManager;
        this.networkManager = networkManager;
        this.environment = environment;
        this.firebaseManager = firebaseManager;
        this.asyncManager = asyncManager;
        this.applicationConfig = applicationConfig;
    }

    public void getService(String evoualaServerName, GetServiceCallback callback) {
        if (applicationConfig.isAuthenticateToCustomAuthAtStartup()) {
            callback.handleAuthenticationService(new CustomAuthAuthenticationService(networkManager, environment, firebaseManager, asyncManager, authenticationManager, applicationConfig));
        } else if (evoualaServerName != null && !"".equals(evoualaServerName.trim())) {
            callback.handleAuthenticationService(new EvoualaAuthenticationService(authenticationManager, networkManager, environment, firebaseManager, asyncManager, applicationConfig, evoualaServerName));
        } else {
            callback.handleAuthenticationService(ondagoService);
        }
    }


    // Inner Classes ================================

    public interface GetServiceCallback {
        void handleAuthenticationService(AuthenticationService authenticationService);
    }
}
