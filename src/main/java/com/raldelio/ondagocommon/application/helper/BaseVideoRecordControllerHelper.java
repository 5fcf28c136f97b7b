/*
 * Handles the add and remove buttons of a video gallery row through alerts, and leaves storage to
 * subclasses through saveAddedVideo and removeVideo. The constructor registers the object as both
 * listeners on the row. Adding offers either recording with the camera or choosing from the video
 * gallery, and hands the resulting file to saveAddedVideo with no resizing step. Removing asks for
 * confirmation first.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.VideoRecordGalleryControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLVideoRecordGalleryRow;

/**
 * Subclasses supply saveAddedVideo, removeVideo and loadVideos. Unlike the photo helper there is
 * no size step, so no bitmap factory or async manager is held.
 */
public abstract class BaseVideoRecordControllerHelper implements VideoRecordGalleryControl.OnAddButtonListener, VideoRecordGalleryControl.OnRemoveButtonListener {

    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final CameraManager cameraManager;
    /**
     * May be null; in that case no listeners are attached.
     */
    private final VSLVideoRecordGalleryRow vslVideoRecordGalleryRow;

    public
    //---
    BaseVideoRecordControllerHelper(ResourceManager resourceManager,
                                    AlertManager alertManager,
                                    CameraManager cameraManager,
                                    VSLVideoRecordGalleryRow vslVideoRecordGalleryRow)
        //---
    {
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.cameraManager = cameraManager;
        this.vslVideoRecordGalleryRow = vslVideoRecordGalleryRow;

        // This runs inside the base constructor, so the row receives this before subclass fields
        // are assigned.
        setupVSLVideoRecordGalleryRow();
    }

    protected abstract void
    //---
    saveAddedVideo(GenericFile video);

    /**
     * Takes no position, unlike removePhoto in the photo helper.
     */
    protected abstract void
    //---
    removeVideo();

    private void
    //---
    setupVSLVideoRecordGalleryRow()
        //---
    {
        // A null row skips listener setup.
        if ( vslVideoRecordGalleryRow != null ) {

            vslVideoRecordGalleryRow.setOnAddButtonListener(this);
            vslVideoRecordGalleryRow.setOnRemoveButtonListener(this);
        }
    }

    @Override
    public void
    //---
    handleAddButtonTouched()
        //---
    {
        // All add handling lives in addVideoButtonTouched.
        addVideoButtonTouched();
    }

    private void
    //---
    addVideoButtonTouched()
        //---
    {
        // The positive action records a video with the camera, the neutral one picks a video from
        // the gallery, and cancel does nothing. The alert is shown on the calling thread.
        alertManager.showAlertWithButtons(resourceManager.getString(VideoControllerHelperResources.CHOOSE_VIDEO_TITLE),
                resourceManager.getString(VideoControllerHelperResources.CHOOSE_VIDEO_MESSAGE),
                resourceManager.getString(VideoControllerHelperResources.RECORD_VIDEO),
                resourceManager.getString(VideoControllerHelperResources.USE_GALLERY_VIDEO),
                resourceManager.getString(VideoControllerHelperResources.CANCEL),

                new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void
                    //---
                    onCloseWithPositiveActionButton() {
                        //---
                        cameraManager.recordVideo(new CameraManager.CameraVideoManagerCallback() {
                            @Override
                            public void handleVideoRecord(GenericFile videoRecord) {
                                // A null recording is ignored, so nothing is added.
                                if (videoRecord != null) {
                                    saveAddedVideo(videoRecord);
                                }
                            }

                            @Override
                            public void
                            //---
                            handleErrorWhileRecordingVideo(final OndagoError error)
                            //---
                            {
                                // The error itself is not shown; the user gets the generic video
                                // error text with an OK button.
                                alertManager.showAlertWithOKButton(resourceManager.getString(VideoControllerHelperResources.ERROR_HAS_OCCURRED),
                                        resourceManager.getString(VideoControllerHelperResources.ERROR_ADDING_VIDEO),
                                        null);

                            }

                            // Backing out of recording does nothing.
                            @Override
                            public void
                            //---
                            handleVideoNotRecord()
                            //---
                            {
                            }
                        });
                    }

                    @Override
                    public void
                    //---
                    onCloseWithNeutralActionButton()

                    {
                        //---
                        //Chuc nang load video trong may
                        cameraManager.chooseVideo(new CameraManager.VideoGalleryManagerCallback() {
                            // The selected file is passed to saveAddedVideo as received, so any
                            // null handling is left to the subclass.
                            @Override
                            public void
                            //---
                            handleVideoSelected(GenericFile videoSelectFile) {
                                saveAddedVideo(videoSelectFile);
                            }

                            @Override
                            public void
                            //---
                            handleErrorWhileSelectingVideo(final OndagoError error)
                            //---
                            {
                                // As with recording, the error detail is replaced by a generic
                                // message.
                                alertManager.showAlertWithOKButton(resourceManager.getString(VideoControllerHelperResources.ERROR_HAS_OCCURRED),
                                        resourceManager.getString(VideoControllerHelperResources.ERROR_ADDING_VIDEO),
                                        null);
                            }

                            // Backing out of the gallery does nothing.
                            @Override
                            public void
                            //---
                            handleVideoNotSelected()
                            //---
                            {
                            }
                        });
                    }

                    @Override
                    public void
                    //---
                    onCloseWithCancelButton()
                    //---
                    {
                    }
                });
    }

    public abstract void
    //---
    loadVideos();

    @Override
    public void
    //---
    handleRemoveButtonTouched(int position)
        //---
    {
        // The confirmation texts are read from PhotoControllerHelperResources. On yes, removeVideo
        // is called with no argument, so the touched position is not passed on and the subclass
        // decides what to remove.
        alertManager.showAlertWithYesNoButton(resourceManager.getString(PhotoControllerHelperResources.DELETE_VIDEO_CONFIRM_TITLE),
                resourceManager.getString(PhotoControllerHelperResources.DELETE_VIDEO_CONFIRM_MESSAGE),
                new AlertWithYesNoButtonControl.OnCloseListener() {

                    @Override
                    public void
                    //---
                    onYes() {
                        removeVideo();
                    }

                    @Override
                    public void
                    //---
                    onNo() {
                        // Do nothing
                    }
                });
    }
}
