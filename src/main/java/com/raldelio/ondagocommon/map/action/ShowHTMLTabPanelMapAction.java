/*
 * Opens the HTML panel of the MapUI for a stored file path, passing along whether to navigate to
 * the default browser. Panel completion is reported as a success with a null value, and initialize
 * and stop do nothing.
 */
package com.raldelio.ondagocommon.map.action;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.MapAction;
import com.raldelio.ondagocommon.map.MapUI;
import com.raldelio.ondagocommon.ui.control.ButtonControl;

/**
 * Provides a default implementation of a map action showing a panel displaying HTML content.
 */
public class ShowHTMLTabPanelMapAction implements MapAction<Void> {
    private final String id;
    private final String pathToHtmlFile;
    /**
     * Passed unchanged to showHTMLPanel; this class does not read it.
     */
    private final boolean navigateToDefaultBrowser;
    private final GenericBitmap icon;

    public ShowHTMLTabPanelMapAction(String id, String pathToHtmlFile, boolean navigateToDefaultBrowser, GenericBitmap icon) {
        this.id = id;
        this.pathToHtmlFile = pathToHtmlFile;
        this.navigateToDefaultBrowser = navigateToDefaultBrowser;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public GenericBitmap getIcon() {
        return icon;
    }

    @Override
    public void initialize(MapUI mapUI, ButtonControl buttonControl, MapActionCallback<Void> callback) {

    }

    @Override
    public void execute(MapUI mapUI, ButtonControl buttonControl, final MapActionCallback<Void> callback) {
        // With a null path no panel is opened and the callback is never called, so the caller gets
        // no result.
        if (pathToHtmlFile != null) {
            mapUI.showHTMLPanel(pathToHtmlFile, navigateToDefaultBrowser,
                    new MapUI.ActionCompletedCallback() {
                        @Override
                        public void handleCompleted() {
                            // A null callback is accepted and completion is then ignored.
                            if (callback != null) {
                                callback.handleSuccess(null);
                            }
                        }
                    });
        }
    }

    @Override
    public void stop() {

    }
}
