/*
 * Presents a dialog of labelled options and completes with the string value of the option the user
 * picks. The action passes itself to the NavigationManager, which can read the title, message and
 * options through the public getters. Completion waits for the navigation callback, so the
 * workflow pauses until the dialog returns.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.List;
import java.util.Map;

public class SingleChoiceAction extends WorkflowAction {

    /**
     * One choice: a MultiValue label for display and the plain string value that becomes the
     * action's result.
     */
    public static class Option {
        private final MultiValue<String> displayValue;
        private final String value;

        public Option(MultiValue<String> displayValue, String value) {
            this.displayValue = displayValue;
            this.value = value;
        }

        public MultiValue<String> getDisplayValue() {
            return displayValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Combines both fields with the usual 31-multiplier scheme and counts null as 0; for
         * example, a null label and a value hashing to 5 give 31*(31*1+0)+5 = 966.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((displayValue == null) ? 0 : displayValue.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Option other = (Option) obj;
            if (displayValue == null) {
                if (other.displayValue != null)
                    return false;
            } else if (!displayValue.equals(other.displayValue))
                return false;
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!value.equals(other.value))
                return false;
            return true;
        }
    }

    private final NavigationManager navigationManager;
    private final MultiValue<String> title;
    private final MultiValue<String> message;
    /**
     * The list is stored as given and not copied, so later changes to the caller's list are
     * visible through getOptions.
     */
    private final List<Option> options;


    public SingleChoiceAction(String name, NavigationManager navigationManager, MultiValue<String> title, MultiValue<String> message, List<Option> options) {
        super(name);
        this.navigationManager = navigationManager;
        this.title = title;
        this.message = message;
        this.options = options;
    }

    public MultiValue<String> getTitle() {
        return title;
    }

    public MultiValue<String> getMessage() {
        return message;
    }

    public List<Option> getOptions() {
        return options;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        navigationManager.navigateToSingleChoiceActionDialog(this, new NavigationManager.NavigationManagerCallback<SingleChoiceAction.Option>() {
            @Override
            public void handleNavigateBack(Option result) {
                // The next action receives the picked Option's value, not its display label.
                callback.handleCompleted(result.getValue());
            }
        });
    }

}
