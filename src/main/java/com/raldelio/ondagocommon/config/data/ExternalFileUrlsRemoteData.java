/*
 * Immutable holder for one categories file URL, stored exactly as the constructor receives it.
 */
package com.raldelio.ondagocommon.config.data;

public class ExternalFileUrlsRemoteData {
    private final String categoriesFileUrl;

    public ExternalFileUrlsRemoteData(String categoriesFileUrl) {
        this.categoriesFileUrl = categoriesFileUrl;
    }

    public String getCategoriesFileUrl() {
        return categoriesFileUrl;
    }
}
