package com.zaltavik.shared.bridge

import com.zaltavik.models.token.TokenDataObject

/**
 * A TokenResolverBridge is the bridge in charge of resolving a token-enriched string
 */
interface TokenResolverBridge {
    /**
     * Takes a token-enriched string and returns a fully resolved string
     * @param tokenDataObject The TokenDataObject from which the string will be resolved
     * @param string The string in which token are replaces
     * @param urlEncode should perform an URL encoding
     * @return The fully resolved string from the TokenDataObject passed
     */
    fun resolveTextTokens(tokenDataObject: TokenDataObject?, string: String?, urlEncode: Boolean): String?
}
