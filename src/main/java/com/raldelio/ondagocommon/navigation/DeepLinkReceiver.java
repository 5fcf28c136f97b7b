package com.raldelio.ondagocommon.navigation;

/**
 * Interface to implements by a class that does something with deep link information
 * Each class interested in handling deep links must implement this interface
 */
public interface DeepLinkReceiver {
    /**
     * Called when an internal or external link is clicked.
     * This method decides if this object on this platform can handle the link
     * @param deepLinkInfo object that contains deep link information
     * @return true if link has been handled, false otherwise
     */
    boolean processUrlIfLinkLeadsHere(DeepLinkInfo deepLinkInfo);

    /**
     * Get the base path for HTML content.
     * Usually this method is referenced HTML links in loaded pages.
     *
     * E.g. if an android page loads a specific URL, this method returns something like
     * file:///android_asset/, so that links in loaded page will be relative to this base URL
     */
    String getBasePathForHTMLContent();
}
