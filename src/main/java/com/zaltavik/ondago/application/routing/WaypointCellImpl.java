/*
 * Android row view that hands out platform-neutral control wrappers for its icon, name label,
 * delete button and drag handle. Each accessor finds its child view by resource id on the first
 * call and registers it with the cell's own NativeControlImplManager under that id. On later calls
 * it only asks the manager for the wrapper under the same id. Because findViewById searches only
 * the current children, the cell's layout must already be in place when an accessor is first
 * called.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.routing.WaypointCell;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * The implementation for the WaypointCell
 */
public class WaypointCellImpl extends RelativeLayout implements WaypointCell {


    /**
     * Registry of this cell's child views keyed by resource id; both constructors create it
     * through setup, so every accessor can rely on it being non-null.
     */
    private NativeControlImplManager controlManager;

    /**
     * Cached child views: a non-null field means the view was already registered, so the null
     * check stops the same id being added to controlManager twice.
     */
    private ImageView iconImageView;
    private TextView nameTextView;
    private ImageButton deleteImageButton;
    private ImageButton dragHandleButton;

	/**
	 * Constructor used when the cell is inflated from XML; it passes 0 as the default style
	 * attribute.
	 */
	public WaypointCellImpl(Context context, AttributeSet attrs) {
		
		super(context, attrs, 0);

		setup();
	}

	public WaypointCellImpl(Context context) {
		
		super(context);

		setup();
	}


	private void setup()
	{
		controlManager = new NativeControlImplManager();
	}

    @Override
    public ImageControl iconImage() {

        // The resource id is used both for findViewById and as the controlManager key; the other
        // three accessors follow the same pattern.
        final Integer key = R.id.icon_image;

        //iconImageView
        if(iconImageView == null) {

            iconImageView = (ImageView) findViewById(key);
            controlManager.addControl(key, iconImageView);
        }

        return controlManager.imageControl(key);
    }

    @Override
    public LabelControl nameLabel() {

        final Integer key = R.id.name_label;

        //nameTextView
        if(nameTextView == null) {

            nameTextView = (TextView) findViewById(key);
            controlManager.addControl(key, nameTextView);
        }

        return controlManager.labelControl(key);
    }

    @Override
    public ButtonControl deleteButton() {

        final Integer key = R.id.delete_button;

        //deleteImageButton
        if(deleteImageButton == null) {

            deleteImageButton = (ImageButton) findViewById(key);
            controlManager.addControl(key, deleteImageButton);
        }


        // Both buttons are ImageButton views but are handed out through buttonControl, as plain
        // ButtonControl wrappers.
        return controlManager.buttonControl(key);
    }

    @Override
    public ButtonControl dragHandle() {

        final Integer key = R.id.drag_handle_button;


        //dragHandleButton
        if(dragHandleButton == null) {

            dragHandleButton = (ImageButton) findViewById(key);
            controlManager.addControl(key, dragHandleButton);
        }

        return controlManager.buttonControl(key);
    }
}
