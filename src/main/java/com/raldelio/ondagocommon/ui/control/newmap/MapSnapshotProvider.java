/*
 * Lets a map take a bitmap snapshot and hand the image to a callback once it is done.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

public interface MapSnapshotProvider {

    interface MapSnapshotCallback {
        void handleSnapshotDone(GenericBitmap image);
    }

    void takeSnapshot(MapSnapshotCallback callback);

}
