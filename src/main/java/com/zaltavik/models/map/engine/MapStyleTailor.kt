package com.zaltavik.models.map.engine

abstract class MapStyleTailor {
    enum class MapStyleTranslate {
        MAP,
        VIEWPORT
    }

    /**
     * Define if the source tailed is visible or not
     */
    enum class MapStyleVisibility {
        VISIBLE,
        NONE
    }

    /**
     * NONE means the tailored source is not shown.
     */
    abstract val visibility: MapStyleVisibility?
}
