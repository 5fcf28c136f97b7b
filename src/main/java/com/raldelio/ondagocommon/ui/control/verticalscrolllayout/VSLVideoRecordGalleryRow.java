/*
 * Form row whose value is one GenericFile video, linked to a gallery view that is attached later
 * through VSLVideoRecordGallery. The row keeps the current value and the last progress. When a
 * gallery is attached after addVideo or showProgress, setVslVideoRecordGallery brings it up to
 * date. Each operation forwards to the gallery only if one is attached; otherwise only the row's
 * own state changes. The row also carries add and remove permissions, their listeners, a helper
 * and a value transformer for code elsewhere.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.application.helper.BaseVideoRecordControllerHelper;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.VideoRecordGalleryControl;

public class VSLVideoRecordGalleryRow extends VSLFormRow<GenericFile> {

    /**
     * -1.0 means no progress is showing. Any larger value is shown again on the next gallery
     * attach.
     */
    private double progress = -1.0;
    private VSLVideoRecordGallery vslVideoRecordGallery;
    private BaseVideoRecordControllerHelper helper;
    private FormValueTransformer<?, GenericFile> valueTransformer;
    private String label;
    private boolean canAdd;
    private boolean canRemove;
    private VideoRecordGalleryControl.OnAddButtonListener onAddButtonListener;
    private VideoRecordGalleryControl.OnRemoveButtonListener onRemoveButtonListener;


    public VSLVideoRecordGalleryRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, String label, boolean canAdd, boolean canRemove, VideoRecordGalleryControl.OnAddButtonListener onAddButtonListener, VideoRecordGalleryControl.OnRemoveButtonListener onRemoveButtonListener) {
        super(resolver, tokenDataObject, resourceManager);
        this.label = label;
        this.canAdd = canAdd;
        this.canRemove = canRemove;
        this.onAddButtonListener = onAddButtonListener;
        this.onRemoveButtonListener = onRemoveButtonListener;
    }

    /**
     * Leaves the label and both listeners null.
     */
    public VSLVideoRecordGalleryRow(TokenResolver resolver, TokenDataObject tokenDataObject, ResourceManager resourceManager, boolean canAdd, boolean canRemove) {
        super(resolver, tokenDataObject, resourceManager);
        this.canAdd = canAdd;
        this.canRemove = canRemove;
    }

    public BaseVideoRecordControllerHelper getHelper() {
        return helper;
    }

    public void setHelper(BaseVideoRecordControllerHelper helper) {
        this.helper = helper;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isCanAdd() {
        return canAdd;
    }

    public void setCanAdd(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public boolean isCanRemove() {
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }

    public VideoRecordGalleryControl.OnAddButtonListener getOnAddButtonListener() {
        return onAddButtonListener;
    }

    public void setOnAddButtonListener(VideoRecordGalleryControl.OnAddButtonListener onAddButtonListener) {
        this.onAddButtonListener = onAddButtonListener;
    }

    public VideoRecordGalleryControl.OnRemoveButtonListener getOnRemoveButtonListener() {
        return onRemoveButtonListener;
    }

    public void setOnRemoveButtonListener(VideoRecordGalleryControl.OnRemoveButtonListener onRemoveButtonListener) {
        this.onRemoveButtonListener = onRemoveButtonListener;
    }

    public VSLVideoRecordGallery getVslVideoRecordGallery() {
        return vslVideoRecordGallery;
    }

    /**
     * Replays state onto the new gallery. The video is added only if the value and its path are
     * non-null, and progress is shown only above -1.0. For example, after showProgress(0.4) with
     * no gallery attached, attaching one shows 0.4.
     */
    public void setVslVideoRecordGallery(VSLVideoRecordGallery vslVideoRecordGallery) {
        this.vslVideoRecordGallery = vslVideoRecordGallery;

        GenericFile genericFile = getValue();
        if ((genericFile != null) && (genericFile.getPath() != null)) {
            vslVideoRecordGallery.addVideo(genericFile);
        }

        if (this.progress > -1.0) {
            vslVideoRecordGallery.showProgress(progress);
        }
    }

    public void addVideo(GenericFile genericFile) {
        // The value is stored even with no gallery attached, so a gallery attached later receives
        // the video through the replay.
        setValue(genericFile);
        if (vslVideoRecordGallery != null) {
            vslVideoRecordGallery.addVideo(genericFile);
        }
    }

    /**
     * Leaves the row's value in place, so a gallery attached afterwards gets the video again.
     */
    public void removeVideo() {
        if (vslVideoRecordGallery != null) {
            vslVideoRecordGallery.removeVideo();
        }
    }

    /**
     * The index is passed on unchecked.
     */
    public void selectVideo(int selectedVideoIndex) {
        if (vslVideoRecordGallery != null) {
            vslVideoRecordGallery.selectVideo(selectedVideoIndex);
        }
    }

    /**
     * Calls getPath on the current value directly, so a value must be set first.
     */
    public String getVideoPath() {
        GenericFile videoRecordItem = getValue();
        return videoRecordItem.getPath();
    }

    /**
     * Stored even without a gallery so the replay in setVslVideoRecordGallery can show it later.
     */
    public void showProgress(double progress) {
        if (vslVideoRecordGallery != null) {
            vslVideoRecordGallery.showProgress(progress);
        }
        this.progress = progress;
    }

    /**
     * Resetting to -1.0 stops a later attach from showing stale progress.
     */
    public void hideProgress() {
        double staticSmallerProgress = -1.0;

        if (vslVideoRecordGallery != null) {
            vslVideoRecordGallery.hideProgress();
        }

        this.progress = staticSmallerProgress;
    }



    public FormValueTransformer<?, GenericFile> getValueTransformer() {
        return valueTransformer;
    }

    public void setValueTransformer(FormValueTransformer<?, GenericFile> valueTransformer) {
        this.valueTransformer = valueTransformer;
    }





    /**
     * Implemented by the view that displays the video; the row calls it only when it is attached.
     */
    public interface VSLVideoRecordGallery {
        void addVideo(GenericFile genericFile);
        void removeVideo();
        void selectVideo(int selectedVideoIndex);

        void showProgress(double progress);
        void hideProgress();
    }




}
