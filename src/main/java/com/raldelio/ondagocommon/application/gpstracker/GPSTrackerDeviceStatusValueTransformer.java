/*
 * Turns a tracker device status into localized text for a form field. The tracker's own expiry
 * flag is checked before the status value passed in, and the string form reuses the display form.
 */
package com.raldelio.ondagocommon.application.gpstracker;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.resource.ResourceManager;

public class GPSTrackerDeviceStatusValueTransformer implements FormValueTransformer<GPSTracker.DeviceStatus, String> {
    private final GPSTracker gpsTracker;
    private final ResourceManager resourceManager;

    public GPSTrackerDeviceStatusValueTransformer(GPSTracker gpsTracker, ResourceManager resourceManager){
        this.gpsTracker = gpsTracker;
        this.resourceManager = resourceManager;
    }

    @Override
    public String toUIValue(GPSTracker.DeviceStatus modelValue, String attribute) {
        // Expiry takes priority over the status argument, so an ACTIVE but expired device shows
        // the expired label. The flag is read from the tracker on each call rather than taken from
        // the value given.
        if(gpsTracker.isDeviceExpired()){
            return resourceManager.getString(GPSTrackerResources.EXPIRED);
        }
        if(modelValue != null) {
            switch (modelValue) {
                case ACTIVE -> {
                    return resourceManager.getString(GPSTrackerResources.ACTIVE);
                }
                case INACTIVE -> {
                    return resourceManager.getString(GPSTrackerResources.INACTIVE);
                }
                case NOT_REGISTERED -> {
                    return resourceManager.getString(GPSTrackerResources.NOT_REGISTERED);
                }
                case UNKNOWN -> {
                    return resourceManager.getString(GPSTrackerResources.UNKNOWN);
                }
            }
        }
        // Reached only when the status is null, so a missing status shows the same label as
        // UNKNOWN.
        return resourceManager.getString(GPSTrackerResources.UNKNOWN);
    }

    @Override
    public String toStringValue(GPSTracker.DeviceStatus modelValue, String attribute) {
        // The string value is the same localized label as the display value, so it carries the
        // same expiry override.
        return toUIValue(modelValue, attribute);
    }

    @Override
    public GPSTracker.DeviceStatus toModelValue(GPSTracker.DeviceStatus oldModelValue, String attribute, String uiValue) {
        return null;
    }
}
