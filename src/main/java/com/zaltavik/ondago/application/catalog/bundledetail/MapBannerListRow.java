/*
 * Row view whose three child views are found lazily and exposed to shared code as image and label
 * control wrappers. On first use, each accessor looks up its child by resource id, registers it
 * with this row's own control manager under that id, and returns the wrapper the manager holds for
 * that id. Neither constructor inflates anything, so the children must already be inside the row
 * when an accessor is first called.
 */
package com.zaltavik.ondago.application.catalog.bundledetail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.catalog.bundledetail.MapListControlCell;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class MapBannerListRow extends LinearLayout implements MapListControlCell {

    public MapBannerListRow(Context context) {
        super(context);
    }

    public MapBannerListRow(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    private TextView mapNameTextView;
    private TextView openMapTextView;
    private ImageView mapBannerImageView;

    /**
     * Each row keeps its own manager, so the same resource ids can be registered in every row.
     */
    private NativeControlImplManager controlManager = new NativeControlImplManager();

    @Override
    public ImageControl mapBannerImage() {
        Integer controlId = R.id.map_banner_image;
        // The field caches the lookup so the view is registered only once. If findViewById returns
        // null, the field stays null and the next call looks it up again.
        if(mapBannerImageView == null) {
            mapBannerImageView = (ImageView) findViewById(R.id.map_banner_image);
            controlManager.addControl(controlId, mapBannerImageView);
        }

        return controlManager.imageControl(controlId);
    }

    @Override
    public LabelControl mapNameLabel() {
        Integer controlId = R.id.map_name_label;
        if(mapNameTextView == null) {
            mapNameTextView = (TextView) findViewById(R.id.map_name_label);
            controlManager.addControl(controlId, mapNameTextView);
        }
        return controlManager.labelControl(controlId);
    }

    @Override
    public LabelControl openMapLabel() {
        Integer controlId = R.id.open_button;
        if(openMapTextView == null) {
            openMapTextView = (TextView) findViewById(R.id.open_button);
            controlManager.addControl(controlId, openMapTextView);
        }
        return controlManager.labelControl(controlId);
    }
}
