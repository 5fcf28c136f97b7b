/*
 * Native gallery of bitmaps with optional add and remove buttons. Listeners report an add-button
 * touch, or a remove-button touch with a position; images are also selected and removed by index
 * and counted.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

public interface ImageGalleryControl extends NativeControl {

    void addImage(GenericBitmap genericBitmap);

    void setCanAdd(boolean canAdd);

    void setCanRemove(boolean canRemove);

    void selectImage(int index);

    void setOnAddButtonListener(OnAddButtonListener listener);
    void setOnRemoveButtonListener(OnRemoveButtonListener listener);

    int getImageCount();

    interface OnAddButtonListener {
        void handleAddButtonTouched();
    }

    interface OnRemoveButtonListener {
        void handleRemoveButtonTouched(int position);
    }

    void removeImage(int position);
}
