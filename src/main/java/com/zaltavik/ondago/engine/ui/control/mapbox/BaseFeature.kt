/*
 * Gives map wrappers such as AnnotationFeature access to their Mapbox Feature.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.geojson.Feature

interface BaseFeature {
    val feature: Feature
}
