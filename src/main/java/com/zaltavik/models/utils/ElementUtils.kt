/*
 * Matches elements against identities through identifyAs, pairing each identity with at most one
 * element, and collects element ids in order.
 */
package com.zaltavik.models.utils

import com.zaltavik.models.basics.Element
import com.zaltavik.models.basics.Identity

/**
 * Only one identity is searched, so at most one element can match; null means none did.
 */
inline fun <T : Element> retrieveElement(identities: Identity, elements: List<T>): T? {
    return retrieveElements(listOf(identities), elements).run {
        if (size == 1) this[0] else null
    }
}

inline fun <T : Element> retrieveElements(identities: List<Identity>, elements: List<T>): List<T> {
    // The copy lets matched identities be removed without changing the caller's list. Results
    // follow element order, not identity order.
    val identities = newMutableList(identities)
    val result  = mutableListOf<T>()
    for (element in elements) {
        // Each identity matches at most one element; stop scanning once matched
        run matching@{
            identities.forEachIndexed { index, identity ->
                if (element.identifyAs(identity)) {
                    identities.removeAt(index)
                    result.add(element)

                    return@matching
                }
            }
        }
    }
    return result
}

inline fun <reified T : Element> retrieveIdentities(elements: List<T>): List<Identity> {
    val result =mutableListOf<Identity>()
    for (element in elements) {
        result.add(element.id)
    }
    return result
}
