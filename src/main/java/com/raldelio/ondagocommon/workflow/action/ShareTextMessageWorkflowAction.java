/*
 * Resolves a localized text from its MultiValue through the ResourceManager and hands it to the
 * share manager so it can be shared with other apps. The action completes with a null result right
 * after the share call returns, not when the user finishes sharing.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class ShareTextMessageWorkflowAction extends WorkflowAction  {

    private final ShareInformationManager shareInformationManager;
    private final ResourceManager resourceManager;
    private final MultiValue<String> message;

    public ShareTextMessageWorkflowAction(String name, ShareInformationManager shareInformationManager, ResourceManager resourceManager, MultiValue<String> message) {
        super(name);
        this.shareInformationManager = shareInformationManager;
        this.resourceManager = resourceManager;
        this.message = message;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // The message is resolved on every run rather than in the constructor.
        String text = resourceManager.getString(message);
        shareInformationManager.shareTextWithOtherApps(text, null);

        callback.handleCompleted(null);
    }
}
