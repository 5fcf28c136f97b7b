/*
 * Selector row whose single- or multi-select mode is chosen by the caller through the constructor,
 * which sets the inherited multiselected flag; no label is stored here.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLSegmentedFieldRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE>
        extends VSLSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE> {

    public VSLSegmentedFieldRow(final TokenResolver tokenResolver,
                                final TokenDataObject tokenDataObject,
                                final ResourceManager resourceManager,
                                final boolean multiselected) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.multiselected = multiselected;
    }
}
