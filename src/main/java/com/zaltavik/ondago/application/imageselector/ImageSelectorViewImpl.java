/*
 * Hosts the image picker: a title, a four-column grid of images, and select and cancel buttons,
 * driven by an ImageSelectorController. The constructors wire nothing. setup, called after
 * inflation by the dialog builder, finds the child views and registers them with a control
 * manager. It then adds the grid's cell definition, builds the controller from engine services and
 * starts it with the given image set. The accessor methods are the view side the controller calls,
 * and they all depend on state made in setup.
 */
package com.zaltavik.ondago.application.imageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.application.imageselector.ImageSelectorController;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.ui.control.RecyclerViewListControlImpl;

public class ImageSelectorViewImpl extends RelativeLayout implements ImageSelectorController.ImageSelectorView {
    private ImageSelectorController controller;
    private NativeControlImplManager controlManager;
    private AlertWithOkButtonControl errorAlert;

    public ImageSelectorViewImpl(Context context) {
        super(context);
    }

    public ImageSelectorViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Must run once the layout's children exist, since each findViewById here would otherwise
     * return null.
     */
    public void setup(GenericBitmapFactory.ImageSet imageSet) {
        TextView titleLabelView = (TextView) findViewById(R.id.title_label);
        RecyclerView imageListView = (RecyclerView) findViewById(R.id.image_list);
        // Four images per row; the RecyclerView cannot lay out items until it has a layout
        // manager.
        imageListView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        Button selectButtonView = (Button) findViewById(R.id.select_button);
        Button cancelButtonView = (Button) findViewById(R.id.cancel_button);

        controlManager = new NativeControlImplManager();

        controlManager.addControl(R.id.title_label, titleLabelView);
        controlManager.addListControl(R.id.image_list, imageListView);
        controlManager.addControl(R.id.select_button, selectButtonView);
        controlManager.addControl(R.id.cancel_button, cancelButtonView);

        // The alert is created once here, and errorAlert() returns this same instance.
        errorAlert = controlManager.newAlertWithOkButtonControl(getContext());

        // Grid cells are built from list_item_image and paired with the key "image".
        RecyclerViewListControlImpl.ListControlCellDefinitionImpl<GenericBitmap> soloListItem =
                new RecyclerViewListControlImpl.ListControlCellDefinitionImpl<GenericBitmap>(getContext(),
                        R.layout.list_item_image,
                        "image");

        // Goes through imageList(), so it needs the list control registered above.
        imageList().addCellDefinition(soloListItem);

        OndagoApplication app = OndagoApplication.sharedInstance();
        final OndagoEngine engine = app.getEngine();

        controller = new ImageSelectorController(this, engine.navigationManager(), engine.resourceManager(), engine.genericBitmapFactory());
        // The controller is started last, after every control and the cell definition exist,
        // because it reaches them through this view's accessors.
        controller.setup(imageSet, null);
    }

    @Override
    public LabelControl selectAnImageTitle() {
        return controlManager.labelControl(R.id.title_label);
    }

    @Override
    public ListControl<GenericBitmap> imageList() {
        return controlManager.listControl(R.id.image_list);
    }

    @Override
    public ButtonControl selectButton() {
        return controlManager.buttonControl(R.id.select_button);
    }

    @Override
    public ButtonControl cancelButton() {
        return controlManager.buttonControl(R.id.cancel_button);
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        return errorAlert;
    }
}
