/*
 * Keeps a form row's image list and mirrors each change onto an optional VSLImageGallery view. The
 * row's value, read and written through getValue and setValue, is the model. addImage, removeImage
 * and removeAllImages edit that list first, then repeat the operation on the gallery if one is
 * attached. The last progress amount is kept in a field so that it and the current images can be
 * replayed when setVSLImageGallery attaches a gallery later.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.application.helper.BasePhotoControllerHelper;
import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.ImageGalleryControl;

import java.util.List;

public class VSLImageGalleryRow extends VSLFormRow<ObservableList<GenericBitmap>> {
    private BasePhotoControllerHelper helper;
    private String label;
    private boolean canAdd;
    private boolean canRemove;
    private int maxAllowedImages;
    private ImageGalleryControl.OnAddButtonListener onAddButtonListener;
    private ImageGalleryControl.OnRemoveButtonListener onRemoveButtonListener;

    /**
     * -1 means no progress is shown; any value above -1 is kept so setVSLImageGallery can replay
     * it on a gallery attached later.
     */
    private double progress = -1;

    /**
     * View-side operations the row calls to keep a displayed gallery in step with its image list;
     * the indexes it passes are positions in that list.
     */
    public interface VSLImageGallery {
        void addImage(GenericBitmap image);
        void selectImage(int index);
        void removeImage(int index);
        void removeAllImages();
        void showProgress(double amount);
        void hideProgress();
    }

    private VSLImageGallery vslImageGallery;
    private FormValueTransformer<?, ObservableList<GenericBitmap>> valueTransformer;

    public VSLImageGalleryRow(TokenResolver tokenResolver, TokenDataObject tokenDataObject,
                              ResourceManager resourceManager, String label, boolean canAdd,
                              boolean canRemove, ImageGalleryControl.OnAddButtonListener onAddButtonListener,
                              ImageGalleryControl.OnRemoveButtonListener onRemoveButtonListener) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.label = label;
        this.canAdd = canAdd;
        this.canRemove = canRemove;
        this.onAddButtonListener = onAddButtonListener;
        this.onRemoveButtonListener = onRemoveButtonListener;
    }

    /**
     * Leaves label and both button listeners null; they can be set later through their setters.
     */
    public VSLImageGalleryRow(TokenResolver tokenResolver, TokenDataObject tokenDataObject,
                              ResourceManager resourceManager, boolean canAdd, boolean canRemove) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.canAdd = canAdd;
        this.canRemove = canRemove;
    }

    public BasePhotoControllerHelper getHelper() {
        return helper;
    }

    public void setHelper(BasePhotoControllerHelper helper) {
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

    public int getMaxAllowedImages() {
        return maxAllowedImages;
    }

    public void setMaxAllowedImages(int maxAllowedImages) {
        this.maxAllowedImages = maxAllowedImages;
    }

    public ImageGalleryControl.OnAddButtonListener getOnAddButtonListener() {
        return onAddButtonListener;
    }

    public void setOnAddButtonListener(ImageGalleryControl.OnAddButtonListener onAddButtonListener) {
        this.onAddButtonListener = onAddButtonListener;
    }

    public ImageGalleryControl.OnRemoveButtonListener getOnRemoveButtonListener() {
        return onRemoveButtonListener;
    }

    public void setOnRemoveButtonListener(ImageGalleryControl.OnRemoveButtonListener onRemoveButtonListener) {
        this.onRemoveButtonListener = onRemoveButtonListener;
    }

    public VSLImageGallery getVSLImageGallery() {
        return vslImageGallery;
    }

    /**
     * Brings a newly attached gallery up to date. It is cleared first so images it already shows
     * are not doubled, then each stored image is added in list order; for example, value [a, b]
     * yields addImage(a), then addImage(b). With no value set, the gallery's images are left as
     * they are.
     */
    public void setVSLImageGallery(VSLImageGallery vslImageGallery) {
        this.vslImageGallery = vslImageGallery;
        final List<GenericBitmap> images = getValue();
        if (images != null) {
            vslImageGallery.removeAllImages();
            for (GenericBitmap image: images) {
                vslImageGallery.addImage(image);
            }
        }
        // Replays progress recorded by showProgress while no gallery was attached, for example 0.4
        // stored earlier is shown now.
        if (progress > -1)
            vslImageGallery.showProgress(progress);
    }

    /**
     * Appends to the row's value, creating it when needed: a null value becomes a new empty
     * ObservableList and a plain List is wrapped in one. Then setValue stores the result, so the
     * row holds the list that was changed.
     */
    public void addImage(GenericBitmap image) {
        List<GenericBitmap> images = getValue();
        if (images != null && !(images instanceof ObservableList)) {
            images = new ObservableList<>(images);
        } else if (images == null) {
            images = new ObservableList<>();
        }
        images.add(image);
        setValue((ObservableList<GenericBitmap>) images);
        // The gallery is told only after the model is updated; with no gallery attached, the image
        // still lands in the list and appears on the next setVSLImageGallery.
        if (vslImageGallery != null)
            vslImageGallery.addImage(image);
    }

    /**
     * Removes from the list only when the index is below its size; for example, index 3 on a list
     * of 3 leaves the list alone, while the gallery call is made either way.
     */
    public void removeImage(int index) {
        final List<GenericBitmap> images = getValue();
        if (images != null && images.size() > index) {
            images.remove(index);
        }
        if (vslImageGallery != null)
            vslImageGallery.removeImage(index);
    }

    /**
     * Empties the existing list in place rather than replacing it, so the value stays non-null and
     * getImageCount then returns 0.
     */
    public void removeAllImages() {
        final List<GenericBitmap> images = getValue();
        if (images != null)
            images.clear();
        if (vslImageGallery != null) {
            vslImageGallery.removeAllImages();
        }
    }

    public void selectImage(int index) {
        if (vslImageGallery != null) {
            vslImageGallery.selectImage(index);
        }
    }

    public int getImageCount() {
        return getValue() != null ? getValue().size() : 0;
    }

    /**
     * Returns null for a null value or an index at or past the end, for example index 2 of a
     * two-image list.
     */
    public GenericBitmap getImage(int index) {
        final List<GenericBitmap> images = getValue();
        if (images != null && index < images.size()) {
            return images.get(index);
        }
        return null;
    }

    /**
     * The amount is stored even without a gallery, so it can be shown once one is attached.
     */
    public void showProgress(double amount) {
        if (vslImageGallery != null)
            vslImageGallery.showProgress(amount);
        progress = amount;
    }

    /**
     * Resets progress to -1 so a gallery attached later shows none.
     */
    public void hideProgress() {
        if (vslImageGallery != null)
            vslImageGallery.hideProgress();
        progress = -1;
    }

    public FormValueTransformer<?, ObservableList<GenericBitmap>> getValueTransformer() {
        return valueTransformer;
    }

    public void setValueTransformer(FormValueTransformer<?, ObservableList<GenericBitmap>> valueTransformer) {
        this.valueTransformer = valueTransformer;
    }
}
