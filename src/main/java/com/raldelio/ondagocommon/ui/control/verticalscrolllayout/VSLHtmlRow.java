package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Creates UI data model for html row in vertical scrolling layout
 *
 */

public class VSLHtmlRow extends VSLFormRow<String> {
    /** The row's label to be displayed */
    private String label;
    /** Base path */
    private String basePath;

    /**
     * Creates html row
     * @param tokenResolver Token resolver for row label
     * @param contextTokenDataObject Context token data object
     * @param resourceManager Resource manager for obtaining strings
     * @param label Row label
     * @param basePath Row base path
     */
    public VSLHtmlRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager, String label, String basePath) {
        super(tokenResolver, contextTokenDataObject, resourceManager);

        this.label = label;
        this.basePath = basePath;
    }

    /**
     * Gets row label
     * @return Row label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets row label
     * @param label New row label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets row base path
     * @return Row base path
     */
    public String getBasePath() {
        return this.basePath;
    }

    /**
     * Sets row base path
     * @param basePath New row base path
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }



}
