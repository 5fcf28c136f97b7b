/*
 * Immutable value holder for five strings (a background URL, a title, a message, a contribute URL
 * and a learn-more URL), fixed at construction and read only through getters.
 */
package com.raldelio.ondagocommon.config.data;

public class ContributeToOndagoRemoteData {
    private final String backgroundUrl;
    private final String title;
    private final String message;
    private final String contributeUrl;
    private final String learnMoreUrl;

    /**
     * All five parameters are Strings, so swapped arguments still compile; each value is stored as
     * given, nulls included.
     */
    public ContributeToOndagoRemoteData(String backgroundUrl, String title, String message, String contributeUrl, String learnMoreUrl) {
        this.backgroundUrl = backgroundUrl;
        this.title = title;
        this.message = message;
        this.contributeUrl = contributeUrl;
        this.learnMoreUrl = learnMoreUrl;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getContributeUrl() {
        return contributeUrl;
    }

    public String getLearnMoreUrl() {
        return learnMoreUrl;
    }
}
