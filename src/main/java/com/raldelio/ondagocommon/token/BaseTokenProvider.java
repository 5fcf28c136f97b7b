package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

/**
 * The base class to create a {@link TokenProvider}. By default it supports no tokens and resolves every token
 * to the given token value.
 */
public class BaseTokenProvider implements TokenProvider {

    protected final ResourceManager resourceManager;
    protected final SettingsManager settingsManager;

    /**
     * These managers are stored for subclasses; this class itself never uses them.
     */
    public BaseTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager) {
        super();
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
    }

    /**
     * @return the names of the tokens this provider can resolve
     */
    @Override
    public String[] getSupportedTokens() {
        // a provider may not support any token
        return new String[]{};
    }

    /**
     * Resolves tokens in a String to their configured, formatted value
     * @param tokenDataObject the data source that can be used to resolve the token
     * @param tokenName the name of the token
     * @param tokenParameter any additional, optional, parameter passed in a token. This is typically
     *                       used in tokens as [R[Parameter]]
     * @return The text that should be included in the modified string
     */
    @Override
    public String resolveHTMLToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        // HTML and rich text resolve exactly like plain text here. A subclass that overrides only
        // resolveTextToken therefore gets the same result for all three formats.
        return resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }

    /**
     * Resolves tokens in a String to their configured, formatted value
     * @param tokenDataObject the data source that can be used to resolve the token
     * @param tokenName the name of the token
     * @param tokenParameter any additional, optional, parameter passed in a token. This is typically
     *                       used in tokens as [R[Parameter]]
     * @return The text that should be included in the modified string
     */
    @Override
    public String resolveRichTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        return resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }

    /**
     * Resolves tokens in a String to their configured, formatted value
     * @param tokenDataObject the data source that can be used to resolve the token
     * @param tokenName the name of the token
     * @param tokenParameter any additional, optional, parameter passed in a token. This is typically
     *                       used in tokens as [R[Parameter]]
     * @return The text that should be included in the modified string
     */
    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        // Returns the incoming value unchanged, null included. Subclasses can call super as a
        // pass-through fallback.
        return tokenValue;
    }

    /**
     * Indicates if the token value can be resolved to another value, so a next token provider
     * can be tried to resolve the token into another value
     * @param tokenValue the value of the token that resolved into a String
     * @return false if the token value of {@link #resolveTextToken(TokenDataObject, String, String, String)} should
     * be used directly, true if a next token provider should try to resolve the token value into another value
     */
    @Override
    public boolean canResolveValue(String tokenValue) {
        // Always true, so by default a next provider is always allowed to try the value again.
        return true;
    }
}
