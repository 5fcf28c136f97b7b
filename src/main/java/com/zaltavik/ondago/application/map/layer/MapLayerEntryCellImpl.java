/*
 * Backs one legend entry row, with an icon and a name label exposed as platform-neutral image and
 * label controls through this cell's NativeControlImplManager. Each accessor finds its child view
 * on first use, registers it under its resource id and then returns the wrapped control. The row
 * layout must therefore be inflated before either accessor runs.
 */
package com.zaltavik.ondago.application.map.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.layer.MapLayerEntryCell;
import com.raldelio.ondagocommon.application.map.layer.MapLayerEntryCellController;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class MapLayerEntryCellImpl extends LinearLayout implements MapLayerEntryCell {

    private NativeControlImplManager controlManager;
    private MapLayerEntryCellController controller;

    private ImageView iconImageView;
    private TextView titleTextView;

    public MapLayerEntryCellImpl(Context context) {
        super(context);
        this.setup();
    }

    public MapLayerEntryCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.setup();
    }

    /**
     * Both constructors run this. It also builds a MapLayerEntryCellController from the
     * application engine's bitmap factory and settings manager. The shared application instance
     * and its engine must therefore exist before a cell is created.
     */
    private void setup() {
        this.controlManager = new NativeControlImplManager();

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        this.controller = new MapLayerEntryCellController(engine.genericBitmapFactory(), engine.settingsManager());
    }

    @Override
    public ImageControl iconImage() {
        // This uses the same once-only lookup as titleLabel below. Repeated calls return the
        // control registered the first time.
        if(this.iconImageView == null) {
            this.iconImageView = (ImageView) findViewById(R.id.map_layer_entry_entry_icon);
            this.controlManager.addControl(R.id.map_layer_entry_entry_icon, this.iconImageView);
        }

        return this.controlManager.imageControl(R.id.map_layer_entry_entry_icon);
    }

    @Override
    public LabelControl titleLabel() {
        if(this.titleTextView == null) {
            this.titleTextView = (TextView) findViewById(R.id.map_layer_entry_name);
            this.controlManager.addControl(R.id.map_layer_entry_name, this.titleTextView);
        }

        return this.controlManager.labelControl(R.id.map_layer_entry_name);
    }

}
