/*
 * Backs one row of the map object list: an icon, name, distance and summary labels, a three-state
 * visibility switch, an arrow image and a status view. Each accessor except the status one looks
 * up its child view on the first call and registers it with a control manager under its resource
 * id. It then returns the wrapped control from that manager, and later calls reuse the cached
 * view. The lookups are deferred because the children only exist once the row layout has been
 * inflated, after the constructor has run.
 */
package com.zaltavik.ondago.application.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.mapobjectlist.MapObjectCell;
import com.raldelio.ondagocommon.application.mapobject.MapObjectStatusController;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.engine.ui.mapobject.MapObjectStatusViewImpl;
import com.zaltavik.ondago.ui.component.ThreeStateSwitch;

public class MapObjectCellImpl extends LinearLayout implements MapObjectCell {

    private ImageView iconImageView;
    private TextView distanceTextView;
    private TextView nameTextView;
    private TextView summaryTextView;
    private ImageView arrowImage;
    private MapObjectStatusController mapObjectStatusController;
    private ThreeStateSwitch visibleSwitchView;

    private NativeControlImplManager controlManager;

    public MapObjectCellImpl(Context context) {
        super(context);
        setup();
    }

    public MapObjectCellImpl(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setup();
    }

    /**
     * Both constructors call this, so the manager exists before any accessor runs.
     */
    private void setup() {
        controlManager = new NativeControlImplManager();
    }

    /**
     * A null field marks a view not yet looked up, so the lookup and registration happen once per
     * cell.
     */
    public ImageControl iconImage() {
        if (iconImageView == null) {
            iconImageView = (ImageView) findViewById(R.id.icon_image);
            controlManager.addControl(R.id.icon_image, iconImageView);
        }
        return controlManager.imageControl(R.id.icon_image);
    }

    public LabelControl nameLabel() {
        if (nameTextView == null) {
            nameTextView = (TextView) findViewById(R.id.name_label);
            controlManager.addControl(R.id.name_label, nameTextView);
        }
        return controlManager.labelControl(R.id.name_label);
    }

    public LabelControl distanceLabel() {
        if (distanceTextView == null) {
            distanceTextView = (TextView) findViewById(R.id.distance_label);
            controlManager.addControl(R.id.distance_label, distanceTextView);
        }
        return controlManager.labelControl(R.id.distance_label);
    }

    public LabelControl summaryLabel() {
        if (summaryTextView == null) {
            summaryTextView = (TextView) findViewById(R.id.summary_label);
            controlManager.addControl(R.id.summary_label, summaryTextView);
        }
        return controlManager.labelControl(R.id.summary_label);
    }

    /**
     * Unlike the other accessors, each call finds the status view again and builds a new
     * MapObjectStatusController with the engine's resource and settings managers, overwriting the
     * field. Every caller therefore gets a fresh controller bound to the current status view.
     */
    public MapObjectStatusController mapObjectStatusController() {
        MapObjectStatusViewImpl mapObjectStatusView = (MapObjectStatusViewImpl) findViewById(R.id.map_object_status);
        mapObjectStatusController = new MapObjectStatusController(mapObjectStatusView, OndagoApplication.sharedInstance().getEngine().resourceManager(), OndagoApplication.sharedInstance().getEngine().settingsManager());
        return mapObjectStatusController;
    }

    /**
     * The switch is the custom ThreeStateSwitch view and is returned as a ThreeStateSwitchControl
     * rather than as a plain button control.
     */
    public ThreeStateSwitchControl visibleSwitch() {
        if (visibleSwitchView == null) {
            visibleSwitchView = (ThreeStateSwitch) findViewById(R.id.visible_switch);
            controlManager.addControl(R.id.visible_switch, visibleSwitchView);
        }
        return controlManager.threeStateSwitchControl(R.id.visible_switch);
    }

    /**
     * The arrow is registered as an image control like the icon, under its own id.
     */
    public ImageControl arrowImage() {
        if (arrowImage == null) {
            arrowImage = (ImageView) findViewById(R.id.arrow);
            controlManager.addControl(R.id.arrow, arrowImage);
        }
        return controlManager.imageControl(R.id.arrow);
    }
}
