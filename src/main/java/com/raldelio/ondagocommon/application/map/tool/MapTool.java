/*
 * Base for map tools: holds the tool's view and passes visibility changes straight to it.
 */
package com.raldelio.ondagocommon.application.map.tool;

public abstract class MapTool {

    public interface MapToolView {
        void setVisible(boolean visible);
    }

    private MapToolView view;

    public MapTool(MapToolView view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible);
    }

}
