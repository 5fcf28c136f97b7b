/*
 * Builds the image picker dialog: the builder inflates the picker view, sets it as the dialog
 * content and passes the chosen image set to it.
 */
package com.zaltavik.ondago.application.imageselector;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.zaltavik.ondago.R;

public class ImageSelectorDialog extends AlertDialog {

    public ImageSelectorDialog(@NonNull Context context) {
        super(context);
    }

    public static class Builder extends MaterialAlertDialogBuilder {

        private ImageSelectorViewImpl parentView;

        public Builder(@NonNull Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and cast to ImageSelectorViewImpl, so the layout's root
            // element must be that class.
            parentView = (ImageSelectorViewImpl) inflater.inflate(R.layout.view_image_selector, null);
            setView(parentView);
        }

        /**
         * Call this before showing the dialog; until it runs the view has no controls and no
         * controller.
         */
        public ImageSelectorDialog.Builder setImageSet(GenericBitmapFactory.ImageSet imageSet) {
            parentView.setup(imageSet);
            return this;
        }
    }
}
