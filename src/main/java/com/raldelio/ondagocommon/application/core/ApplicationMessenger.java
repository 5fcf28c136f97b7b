/*
 * Turns GPS manager events from the event bus into toast alerts for the user. A single instance is
 * built through instanciate, whose constructor registers one event bus listener. That listener
 * routes each event to a handler, which shows or dismisses alerts through the alert manager, using
 * text looked up in the resource manager. Between events it keeps the current acquisition alert
 * and whether the GPS-disabled alert has already been shown.
 */
package com.raldelio.ondagocommon.application.core;

import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.event.EventBusListener;
import com.raldelio.ondagocommon.gps.GPSManagerEvent;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;

/**
 * Manager in charge of sending application wide messages to the user
 */
public class ApplicationMessenger {

    private final EventBus eventBus;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;

    /**
     * Set once a GPS-disabled toast has been shown; after that, further disabled events show
     * nothing unless the event forces notification.
     */
    private boolean gpsDisabledAlertAlreadyShown=false;

    /**
     * Alert currently displayed for signal acquisition, or null when none is on screen;
     * hideAcquiringGPSSignalAlert dismisses it and clears it.
     */
    private AlertManager.Alert gpsSignalAcquisitionAlert;

    private ApplicationMessenger(EventBus eventBus,
                                 AlertManager alertManager,
                                 ResourceManager resourceManager) {
        this.eventBus = eventBus;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;

        // Registration happens in the constructor, so each instance created by instanciate
        // subscribes its own listener to the bus.
        init();
    }

    private static ApplicationMessenger INSTANCE;

    /**
     * Instanciates the event messenger
     */
    public static void instanciate(EventBus eventBus,
                                   AlertManager alertManager,
                                   ResourceManager resourceManager) {
        // Each call replaces the stored instance; getInstance returns null until this has run at
        // least once.
        INSTANCE = new ApplicationMessenger(eventBus, alertManager, resourceManager);
    }

    /**
     * Retrieves the single instance of the application messenger. Should only be
     * called after instanciate has been called (called by the system)
     */
    public static ApplicationMessenger getInstance() {
        return INSTANCE;
    }

    private void init() {
        eventBus.register(GPSManagerEvent.class, new EventBusListener<GPSManagerEvent>() {
            @Override
            public void handleEvent(GPSManagerEvent event) {
                // The checks run in this order and only the first matching state is handled, so an
                // event reporting several states triggers one handler.
                if(event.isGPSSignalAcquisitionStarted()) {
                    handleGPSSignalAcquisitionStarted();
                } else if(event.isUnableToAcquireGPSSignal()) {
                    handleUnableToAcquireGPSSignal();
                } else if(event.isGPSSignalAcquired() || event.isGPSStopped()) {
                    handleGPSSignalAcquiredOrStopped();
                } else if(event.isGPSDisabled()) {
                    handleGPSDisabled(event.isForceNotifyUser());
                }
            }
        });
    }

    private void handleGPSSignalAcquisitionStarted() {
        showAcquiringGPSSignalAlert();
    }

    private void handleUnableToAcquireGPSSignal() {
        hideAcquiringGPSSignalAlert();
        showUnableToAcquireGPSSignalAlert();
    }

    private void handleGPSSignalAcquiredOrStopped() {
        hideAcquiringGPSSignalAlert();
    }

    private void handleGPSDisabled(boolean forceNotifyUser) {
        showGPSIsDisabledOnYourDeviceAlert(forceNotifyUser);
    }

    private void showAcquiringGPSSignalAlert() {
    }

    private void hideAcquiringGPSSignalAlert() {
        // Clearing the field after dismissal makes a second hide do nothing, for example when a
        // stopped event follows an unable-to-acquire event.
        if(gpsSignalAcquisitionAlert != null) {
            alertManager.dismissAlert(gpsSignalAcquisitionAlert);
            gpsSignalAcquisitionAlert = null;
        }
    }

    private void showUnableToAcquireGPSSignalAlert() {
        String message = resourceManager.getString("application_message_unable_to_acquire_gps_signal");
        alertManager.showToastAlert(message, AlertManager.Duration.LONG, AlertManager.Style.STANDARD);
    }

    private void showGPSIsDisabledOnYourDeviceAlert(boolean forceNotifyUser) {
        if(!gpsDisabledAlertAlreadyShown || forceNotifyUser) {
            String message = resourceManager.getString("application_message_gps_is_disabled_on_device");

            // The alert stays up indefinitely, and the flag is set only when showToastAlert
            // returns an alert; a null result leaves it false, so the next disabled event tries
            // again.
            if (alertManager.showToastAlert(message,
                    AlertManager.Duration.INFINITE, AlertManager.Style.STANDARD) != null) {
                gpsDisabledAlertAlreadyShown = true;
            }
        }
    }

}
