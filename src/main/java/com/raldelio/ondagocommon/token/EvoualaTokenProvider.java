/*
 * Resolves two tokens to the Evouala server name and username of the user currently held by the
 * AuthenticationManager. When no user is signed in, the user is anonymous, or the token name is
 * neither constant, it falls back to BaseTokenProvider, which returns the given tokenValue
 * unchanged.
 */
package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

/**
 * TokenProvider implementation to parse evoualaUsername and evoualaServerName
 *
 * @see ResourceManager
 */
public class EvoualaTokenProvider extends BaseTokenProvider {

    public static final String TOKEN_USER_NAME = "evoualaUsername";
    public static final String TOKEN_SERVER_NAME = "evoualaServerName";

    private final AuthenticationManager authenticationManager;

    public EvoualaTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager, AuthenticationManager authenticationManager) {
        super(resourceManager, settingsManager);
        this.authenticationManager = authenticationManager;
    }

    @Override
    public String[] getSupportedTokens() {
        return new String[] {TOKEN_USER_NAME, TOKEN_SERVER_NAME};
    }

    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {

        // The user is read on every call, so the result follows the current login state, not the
        // state at construction.
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {

            switch (tokenName) {
                case TOKEN_SERVER_NAME:
                    // An anonymous user gets no server name; break leads to the base fallback
                    // returning tokenValue.
                    if (!authenticatedUser.isAnonymous()) {
                        return authenticatedUser.getEvoualaServerName();
                    }
                    break;
                case TOKEN_USER_NAME:
                    // Same rule as the server name: anonymous users fall through to the base
                    // fallback.
                    if (!authenticatedUser.isAnonymous()) {
                        return authenticatedUser.getEvoualaUsername();
                    }
                    break;
            }
        }
        return super.resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }
}
