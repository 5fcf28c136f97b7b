/*
 * Backs a layer header row in the map object list: a name label and a three-state visibility
 * switch, reached through lazily registered controls, plus show and hide for the whole row.
 */
package com.zaltavik.ondago.application.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.mapobjectlist.MapObjectLayerCell;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.ui.component.ThreeStateSwitch;

public class MapObjectLayerCellImpl extends RelativeLayout implements MapObjectLayerCell {
    /**
     * Final and set in both constructors, so the accessors never see it null.
     */
    private final NativeControlImplManager controlManager;
    private TextView nameTextView;
    private ThreeStateSwitch visibleSwitchView;

    public MapObjectLayerCellImpl(Context context) {
        super(context);
        controlManager = new NativeControlImplManager();
    }

    public MapObjectLayerCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        controlManager = new NativeControlImplManager();
    }

    /**
     * The first call finds and registers the label; later calls reuse the cached view and return
     * the control under the same id.
     */
    public LabelControl nameLabel() {
        if (nameTextView == null) {
            nameTextView = (TextView) findViewById(R.id.name_label);
            controlManager.addControl(R.id.name_label, nameTextView);
        }
        return controlManager.labelControl(R.id.name_label);
    }

    public ThreeStateSwitchControl visibleSwitch() {
        if (visibleSwitchView == null) {
            visibleSwitchView = (ThreeStateSwitch) findViewById(R.id.visible_switch);
            controlManager.addControl(R.id.visible_switch, visibleSwitchView);
        }
        return controlManager.threeStateSwitchControl(R.id.visible_switch);
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the row's space in the layout, so hiding it does not shift the neighbouring
     * rows.
     */
    public void hide() {
        this.setVisibility(View.INVISIBLE);
    }
}
