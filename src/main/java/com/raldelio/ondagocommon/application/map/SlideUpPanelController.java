/*
 * Sends expand, collapse, hide and content calls for a slide-up panel straight to the container
 * view supplied at construction, with no state of its own.
 */
package com.raldelio.ondagocommon.application.map;

public class SlideUpPanelController {

    public interface SlideUpPanelView {}

    public interface SlideUpPanelContainerView {
        void expand();
        void collapse();
        void hide();
        void setContent(SlideUpPanelView view);
    }

    private final SlideUpPanelContainerView view;

    public SlideUpPanelController(SlideUpPanelContainerView view) {
        this.view = view;
    }

    public void expand() {
        view.expand();
    }

    public void collapse() {
        view.collapse();
    }

    public void hide() {
        view.hide();
    }

    /**
     * The parameter shadows the field, so this.view is needed to reach the container.
     */
    public void setContent(SlideUpPanelView view) {
        this.view.setContent(view);
    }
}
