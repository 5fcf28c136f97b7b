package com.raldelio.ondagocommon.map.helper;

/**
 * An object visible only between a minimum and a maximum zoom level.
 */
public interface ZoomSensitive {

    float getMinZoom();

    float getMaxZoom();
}
