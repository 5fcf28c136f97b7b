/*
 * Forwards each sharing, email, clipboard and reading-list request unchanged to the ActionsSystem
 * supplied at construction, which does the platform work. The email overloads build the recipient
 * array first.
 */
package com.raldelio.ondagocommon.actions;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

public class ActionsManager {

    private final ActionsSystem actionsSystem;

    public ActionsManager(ActionsSystem actionsSystem) {
        this.actionsSystem = actionsSystem;
    }

    public Boolean supportSharing() {
        return actionsSystem.supportSharing();
    }

    public void share(String title, String text, GenericBitmap image) {
        actionsSystem.share(title, text, image);
    }

    public void sendEmail(String subject, String body, Boolean html, String[] emails) {
        actionsSystem.sendEmail(subject, body, html, emails);
    }

    public void sendEmail(String subject, String body, Boolean html, String email) {
        // Wraps the one address in a one-element array; a null address gives an array holding
        // null.
        String[] emailsArray = new String[] { email };
        actionsSystem.sendEmail(subject, body, html, emailsArray);
    }

    public void sendEmail(String subject, String body, Boolean html) {
        // Passes an empty recipient array, leaving the implementation to handle a message with no
        // preset address.
        String[] emailsArray = new String[] { };
        actionsSystem.sendEmail(subject, body, html, emailsArray);
    }

    public void copyStringToClipboard(String string) {
        actionsSystem.copyStringToClipboard(string);
    }

    public void copyURLToClipboard(String url) {
        actionsSystem.copyURLToClipboard(url);
    }

    public void addURLToReadingList(String url) {
        actionsSystem.addURLToReadingList(url);
    }
}
