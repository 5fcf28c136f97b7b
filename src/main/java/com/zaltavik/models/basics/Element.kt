/*
 * Base for items keyed by an Identity, tested for identity match, for being an update (same id but
 * not equal), or for coming from a handler with the same DigitalPrint.
 */
package com.zaltavik.models.basics

import com.zaltavik.models.map.handler.Handler

abstract class Element(val id: Identity) {

    fun identifyAs(identity: Identity?): Boolean {
        return this.id == identity
    }

    fun isUpdateOf(element: Element): Boolean {
        return id == element.id && this != element
    }

    fun from(handler: Handler<*>): Boolean {
        return id.digitalPrint == handler.digitalPrint
    }
}
