/*
 * Rewrites deep links through ordered regex-to-replacement pairs, and undoes them by running the
 * pairs backwards with each replacement used as the pattern.
 */
package com.zaltavik.shared.navigation

import kotlin.text.Regex

class DeepLinkingTransformer(mapping: Map<String, String>? = null) {
    private val mapping = mutableMapOf<String, String>()

    init {
        if (mapping != null) {
            this.mapping.putAll(mapping)
        }
    }

    fun addMapping(searchFor: String, replacement: String): DeepLinkingTransformer {
        this.mapping[searchFor] = replacement
        return this
    }

    fun apply(deepLink: String?): String? {
        if (deepLink == null) { return null }

        var result: String = deepLink
        // Keys run in insertion order, so each pattern sees the output of earlier ones.
        mapping.keys.forEach {
            val replacement = mapping[it]!!
            result = Regex(it).replace(result, replacement)
        }

        return result
    }

    fun reverse(deepLink: String): String {
        var result = deepLink
        mapping.keys.reversed().forEach {
            val replacement = mapping[it]!!
            // Replacement text becomes the regex here, so it must be a valid pattern.
            result = Regex(replacement).replace(result, it)
        }

        return result
    }
}
