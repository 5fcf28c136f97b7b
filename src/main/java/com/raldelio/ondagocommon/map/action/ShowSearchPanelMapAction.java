/*
 * Opens the search panel of the MapUI when executed and reports panel completion to the caller as
 * a success with a null value. It has no icon, and initialize and stop do nothing.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

/**
 * Default implementation of a map action showing the search panel.
 */
public class ShowSearchPanelMapAction implements MapAction<Void> {

    private final String id;

    public ShowSearchPanelMapAction(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public void execute(MapUI mapUI, ButtonControl buttonControl, final MapActionCallback<Void> callback) {
        // Success is reported only when the panel signals completion, not when this call returns.
        mapUI.showSearchPanel(new MapUI.ActionCompletedCallback() {
            @Override
            public void handleCompleted() {
                // A null callback is accepted and completion is then ignored.
                if(callback != null) {
                    callback.handleSuccess(null);
                }
            }
        });
    }

    @Override
    public GenericBitmap getIcon() {
        // No icon is provided for this action.
        return null;
    }

    /**
     * No setup is needed, so this callback is never called.
     */
    @Override
    public void initialize(MapUI mapUI,
                           ButtonControl buttonControl,
                           MapAction.MapActionCallback<Void> callback) {

    }

    @Override
    public void stop() {

    }
}
