// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// receives the bitmaps of tiles that are no longer shown, when recycling is on.
package com.qozix.tileview.graphics;

import android.graphics.Bitmap;

public interface BitmapRecycler {

    void recycleBitmap(Bitmap bitmap);
}
