package com.zaltavik.ondago.engine.ui.control.mapbox;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * Stand-in for the map view where the native map renderer cannot be loaded (on the JVM, under
 * unit tests). It reports edit mode, the mode in which MapView skips creating its renderer and
 * drawing surface, so it lays out as an empty frame and never becomes ready; MapboxMapControlImpl
 * then runs its stand-in path.
 */
public class RendererlessMapView extends MapView {

    public RendererlessMapView(Context context) {
        super(context);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
