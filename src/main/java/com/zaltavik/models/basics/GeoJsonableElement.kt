/*
 * An Element that can export itself as a GeoJSON feature collection.
 */
package com.zaltavik.models.basics

abstract class GeoJsonableElement(id: Identity): com.zaltavik.models.basics.Element(id) {

    abstract fun toFeatureCollection(): SingleFeatureCollection
}
