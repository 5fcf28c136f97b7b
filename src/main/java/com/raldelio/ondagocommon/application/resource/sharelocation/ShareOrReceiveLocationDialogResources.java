/*
 * Provides the English and French prompt and the two button labels for a dialog that asks whether
 * to share one's location or follow an athlete.
 */
package com.raldelio.ondagocommon.application.resource.sharelocation;

import com.raldelio.ondagocommon.resource.TextResource;

public class ShareOrReceiveLocationDialogResources {
    /**
     * The prompt for maps with events offers both choices, matching the two button labels below.
     */
    public static final TextResource RESOURCE_SHARE_LOCATION_FOR_EVENTS_INSTRUCTION = new TextResource("en",   "Do you want to share your location or follow an athlete?" , "fr",   "Désirez-vous partager votre position ou suivre un athlète ?");
    public static final TextResource RESOURCE_SHARE_LOCATION_NO_EVENTS_INSTRUCTION = new TextResource("en",   "" , "fr",   "");

    /**
     * The share label uses the same wording as the screen title in the event sharing resources,
     * but it is a separate object.
     */
    public static final TextResource RESOURCE_SHARE_YOUR_LOCATION_BUTTON = new TextResource("en",   "Share your location" , "fr",   "Partagez votre position");
    public static final TextResource RESOURCE_RECEIVE_SHARED_LOCATION_BUTTON = new TextResource("en",   "Follow an athlete" , "fr",   "Suivre un athlète");
}
