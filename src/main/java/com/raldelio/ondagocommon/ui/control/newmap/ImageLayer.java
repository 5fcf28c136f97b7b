/*
 * Places a fixed bitmap on the map between two corner points, as a layer with no data stream,
 * styles, buckets or hideable; the superclass receives null for all of them. It never asks for a
 * fill layer, has no stroke patterns, and does nothing extra on unload. The image and corners are
 * set once in the constructor and only read afterwards.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Point;

import java.util.List;

public class ImageLayer extends NewMapControlLayer<Void> {

    private final GenericBitmap image;
    private final Point topLeft;
    private final Point bottomRight;

    public ImageLayer(String id, ProjectionProxy projectionProxy, AsyncManager asyncManager, GenericBitmap image, Point topLeft, Point bottomRight) {
        super(id, null, null, projectionProxy, null, null, null, null, null,
                null, asyncManager, null, null);
        this.image = image;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GenericBitmap getImage() {
        return image;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public Point getBottomRight() {
        return bottomRight;
    }

    @Override
    protected boolean isFillLayerNeeded(List<Void> voids) {
        return false;
    }

    @Override
    protected List<String> getStrokePatternStrings(List<Void> voids) {
        return null;
    }

    @Override
    protected void internalUnload() {

    }
}
