/*
 * Yes and No text in English and French, used by VSLLabelRow.getStringValue for Boolean values.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.resource.TextResource;

public class VSLResources {
    public static final TextResource YES = new TextResource(
            "en", "Yes",
            "fr", "Oui"
    );

    public static final TextResource NO = new TextResource(
            "en", "No",
            "fr", "Non"
    );
}
