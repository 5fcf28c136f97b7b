/*
 * Pairs an OSMTile with the bitmap bytes loaded for it; both are fixed at construction.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.model.OSMTile;

public class TileBitmap {
    private final OSMTile tile;
    private final byte[] bitmapData;

    public TileBitmap(OSMTile tile, byte[] bitmapData) {
        this.tile = tile;
        this.bitmapData = bitmapData;
    }

    public OSMTile getTile() {
        return tile;
    }

    public byte[] getBitmapData() {
        return bitmapData;
    }
}
