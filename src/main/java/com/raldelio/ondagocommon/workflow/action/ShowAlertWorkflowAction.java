/*
 * Shows an alert whose title and message are resolved from MultiValue resources, and completes the
 * workflow step only when the user closes it. With YES_NO_BUTTONS the result passed on is "yes" or
 * "no", which the next action receives as its previous result. Any other type shows an OK alert
 * and gives a null result.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class ShowAlertWorkflowAction extends WorkflowAction {

    public enum Type {
        OK_BUTTON,
        YES_NO_BUTTONS;

        /**
         * Converts a configuration string to a Type through EnumUtils; what happens with an
         * unknown string depends on that helper.
         */
        public static Type fromString(String value) {
            return EnumUtils.getEnumFromString(Type.class, value);
        }
    }

    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final MultiValue<String> title;
    private final MultiValue<String> message;
    private final Type type;

    public ShowAlertWorkflowAction(String name, AlertManager alertManager, ResourceManager resourceManager, MultiValue<String> title, MultiValue<String> message, Type type) {
        super(name);
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.title = title;
        this.message = message;
        this.type = type;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        // Calling equals on the constant keeps a null type from throwing, and a null type falls
        // into the OK-button branch.
        if (Type.YES_NO_BUTTONS.equals(type)) {
            alertManager.showAlertWithYesNoButton(resourceManager.getString(title), resourceManager.getString(message), new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    // These strings become the previousWorkflowActionResult of the next action.
                    callback.handleCompleted("yes");
                }

                @Override
                public void onNo() {
                    callback.handleCompleted("no");
                }
            });
        } else {
            alertManager.showAlertWithOKButton(resourceManager.getString(title), resourceManager.getString(message), new AlertWithOkButtonControl.OnCloseListener() {
                @Override
                public void handleClose() {
                    // An OK alert carries no choice, so completion passes null.
                    callback.handleCompleted(null);
                }
            });
        }
    }
}
