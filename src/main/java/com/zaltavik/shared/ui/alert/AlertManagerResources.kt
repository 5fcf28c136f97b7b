package com.zaltavik.shared.ui.alert

import com.zaltavik.models.resource.TextResource

/**
 * AlertManagerResources holds the default button labels used internally by AlertManager controls.
 */
public object AlertManagerResources {
    /**
     * Arguments are given as language code and label pairs, English then French.
     */
    public val OK_BUTTON = TextResource("en", "OK", "fr", "OK")
    public val YES_BUTTON = TextResource("en", "Yes", "fr", "Oui")
    public val NO_BUTTON = TextResource("en", "No", "fr", "Non")
    public val CANCEL_BUTTON = TextResource("en", "Cancel", "fr", "Annuler")
}
