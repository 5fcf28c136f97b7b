/*
 * Backs the extra row of the map layer list, which shows a label for available trails. The first
 * call to the accessor looks up the label and registers it with this cell's
 * NativeControlImplManager. Later calls return the same wrapped label control.
 */
package com.zaltavik.ondago.application.map.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.layer.MapLayerExtraCell;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class MapLayerExtraCellImpl extends LinearLayout implements MapLayerExtraCell {

    private NativeControlImplManager controlManager;

    private TextView availableTrailsLabel;

    public MapLayerExtraCellImpl(Context context) {
        super(context);
        this.setup();
    }

    public MapLayerExtraCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.setup();
    }

    private void setup() {
        this.controlManager = new NativeControlImplManager();
    }

    @Override
    public LabelControl availableTrailsLabel() {
        // The field doubles as the once-only flag. The layout must already contain
        // available_trails_label when this first runs.
        if(this.availableTrailsLabel == null) {
            this.availableTrailsLabel = (TextView) findViewById(R.id.available_trails_label);
            this.controlManager.addControl(R.id.available_trails_label, this.availableTrailsLabel);
        }

        return this.controlManager.labelControl(R.id.available_trails_label);
    }

}
