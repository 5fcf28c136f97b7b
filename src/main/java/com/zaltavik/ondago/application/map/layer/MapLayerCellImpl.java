/*
 * Backs one row of the map layer list: a layer title, a three-state visibility switch and a nested
 * legend list. Each accessor looks up its child view the first time it is called and registers it
 * with this cell's NativeControlImplManager under its resource id. After that it returns the
 * platform-neutral control the manager wraps around that view. Nothing here inflates the children,
 * so they must already be inside this layout before the first accessor call.
 */
package com.zaltavik.ondago.application.map.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.layer.MapLayerCell;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.ui.component.ThreeStateSwitch;

public class MapLayerCellImpl extends LinearLayout implements MapLayerCell {

    private NativeControlImplManager controlManager;

    private TextView mapLayerTitleTextView;
    private ThreeStateSwitch visibleSwitchCompat;
    private ListView legendListView;

    public MapLayerCellImpl(Context context) {
        super(context);
        this.setup();
    }

    public MapLayerCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.setup();
    }

    /**
     * Both constructors end here, so the manager exists before any accessor can register a view
     * with it.
     */
    private void setup() {
        this.controlManager = new NativeControlImplManager();
    }

    @Override
    public LabelControl titleLabel() {
        // Lookup and registration happen only once. If the view is not found, the field stays null
        // and the lookup runs again on the next call.
        if(this.mapLayerTitleTextView == null) {
            this.mapLayerTitleTextView = (TextView) findViewById(R.id.map_layer_title);
            this.controlManager.addControl(R.id.map_layer_title, this.mapLayerTitleTextView);
        }

        return this.controlManager.labelControl(R.id.map_layer_title);
    }

    @Override
    public ThreeStateSwitchControl visibleSwitch() {
        if(this.visibleSwitchCompat == null) {
            this.visibleSwitchCompat = (ThreeStateSwitch) findViewById(R.id.visible_switch);
            this.controlManager.addControl(R.id.visible_switch, this.visibleSwitchCompat);
        }

        return this.controlManager.threeStateSwitchControl(R.id.visible_switch);
    }

    @Override
    public ListControl<MapLayerEntry> legendList() {
        if(this.legendListView == null) {
            this.legendListView = (ListView) findViewById(R.id.map_layer_entry_list);
            this.controlManager.addListControl(R.id.map_layer_entry_list, this.legendListView);
            // Legend rows use the list_item_map_layer_entry layout under the key "mapLayerEntry".
            // Because this sits inside the null check, each cell registers the definition only
            // once.
            this.controlManager.listControl(R.id.map_layer_entry_list).addCellDefinition(new ListControlImpl.ListControlCellDefinitionImpl(this.getContext(), R.layout.list_item_map_layer_entry, "mapLayerEntry"));
        }

        return this.controlManager.listControl(R.id.map_layer_entry_list);
    }

}
