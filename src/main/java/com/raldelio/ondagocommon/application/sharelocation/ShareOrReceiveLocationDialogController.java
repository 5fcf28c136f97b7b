/*
 * Drives a dialog that offers two choices: share your own location, or receive locations shared by
 * others. The constructor wires the view through setupView. setup later supplies the event mode
 * and map ids. The button listeners read those fields when clicked, so they act on the values from
 * the latest setup call.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import com.raldelio.ondagocommon.application.resource.sharelocation.ShareOrReceiveLocationDialogResources;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;

public class ShareOrReceiveLocationDialogController {

    /**
     * The view the controller fills in: a reset, a sponsor logo, an instruction label and the two
     * choice buttons.
     */
    static public interface ShareOrReceiveLocationDialogView {
        void reset();

        ImageControl sponsorLogoImage();
        LabelControl instructionLabel();

        ButtonControl shareYourLocationButton();
        ButtonControl receivedSharedLocationButton();
    }

    // Constructor
    public ShareOrReceiveLocationDialogController(ShareOrReceiveLocationDialogView view, ResourceManager resourceManager, NavigationManager navigationManager) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;

        // setupView runs here, before setup has been called, so forEvents is still false at this
        // point.
        this.setupView();
    }

    ////// Internal methods
    private void setupView() {
        // Reset controls
        this.view.reset();

        // At construction time forEvents is always false, so the no-events text is shown until
        // setup replaces it.
        if (this.forEvents) {
            // Setup instruction label
            this.view.instructionLabel().setText(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_SHARE_LOCATION_FOR_EVENTS_INSTRUCTION));
        } else {
            // Setup instruction label
            this.view.instructionLabel().setText(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_SHARE_LOCATION_NO_EVENTS_INSTRUCTION));
        }

        this.view.shareYourLocationButton().setTitle(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_SHARE_YOUR_LOCATION_BUTTON));
        this.view.shareYourLocationButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // Sharing navigates only in event mode; outside it, the click does nothing.
                if (ShareOrReceiveLocationDialogController.this.forEvents) {
                    // Navigate
                    ShareOrReceiveLocationDialogController.this.navigationManager.navigateToShareYourLocationForEvent(ShareOrReceiveLocationDialogController.this.mapBundleId, ShareOrReceiveLocationDialogController.this.mapId);
                }
            }
        });

        this.view.receivedSharedLocationButton().setTitle(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_RECEIVE_SHARED_LOCATION_BUTTON));
        this.view.receivedSharedLocationButton().addClickListener(new ButtonControl.OnClickListener() {
            // The mode and ids are read at click time, so values passed to setup after
            // construction apply.
            @Override
            public void onClick(ButtonControl buttonControl) {
                // Navigate
                ShareOrReceiveLocationDialogController.this.navigationManager.navigateToReceiveSharedLocations(ShareOrReceiveLocationDialogController.this.forEvents, ShareOrReceiveLocationDialogController.this.mapBundleId, ShareOrReceiveLocationDialogController.this.mapId);
            }
        });
    }

    ////// Public methods
    public void setup(boolean forEvents, String mapBundleId, String mapId) {
        this.forEvents = forEvents;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;

        // The label is set again here because setupView ran before the event mode was known.
        if (this.forEvents) {
            // Setup instruction label
            this.view.instructionLabel().setText(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_SHARE_LOCATION_FOR_EVENTS_INSTRUCTION));
        } else {
            // Setup instruction label
            this.view.instructionLabel().setText(this.resourceManager.getString(ShareOrReceiveLocationDialogResources.RESOURCE_SHARE_LOCATION_NO_EVENTS_INSTRUCTION));
        }

        // By default hide sponsor logo
        this.view.sponsorLogoImage().hide(false);
    }
    
    ////// Data and properties
    private final ShareOrReceiveLocationDialogView view;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;

    /**
     * False until setup is called; it decides the instruction text and whether sharing navigates.
     */
    private boolean forEvents;
    private String mapBundleId;
    private String mapId;
}
