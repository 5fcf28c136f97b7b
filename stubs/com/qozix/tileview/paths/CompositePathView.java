// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// the path layer; here only its DrawablePath holder (a path and the paint it is drawn with) is used.
package com.qozix.tileview.paths;

import android.graphics.Paint;
import android.graphics.Path;

public class CompositePathView {

    private CompositePathView() {
    }

    public static class DrawablePath {
        public Path path;
        public Paint paint;
    }
}
