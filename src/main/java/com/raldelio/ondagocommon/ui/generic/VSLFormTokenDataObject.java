/*
 * Wraps another TokenDataObject so that token values are rendered the way a form would display
 * them. The typed getters and info lookups pass straight to the wrapped object. getTokenValue
 * matches the token against the form's field ids, builds that field's row from the factory and
 * uses it to turn the raw value into display text. Selector rows convert a stored key, fields with
 * a data format go through the matching transformer in the content display language, and switches
 * show their label when on.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;
import com.raldelio.ondagocommon.controller.form.VSLRowFactory;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSelectorRow;
import com.raldelio.tundra.utils.ObjectUtils;

public class VSLFormTokenDataObject implements TokenDataObject
{
    final private VSLRowFactory vslRowFactory;
    private final SettingsManager settingsManager;
    private final ResourceManager resourceManager;
    final private Form form;
    final private TokenDataObject data;

    public VSLFormTokenDataObject(
            VSLRowFactory vslRowFactory,
            final SettingsManager settingsManager,
            final ResourceManager resourceManager,
            final Form form,
            final TokenDataObject dataObject
    )
    {
        // The wrapped data object is required, because every getter calls it without a null check.
        this.vslRowFactory = vslRowFactory;
        this.settingsManager = settingsManager;
        this.resourceManager = resourceManager;
        this.form = form;
        this.data = dataObject;
    }

    @Override
    public String getId() { return this.data.getId(); }

    @Override
    public String getType() { return this.data.getType(); }

    @Override
    public MultiValue<String> getName() { return this.data.getName(); }

    @Override
    public MultiValue<String> getSummary() { return this.data.getSummary(); }

    @Override
    public MultiValue<String> getLabel() { return this.data.getLabel(); }

    @Override
    public Info getInfoById(String infoId) { return this.data.getInfoById(infoId); }

    @Override
    public String getTokenStringValue(String tokenId) {
        Object value = this.getTokenValue(tokenId);
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    @Override
    public Object getTokenValue(String tokenId)
    {
        // With no form or no field list nothing can be formatted, so the result is null even when
        // the wrapped data holds the token. A token that matches no field also gives null.
        if(this.form != null && this.form.getFields() != null) {
            FormField field = null;
            // The loop does not stop at a match, so if two fields share an id the later one is
            // used.
            for(FormField formField: this.form.getFields()) {
                if(ObjectUtils.areValuesEqual(formField.getId(), tokenId)) {
                    field = formField;
                }
            }
            if(field != null) {
                // The row is built to learn its kind and, for selectors, its converter; it
                // receives the wrapped data.
                VSLRow row = this.vslRowFactory.createRowFromFormField(field, this.data);
                if (row instanceof VSLSelectorRow) {
                    // Selector values are read as strings and mapped through the row's
                    // value-to-display converter.
                    String key = this.data.getTokenStringValue(tokenId);
                    return (String)((VSLSelectorRow)row).getValueToDisplayValueConverter().toValue(key);
                } else {
                    Object docTypeValue = this.data.getTokenValue(tokenId);

                    // A data format takes priority over the switch rule, and a missing transformer
                    // leaves the raw value unchanged.
                    FormField.DataFormatType dataFormatType = field.getDataFormatType();
                    if (dataFormatType != null) {
                        FormValueTransformer rowTransformer2 = this.vslRowFactory.getRowTransformerFromType(dataFormatType);
                        if (rowTransformer2 != null) {
                            docTypeValue = rowTransformer2.toStringValue(docTypeValue, this.settingsManager.getContentDisplayLanguage());
                        }
                    }
                    else if(ObjectUtils.areValuesEqual(FormField.Type.SWITCH, field.getType())) {
                        // A switch that is on displays its field label, resolved through the
                        // ResourceManager; off or unset gives null.
                        if (Boolean.TRUE.equals(docTypeValue)) {
                            docTypeValue = this.resourceManager.getString(field.getLabel());
                        } else {
                            docTypeValue = null;
                        }
                    }
                    // Fields that are neither formatted nor switches return the raw wrapped value
                    // unchanged.
                    return docTypeValue;
                }
            }
        }
        return null;

    }
}
