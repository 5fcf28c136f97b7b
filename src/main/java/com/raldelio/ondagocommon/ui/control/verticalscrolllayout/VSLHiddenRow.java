/*
 * Form row holding a String value, with token resolution and change listeners from VSLFormRow,
 * whose divider is always reported as not visible.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Creates UI data model for hidden row in vertical scrolling layout
 *
 */

public class VSLHiddenRow extends VSLFormRow<String> {

    public VSLHiddenRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager) {
        // The resolver and context let setValue resolve tokens in string values; the resource
        // manager serves setErrorMsg.
        super(tokenResolver, contextTokenDataObject, resourceManager);
    }

    @Override
    public boolean isRowDividerVisible() {
        // False whatever the row's value, validity or editable flag.
        return false;
    }
}
