/*
 * Selector row that always allows several choices. Its constructor stores the label in the
 * inherited field and sets the inherited multiselected flag to true, unlike VSLSegmentedFieldRow,
 * where the caller picks the mode.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

public class VSLMultiSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE>
        extends VSLSelectorRow<VALUE_TYPE, POSSIBLE_VALUE_TYPE> {
    @SuppressWarnings("unchecked")
    public VSLMultiSelectorRow(final TokenResolver tokenResolver,
                               final TokenDataObject tokenDataObject,
                               final ResourceManager resourceManager,
                               final String label) {
        super(tokenResolver, tokenDataObject, resourceManager);
        this.label = label;
        multiselected = true;
    }
}
