/*
 * Immutable EventBus message carrying a captured photo; a null bitmap means no photo was obtained.
 */
package com.zaltavik.ondago.engine.camera;

import android.graphics.Bitmap;

public class PhotoTakenEvent {
    private final Bitmap photo;

    public PhotoTakenEvent(Bitmap photo) {
        this.photo = photo;
    }

    public Bitmap getPhoto() {
        return photo;
    }

}
