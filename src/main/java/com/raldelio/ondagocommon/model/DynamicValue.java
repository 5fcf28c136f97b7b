/*
 * Wraps a text that is either fixed or resolved on first use by a TokenResolver from a raw value
 * and a token data object. Once resolved, the result is cached and reused.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

import java.lang.ref.WeakReference;

public class DynamicValue  {
    private String processedValue;
    /**
     * Held weakly, so this object does not keep the resolver alive; if the resolver has been
     * collected before the first read, getValue returns null.
     */
    private final WeakReference<TokenResolver> tokenResolver;
    private final String rawValue;
    private final TokenDataObject tokenDataObject;

    public DynamicValue(final TokenResolver resolver, final String rawValue, final TokenDataObject tokenDataObject) {
        super();
        this.tokenResolver = new WeakReference<TokenResolver>(resolver);
        this.rawValue = rawValue;
        this.tokenDataObject = tokenDataObject;
    }
    /**
     * With this constructor no resolver is held, so getValue always returns the given text.
     */
    public DynamicValue(final String processedValue) {
        this.tokenResolver = null;
        this.rawValue = null;
        this.tokenDataObject = null;
        this.processedValue = processedValue;
    }

    /**
     * @return the processed value; resolved lazily on first access, or null if no resolver is available
     */
    public String getValue() {
        final TokenResolver resolver = tokenResolver != null ? tokenResolver.get() : null;
        // A null result from the resolver is not cached, so the next call asks the resolver again.
        if (this.processedValue == null && resolver != null) {
            processedValue = resolver.resolveTextTokens(tokenDataObject, rawValue);
        }
        return processedValue;
    }

}
