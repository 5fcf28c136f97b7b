/*
 * Sets a button's image to a bitmap loaded from a configured URL. prepareForOfflineUsage loads the
 * bitmap ahead of time. execute loads it only if it is still null, keeps it in the field and
 * reuses it on later runs.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class SetIconButtonWorkflowAction extends WorkflowAction {

    /**
     * This is the key under which execute expects the target button in params. The value is cast
     * straight to ButtonControl, so it must be one.
     */
    public static final String PARAM_BUTTON = "button";

    private final String url;
    private final GenericBitmapFactory bitmapFactory;
    private GenericBitmap imageBitmap = null;

    public SetIconButtonWorkflowAction(String name, String url, GenericBitmapFactory bitmapFactory) {
        super(name);
        this.url = url;
        this.bitmapFactory = bitmapFactory;
    }

    @Override
    public void prepareForOfflineUsage() {
        super.prepareForOfflineUsage();

        // Loading here lets execute use the stored bitmap without fetching it later.
        this.imageBitmap = this.bitmapFactory.createFromUrl(this.url, 0, 0, false,
                true, this.bitmapFactory.genericActionButton());
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        ButtonControl button = (ButtonControl) params.get(PARAM_BUTTON);

        // This is the fallback when no offline preparation has run; the loaded bitmap is kept for
        // the next execute.
        if (this.imageBitmap == null) {
            this.imageBitmap = this.bitmapFactory.createFromUrl(this.url, 0, 0, false,
                    true, this.bitmapFactory.genericActionButton());
        }

        button.setImage(this.imageBitmap);

        callback.handleCompleted(null);
    }
}
