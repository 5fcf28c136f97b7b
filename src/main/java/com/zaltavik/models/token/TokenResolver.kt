/*
 * Declares replacing tokens in text with values from a TokenDataObject; the second overload adds a
 * urlEncode flag.
 */
package com.zaltavik.models.token

interface TokenResolver {
    fun resolveTextTokens(data: TokenDataObject?,
                          text: String): String?

    fun resolveTextTokens(data: TokenDataObject?,
                          text: String,
                          urlEncode: Boolean): String?
}
