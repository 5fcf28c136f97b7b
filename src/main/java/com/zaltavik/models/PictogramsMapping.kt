/*
 * Pairs a pictogram url with a predicate, both nullable and changeable after construction.
 */
package com.zaltavik.models

class PictogramsMapping {
    var url: String? = null
    var predicate: Predicate? = null

    constructor()

    constructor(url: String?, predicate: Predicate?) {
        this.url = url
        this.predicate = predicate
    }
}
