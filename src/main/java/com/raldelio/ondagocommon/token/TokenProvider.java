package com.raldelio.ondagocommon.token;

/**
 * Resolves the value of the tokens it supports. The {@link TokenResolver} asks its providers in turn.
 *
 * @see BaseTokenProvider
 */
public interface TokenProvider {

    /**
     * @return the names of the tokens this provider can resolve
     */
    String[] getSupportedTokens();

    String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue);

    String resolveHTMLToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue);

    String resolveRichTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue);

    /**
     * @return true if a next token provider may try to resolve the given token value into another value
     */
    boolean canResolveValue(String tokenValue);
}
