/*
 * Binds an image gallery row in two directions. First it shows the optional label with its
 * mandatory marker and copies the row's add, remove and maximum-count settings into the gallery
 * view. User taps on add and remove then flow from the view to the row's listeners. Image changes
 * made by the row's owner flow the other way, through the VSLImageGallery handle given to the row,
 * whose every call goes straight to this holder's gallery view.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.widget.TextView;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLImageGalleryRow;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.view.imagegallery.ImageGalleryView;

public class VSLImageGalleryRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLImageGalleryRow> {

    private TextView nameLabel;
    private ImageGalleryView imageGallery;

    public VSLImageGalleryRowViewHolder(View view) {
        super(view);
        this.nameLabel = (TextView) view.findViewById(R.id.name_label);
        this.imageGallery  = (ImageGalleryView) view.findViewById(R.id.image_gallery);
    }

    @Override
    protected void bind(final VSLImageGalleryRow row) {
        String label = row.getLabel();
        if (label != null) {
            this.nameLabel.setText(label);
            if(row.isMandatory()) {
                addMandatoryCharactere(this.nameLabel);
            }
            this.nameLabel.setVisibility(View.VISIBLE);
        } else {
            this.nameLabel.setVisibility(View.GONE);
        }
        // reset runs before the row's settings and listeners are applied, so whatever it clears
        // cannot undo them.
        this.imageGallery.reset();
        this.imageGallery.setCanAdd(row.isCanAdd());
        this.imageGallery.setCanRemove(row.isCanRemove());
        this.imageGallery.setMaxAllowedImages(row.getMaxAllowedImages());
        this.imageGallery.setOnAddListener(new ImageGalleryView.OnAddListener() {
            @Override
            public void handleAddTouched() {
                // The row's listener is read at tap time rather than at bind time, so a listener
                // set after binding is still used. A null listener means the tap is ignored.
                if (row.getOnAddButtonListener() != null) {
                    row.getOnAddButtonListener().handleAddButtonTouched();
                }
            }
        });
        this.imageGallery.setOnRemoveListener(new ImageGalleryView.OnRemoveListener() {
            @Override
            public void handleRemoveTouched(int removeIndex) {
                // The index chosen in the gallery view is passed through unchanged.
                if (row.getOnRemoveButtonListener() != null) {
                    row.getOnRemoveButtonListener().handleRemoveButtonTouched(removeIndex);
                }
            }
        });
        // The handle is replaced on each bind and refers to this holder's view. A row therefore
        // drives whichever gallery view last gave it a handle.
        row.setVSLImageGallery(new VSLImageGalleryRow.VSLImageGallery() {
            @Override
            public void addImage(GenericBitmap image) {
                VSLImageGalleryRowViewHolder.this.imageGallery.addImage(image);
            }

            @Override
            public void removeImage(int index) {
                VSLImageGalleryRowViewHolder.this.imageGallery.removeImage(index);
            }

            @Override
            public void removeAllImages() {
                VSLImageGalleryRowViewHolder.this.imageGallery.removeAllImages();
            }

            @Override
            public void selectImage(int index) {
                VSLImageGalleryRowViewHolder.this.imageGallery.selectImage(index);
            }

            @Override
            public void showProgress(double progress) {
                VSLImageGalleryRowViewHolder.this.imageGallery.showProgress(progress);
            }

            @Override
            public void hideProgress() {
                VSLImageGalleryRowViewHolder.this.imageGallery.hideProgress();
            }
        });
    }
}
