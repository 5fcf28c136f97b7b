/*
 * Drives the add and remove buttons of an image gallery row through a chain of alerts, and leaves
 * storage to subclasses through saveAddedPhoto and removePhoto. The constructor registers the
 * object as both listeners on the row. Adding opens a three-way alert: the positive action goes to
 * the camera and the neutral one to the picture gallery. The resulting photo is either saved
 * directly or, when it is at least 1200 wide, first sent through a size picker that resizes it
 * with bitmapFactory. Removing asks for a yes/no confirmation before handing the touched position
 * to removePhoto.
 */
package com.raldelio.ondagocommon.application.helper;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageGalleryControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.List;

/**
 * Subclasses supply saveAddedPhoto, removePhoto and loadPhotos. Every path here that ends in a
 * stored or removed photo calls one of the first two.
 */
public abstract class BasePhotoControllerHelper implements ImageGalleryControl.OnAddButtonListener,
                                                    ImageGalleryControl.OnRemoveButtonListener {

    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final CameraManager cameraManager;
    /**
     * May be null; in that case no listeners are attached to a row.
     */
    private final VSLImageGalleryRow vslImageGalleryRow;
    /**
     * Used only to resize photos after the user picks a smaller size.
     */
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Used only to post the size picker through executeOnMainThread.
     */
    private final AsyncManager asyncManager;

    public
    //---
    BasePhotoControllerHelper(ResourceManager resourceManager,
                              AlertManager alertManager,
                              CameraManager cameraManager,
                              VSLImageGalleryRow vslImageGalleryRow,
                              GenericBitmapFactory bitmapFactory,
                              AsyncManager asyncManager)
        //---
    {
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.cameraManager = cameraManager;
        this.vslImageGalleryRow = vslImageGalleryRow;
        this.bitmapFactory = bitmapFactory;
        this.asyncManager = asyncManager;

        // This runs inside the base constructor, so the row receives this before any subclass
        // constructor body has assigned its own fields. The row must not call back into the
        // listeners until construction finishes.
        setupVSLImageGalleryRow();
    }

    protected abstract void
    //---
    saveAddedPhoto(GenericBitmap photo);

    protected abstract void
    //---
    removePhoto(int index);

    //---------------------------------------------------------------------
    // Setup UI
    //---------------------------------------------------------------------

    private void
    //---
    setupVSLImageGalleryRow()
        //---
    {
        // A null row is tolerated; setup is simply skipped.
        if ( vslImageGalleryRow != null ) {

            vslImageGalleryRow.setOnAddButtonListener(this);
            vslImageGalleryRow.setOnRemoveButtonListener(this);
        }
    }

    // Offers scaled-down sizes for a wide photo; cancelling keeps the original
    private void
    //---
    askUserToResizeImage(final GenericBitmap photo)
    //---
    {
        // Width is never zero here, because both callers only reach this method with a width of
        // 1200 or more. Each label shows the target width and the height that keeps the aspect
        // ratio. For example, a 4000x3000 photo gives 3000*300/4000 = 225, so the label reads
        // "(300x225)". The second argument, the bare width as text, is what onValueSelected later
        // parses.
        AlertWithSingleSelectorControl.PossibleValue small = new AlertWithSingleSelectorControl.PossibleValue(
                resourceManager.getString(PhotoControllerHelperResources.SMALL_SIZE)
                + " (300x" + Math.round(photo.getSize().getHeight()*300/photo.getSize().getWidth()) + ")",
                "300");
        AlertWithSingleSelectorControl.PossibleValue medium = new AlertWithSingleSelectorControl.PossibleValue(
                resourceManager.getString(PhotoControllerHelperResources.MEDIUM_SIZE)
                + " (600x" + Math.round(photo.getSize().getHeight()*600/photo.getSize().getWidth()) + ")",
                "600");
        AlertWithSingleSelectorControl.PossibleValue large = new AlertWithSingleSelectorControl.PossibleValue(
                resourceManager.getString(PhotoControllerHelperResources.LARGE_SIZE)
                + " (1200x" + Math.round(photo.getSize().getHeight()*1200/photo.getSize().getWidth()) + ")",
                "1200");

        // Holds the three options in ascending size: 300, 600, 1200.
        final List<AlertWithSingleSelectorControl.PossibleValue<String>> possibleValues =
                ArrayUtils.<AlertWithSingleSelectorControl.PossibleValue<String>>newList(
                        small,
                        medium,
                        large);

        // The alert is handed to asyncManager.executeOnMainThread instead of being shown directly,
        // since this method is reached from camera and gallery callbacks. This method returns
        // before the user answers.
        asyncManager.executeOnMainThread(() ->
                alertManager.showAlertWithSingleSelector(
                        PhotoControllerHelperResources.SCALING_THE_IMAGE_SIZE_TITLE,
                        possibleValues,
                        null,
                        new AlertWithSingleSelectorControl.OnCloseListener<String>() {
                            @Override
                            public void
                            //---
                            onValueSelected(final String newSize)
                            {
                                GenericBitmap newImage;
                                // Integer.parseInt turns the selected value back into the width.
                                // Only 300, 600 and 1200 are offered; any other value matches no
                                // case and saves nothing.
                                switch(Integer.parseInt(newSize)){
                                    case 300:
                                        // resizeImage receives the chosen width, and the new
                                        // bitmap, not the original, goes to saveAddedPhoto.
                                        newImage = bitmapFactory.resizeImage(photo, 300);
                                        saveAddedPhoto(newImage);
                                        break;
                                    case 600:
                                        newImage = bitmapFactory.resizeImage(photo, 600);
                                        saveAddedPhoto(newImage);
                                        break;
                                    case 1200:
                                        newImage = bitmapFactory.resizeImage(photo, 1200);
                                        saveAddedPhoto(newImage);
                                        break;
                                }
                            }

                            @Override
                            public void
                            //---
                            onCancel()
                            //---
                            {
                                saveAddedPhoto(photo);
                            }
                        }
                )
        );
    }

    //---------------------------------------------------------------------
    // ImageGalleryControl.OnAddButtonListener
    //---------------------------------------------------------------------

    @Override
    public void
    //---
    handleAddButtonTouched()
        //---
    {
        // Shown directly, without asyncManager, as it runs from the row's add button. The positive
        // action uses the camera, the neutral one the picture gallery, and cancel does nothing.
        alertManager.showAlertWithButtons(resourceManager.getString(PhotoControllerHelperResources.CHOOSE_PHOTO_TITLE),
                resourceManager.getString(PhotoControllerHelperResources.CHANGE_PICTURE_MESSAGE),
                resourceManager.getString(PhotoControllerHelperResources.TAKE_PHOTO),
                resourceManager.getString(PhotoControllerHelperResources.USE_GALLERY_PICTURE),
                resourceManager.getString(PhotoControllerHelperResources.CANCEL),

                new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void
                    //---
                    onCloseWithPositiveActionButton() {
                        //---
                        cameraManager.takePhoto(new CameraManager.CameraManagerCallback() {

                            @Override
                            public void
                            //---
                            handlePhotoTaken(GenericBitmap photo){
                                // The 1200 threshold is inclusive: a photo 1200 wide goes to the
                                // size picker, while one 1199 wide is saved as is. A photo whose
                                // size is null skips the picker and is saved unchanged.
                                if (photo != null && photo.getSize() != null && photo.getSize().getWidth() >= 1200) {
                                    askUserToResizeImage(photo);
                                } else {
                                    // A null photo is dropped without any alert.
                                    if (photo != null) {
                                        saveAddedPhoto(photo);
                                    }
                                }
                            }

                            @Override
                            public void
                            //---
                            handleErrorWhileTakingPhoto(final OndagoError error)
                            //---
                            {
                                // The OndagoError itself is not shown; the user sees only the
                                // generic error text with an OK button.
                                alertManager.showAlertWithOKButton(resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                                        resourceManager.getString(PhotoControllerHelperResources.ERROR_ADDING_PHOTO),
                                        null);

                            }

                            // Backing out of the camera adds nothing and shows nothing.
                            @Override
                            public void
                            //---
                            handlePhotoNotTaken()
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
                        cameraManager.choosePhoto(new CameraManager.PictureGalleryManagerCallback() {
                            @Override
                            public void
                            //---
                            handlePhotoSelected(final GenericBitmap photo){
                                // Same rule as the camera path: a width of 1200 or more goes
                                // through the size picker, and otherwise a non-null photo is saved
                                // unchanged.
                                if (photo != null && photo.getSize() != null && photo.getSize().getWidth() >= 1200) {
                                    askUserToResizeImage(photo);
                                } else {
                                    if (photo != null) {
                                        saveAddedPhoto(photo);
                                    }
                                }
                            }

                            @Override
                            public void
                            //---
                            handleErrorWhileSelectingPhoto(final OndagoError error)
                            //---
                            {
                                // As with the camera, the error detail is replaced by a generic
                                // message.
                                alertManager.showAlertWithOKButton(resourceManager.getString(PhotoControllerHelperResources.ERROR_HAS_OCCURRED),
                                        resourceManager.getString(PhotoControllerHelperResources.ERROR_ADDING_PHOTO),
                                        null);
                            }

                            @Override
                            public void
                            //---
                            handlePhotoNotSelected()
                            //---
                            {
                            }
                        });
                    }

                    // Cancel closes the alert with no further action.
                    @Override
                    public void
                    //---
                    onCloseWithCancelButton()
                    //---
                    {
                    }
                });
    }

    //---------------------------------------------------------------------
    // ImageGalleryControl.OnRemoveButtonListener
    //---------------------------------------------------------------------

    @Override
    public void
    //---
    handleRemoveButtonTouched(final int position)
    //---
    {
        // Removal waits for confirmation. The position is captured and passed unchanged to
        // removePhoto only when the user answers yes.
        alertManager.showAlertWithYesNoButton(resourceManager.getString(PhotoControllerHelperResources.DELETE_PHOTO_CONFIRM_TITLE),
                resourceManager.getString(PhotoControllerHelperResources.DELETE_PHOTO_CONFIRM_MESSAGE),
                new AlertWithYesNoButtonControl.OnCloseListener() {

                    @Override
                    public void
                    //---
                    onYes() {
                        removePhoto(position);
                    }

                    @Override
                    public void
                    //---
                    onNo() {
                        // Do nothing
                    }
                });
    }

    //---------------------------------------------------------------------
    // load photos
    //---------------------------------------------------------------------

    public abstract void
    //---
    loadPhotos();

}
