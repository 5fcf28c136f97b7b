/*
 * Backs one grid cell of the image picker and exposes its image view as an ImageControl through a
 * control manager.
 */
package com.zaltavik.ondago.application.imageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldelio.ondagocommon.application.imageselector.ImageSelectorCell;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ImageSelectorCellImpl extends RelativeLayout implements ImageSelectorCell {
    private ImageView imageView;

    private NativeControlImplManager controlManager;

    public ImageSelectorCellImpl(Context context) {
        super(context);
        setup();
    }

    public ImageSelectorCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setup();
    }

    private void setup() {
        controlManager = new NativeControlImplManager();
    }

    @Override
    public ImageControl imageControl() {
        // The child image is looked up and registered on the first call rather than in a
        // constructor, because it only exists once the cell's layout has been inflated; later
        // calls reuse the cached view.
        if (imageView == null) {
            imageView = (ImageView) findViewById(R.id.image);
            controlManager.addControl(R.id.image, imageView);
        }
        return controlManager.imageControl(R.id.image);
    }
}
