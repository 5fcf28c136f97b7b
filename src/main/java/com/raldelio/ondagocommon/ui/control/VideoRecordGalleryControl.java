/*
 * Declares a native gallery of videos added by local file path and addressed by index. Add and
 * remove buttons report touches to listeners. The remove listener receives the selected index.
 */
package com.raldelio.ondagocommon.ui.control;

public interface VideoRecordGalleryControl extends NativeControl {

    interface OnRemoveButtonListener {
        public abstract void handleRemoveButtonTouched(int selectedVideoIdx);
    }

    interface OnAddButtonListener {
        public abstract void handleAddButtonTouched();
    }

    void setOnAddButtonListener(OnAddButtonListener listener);

    void setOnRemoveButtonListener(OnRemoveButtonListener listener);

    void selectVideo(int idx);

    void addVideo(String localFilePath);
    void removeVideo(int idx);

    void setCanAdd(boolean canAdd);

    void setCanRemove(boolean canRemove);

    int getVideoCount();
}
