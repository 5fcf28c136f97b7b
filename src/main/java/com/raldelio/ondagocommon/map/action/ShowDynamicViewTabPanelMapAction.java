/*
 * Opens the dynamic view panel of the MapUI for a fixed DynamicViewTab when executed. The panel's
 * completion callback is turned into a success with a null value. initialize and stop do nothing.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

/**
 * Provides a default implementation of a map action showing a panel displaying a dynamic view.
 */
public class ShowDynamicViewTabPanelMapAction implements MapAction<Void> {
    private String id;
    private final DynamicViewTab tab;
    /**
     * Only stored and returned by getIcon.
     */
    private final GenericBitmap icon;

    public ShowDynamicViewTabPanelMapAction(String id, DynamicViewTab tab, GenericBitmap icon) {
        this.id = id;
        this.tab = tab;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public GenericBitmap getIcon() {
        return icon;
    }

    /**
     * No setup is needed, so the callback given here is never called.
     */
    @Override
    public void initialize(MapUI mapUI, ButtonControl buttonControl, MapActionCallback<Void> callback) {

    }

    @Override
    public void execute(MapUI mapUI, ButtonControl buttonControl, final MapActionCallback<Void> callback) {
        // The stored tab is passed as given; success is reported only when the MapUI signals
        // completion.
        mapUI.showDynamicViewPanel(tab, new MapUI.ActionCompletedCallback() {
            @Override
            public void handleCompleted() {
                // A null callback is accepted and completion is then ignored.
                if (callback != null) {
                    callback.handleSuccess(null);
                }
            }
        });
    }

    @Override
    public void stop() {

    }
}
