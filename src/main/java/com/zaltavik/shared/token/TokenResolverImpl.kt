/*
 * Implements TokenResolver by forwarding to the token bridge of the registered Engine, fetched on
 * each call. The two-argument overload passes urlEncode as false.
 */
package com.zaltavik.shared.token

import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.models.token.TokenResolver
import com.zaltavik.shared.system.Engine

class TokenResolverImpl : TokenResolver {

    override fun resolveTextTokens(tokenDataObject: TokenDataObject?, text: String): String? =
        Engine.instance().tokenResolverBridge().resolveTextTokens(tokenDataObject, text, false)

    override fun resolveTextTokens(tokenDataObject: TokenDataObject?, text: String, urlEncode: Boolean): String? =
        Engine.instance().tokenResolverBridge().resolveTextTokens(tokenDataObject, text, urlEncode)
}
