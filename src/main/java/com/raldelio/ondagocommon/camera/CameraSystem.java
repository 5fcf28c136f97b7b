/*
 * Declares the platform camera operations that CameraManager drives. Capture and recording report
 * through this interface's own two-method callbacks, while gallery selection takes CameraManager's
 * three-method callback types directly.
 */
package com.raldelio.ondagocommon.camera;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.graphics.GenericBitmap;

public interface CameraSystem {

    // Interfaces
    interface CameraSystemCallback {
        void handlePhotoTaken(GenericBitmap image);

        void handleErrorTakingPhoto(OndagoError error);
    }

    // TODO: Define and use a generic video reference with Frames
    interface CameraVideoSystemCallback {
        void handleVideoRecord(GenericFile video);

        void handleErrorRecordingVideo(OndagoError error);
    }

    // Video
    void startVideoRecord(CameraVideoSystemCallback callback);

    /**
     * Takes CameraManager's callback type, so a not-selected outcome has its own method instead of
     * being signalled by a null video.
     */
    void selectVideo(CameraManager.VideoGalleryManagerCallback managerCallback);

    // Photos
    void startPhotoCapture(CameraSystemCallback callback);
    void selectPicture(CameraManager.PictureGalleryManagerCallback callback);
}
