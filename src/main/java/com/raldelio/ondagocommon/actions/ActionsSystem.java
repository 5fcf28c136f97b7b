package com.raldelio.ondagocommon.actions;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

/**
 * Platform-specific sharing, email and clipboard actions, called through ActionsManager.
 */
public interface ActionsSystem {

    Boolean supportSharing();

    void share(String title, String text, GenericBitmap image);

    /**
     * The class implementing <code>ActionsSystem</code> will determine which email client present on the device will
     * be used.
     */
    void sendEmail(String subject, String body, Boolean html, String[] emails);

    void copyStringToClipboard(String string);

    void copyURLToClipboard(String url);

    /**
     * Adds the given URL to the platform's reading list.
     */
    void addURLToReadingList(String url);

}
