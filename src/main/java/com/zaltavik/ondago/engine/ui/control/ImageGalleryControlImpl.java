/*
 * Adapts an ImageGalleryView to the gallery control interface, passing image operations straight
 * through to the view. The constructor installs add and remove callbacks on the view once. These
 * forward to whichever listeners are stored at the time of the touch, so setting, replacing or
 * resetting listeners needs no further calls on the view. A touch with no listener set is ignored.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.ImageGalleryControl;
import com.zaltavik.ondago.engine.ui.control.view.imagegallery.ImageGalleryView;

public class ImageGalleryControlImpl extends BaseNativeControl implements ImageGalleryControl {

    private ImageGalleryView imageGalleryView;
    private String id;
    /**
     * Null until set and again after reset. The constructor's callbacks check for that before
     * forwarding.
     */
    private OnAddButtonListener addButtonListener;
    private OnRemoveButtonListener removeButtonListener;

    public ImageGalleryControlImpl(ImageGalleryView control) {
        super(control);

        this.imageGalleryView = control;
        this.imageGalleryView.setOnAddListener(new ImageGalleryView.OnAddListener() {
            @Override
            public void handleAddTouched() {
                if (addButtonListener != null) {
                    addButtonListener.handleAddButtonTouched();
                }
            }
        });

        this.imageGalleryView.setOnRemoveListener(new ImageGalleryView.OnRemoveListener() {
            @Override
            public void handleRemoveTouched(int index) {
                if (removeButtonListener != null) {
                    // The index is passed on exactly as the view reported it. This control removes
                    // nothing itself; the listener decides whether to call removeImage.
                    removeButtonListener.handleRemoveButtonTouched(index);
                }
            }
        });
    }

    @Override
    public void addImage(GenericBitmap bitmap) {
        this.imageGalleryView.addImage(bitmap);
    }

    @Override
    public void removeImage(int index) {
        // Index range handling is left to ImageGalleryView.
        this.imageGalleryView.removeImage(index);
    }

    @Override
    public void selectImage(int index) {
        this.imageGalleryView.selectImage(index);
    }

    @Override
    public int getImageCount() {
        return this.imageGalleryView.getImageCount();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void reset() {
        // Only the listeners are cleared. Images and the add and remove flags stay as they are.
        this.addButtonListener = null;
        this.removeButtonListener = null;
    }

    @Override
    public void show(boolean animated) {
        imageGalleryView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        imageGalleryView.setVisibility(View.GONE);
    }

    @Override
    public void setCanAdd(boolean canAdd) {
        this.imageGalleryView.setCanAdd(canAdd);
    }

    @Override
    public void setCanRemove(boolean canRemove) {
        this.imageGalleryView.setCanRemove(canRemove);
    }

    @Override
    public void setOnAddButtonListener(OnAddButtonListener listener) {
        this.addButtonListener = listener;
    }

    @Override
    public void setOnRemoveButtonListener(OnRemoveButtonListener listener) {
        this.removeButtonListener = listener;
    }
}
