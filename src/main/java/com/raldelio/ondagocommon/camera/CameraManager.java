/*
 * Wraps a CameraSystem so that callers receive photo, video and gallery results through
 * manager-level callbacks, and uses NavigationManager to open the scanner screen. takePhoto and
 * recordVideo turn the system's two-method callbacks into three outcomes, with a null image or
 * video becoming the not-taken or not-recorded case. chooseVideo and choosePhoto hand the system a
 * wrapper of the same gallery callback type, which forwards each outcome unchanged. Each method
 * except startCameraScanner drops results when the caller passes a null callback.
 */
package com.raldelio.ondagocommon.camera;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.navigation.NavigationManager;

public class CameraManager {

    // Dependencies
    private final CameraSystem cameraSystem;
    /**
     * Used only by startCameraScanner; every other method goes through cameraSystem.
     */
    private final NavigationManager navigationManager;

    // Constructor
    // Dependencies injection
    public CameraManager(CameraSystem cameraSystem,
                         NavigationManager navigationManager) {
        // Both dependencies are stored without checks, so a null here fails only later, when a
        // method dereferences it.
        this.cameraSystem = cameraSystem;
        this.navigationManager = navigationManager;
    }

    // Interfaces
    public interface AlertChoiceCallback {
        void takePhoto();
        void selectPhoto();
    }

    /**
     * Three outcomes: an error, no photo (the system delivered a null image), or the captured
     * photo.
     */
    public interface CameraManagerCallback {
        void handleErrorWhileTakingPhoto(OndagoError error);
        void handlePhotoNotTaken();
        void handlePhotoTaken(GenericBitmap image);
    }

    // TODO: Define and use a generic video reference with Frames
    public interface CameraVideoManagerCallback {
        void handleErrorWhileRecordingVideo(OndagoError error);

        void handleVideoNotRecord();

        void handleVideoRecord(GenericFile video);
    }

    /**
     * CameraSystem.selectPicture takes this same type, so one interface serves both the system and
     * the manager layer.
     */
    public interface PictureGalleryManagerCallback {
        void handleErrorWhileSelectingPhoto(OndagoError error);

        void handlePhotoNotSelected();

        void handlePhotoSelected(GenericBitmap photo);
    }

    public interface VideoGalleryManagerCallback {
        void handleErrorWhileSelectingVideo(OndagoError error);

        void handleVideoNotSelected();

        void handleVideoSelected(GenericFile video);
    }

    /**
     * startCameraScanner reports through handleSuccess alone, with the String handed back on
     * navigation.
     */
    public interface CameraScannerCallback {
        void handleFailure(OndagoError error);

        void handleSuccess(String s);
    }

    // Methods
    public void takePhoto(CameraManagerCallback managerCallback) {
        // The system callback has no not-taken method, so a null image is mapped to
        // handlePhotoNotTaken below.
        cameraSystem.startPhotoCapture(new CameraSystem.CameraSystemCallback() {
            @Override
            public void handlePhotoTaken(GenericBitmap image) {
                // A null managerCallback makes every outcome a no-op instead of throwing.
                if (managerCallback != null) {
                    if (image != null) {
                        managerCallback.handlePhotoTaken(image);
                    } else {
                        managerCallback.handlePhotoNotTaken();
                    }
                }
            }

            @Override
            public void handleErrorTakingPhoto(OndagoError error) {
                if (managerCallback != null) {
                    managerCallback.handleErrorWhileTakingPhoto(error);
                }
            }
        });

    }

    public void chooseVideo(VideoGalleryManagerCallback managerCallback) {
        // Passing a wrapper instead of managerCallback itself means the system always receives a
        // non-null callback, and a null managerCallback is absorbed here.
        cameraSystem.selectVideo(new VideoGalleryManagerCallback() {
            @Override
            public void handleVideoSelected(GenericFile video) {
                if (managerCallback != null) {
                    managerCallback.handleVideoSelected(video);
                }
            }

            @Override
            public void handleVideoNotSelected() {
                if (managerCallback != null) {
                    managerCallback.handleVideoNotSelected();
                }
            }

            @Override
            public void handleErrorWhileSelectingVideo(OndagoError error) {
                if (managerCallback != null) {
                    managerCallback.handleErrorWhileSelectingVideo(error);
                }
            }
        });
    }

    public void recordVideo(CameraVideoManagerCallback managerCallback) {
        // As in takePhoto, a null video from the system becomes handleVideoNotRecord, since the
        // system callback has only two methods.
        cameraSystem.startVideoRecord(new CameraSystem.CameraVideoSystemCallback() {
            @Override
            public void handleVideoRecord(GenericFile video) {
                if (managerCallback != null) {
                    if (video != null) {
                        managerCallback.handleVideoRecord(video);
                    } else {
                        managerCallback.handleVideoNotRecord();
                    }
                }
            }

            @Override
            public void handleErrorRecordingVideo(OndagoError error) {
                if (managerCallback != null) {
                    managerCallback.handleErrorWhileRecordingVideo(error);
                }
            }
        });
    }

    public void choosePhoto(PictureGalleryManagerCallback managerCallback) {
        // Wraps managerCallback for the same reason as chooseVideo: the system always gets a
        // non-null callback.
        cameraSystem.selectPicture(new PictureGalleryManagerCallback() {
            @Override
            public void handlePhotoSelected(GenericBitmap photo) {
                if (managerCallback != null) {
                    managerCallback.handlePhotoSelected(photo);
                }
            }

            @Override
            public void handlePhotoNotSelected() {
                if (managerCallback != null) {
                    managerCallback.handlePhotoNotSelected();
                }
            }

            @Override
            public void handleErrorWhileSelectingPhoto(OndagoError error) {
                if (managerCallback != null) {
                    managerCallback.handleErrorWhileSelectingPhoto(error);
                }
            }
        });
    }

    public void startCameraScanner(CameraScannerCallback callback) {
        navigationManager.navigateToCameraScanner(new NavigationManager.NavigationManagerCallback<String>() {
            @Override
            public void handleNavigateBack(String s) {
                // Unlike the other methods, callback is not null-checked here, and s is forwarded
                // as received, including null.
                callback.handleSuccess(s);
            }
        });
    }
}
