/*
 * Writes one value into the GPS tracker's state under a fixed field id, then completes with null.
 * The value is the configured valueAction when one is set, otherwise the previous action's result.
 * In either case a String first goes through the token resolver, with no data object, while any
 * other object is stored as it is.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

/**
 * Set GPS Tracker data field
 */
public class SetGPSTrackerStateWorkflowAction extends WorkflowAction {

    private final GPSTracker gpsTracker;
    private final TokenResolver tokenResolver;

    private final String fieldId;
    /**
     * When this is null the previous result supplies the value instead, so a null previous result
     * stores null in the field.
     */
    private final Object valueAction;

    public SetGPSTrackerStateWorkflowAction(String name, GPSTracker gpsTracker,
                                            TokenResolver tokenResolver, String fieldId,
                                            Object valueAction) {
        super(name);
        this.gpsTracker = gpsTracker;
        this.tokenResolver = tokenResolver;
        this.fieldId = fieldId;
        this.valueAction = valueAction;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        // A configured value always wins, even when previousResult is non-null.
        if (this.valueAction != null) {
            if (this.valueAction instanceof String) {

                String dynamicValue  = this.tokenResolver.resolveTextTokens(null, (String) this.valueAction);

                this.gpsTracker.setStateField(this.fieldId, dynamicValue);
            } else {
                this.gpsTracker.setStateField(this.fieldId, this.valueAction);
            }
        } else {
            if ( previousResult instanceof String){
                String dynamicStateValue = this.tokenResolver.resolveTextTokens(null, (String) previousResult);

                this.gpsTracker.setStateField(this.fieldId, dynamicStateValue);
            } else {
                this.gpsTracker.setStateField(this.fieldId, previousResult);
            }
        }

        callback.handleCompleted(null);
    }
}
