/*
 * Serializable description of which form value transformer to build. The transformer type is fixed
 * at construction, and the two date format strings are filled in only by dateStringToLongSpec, so
 * they stay null for every other spec.
 */
package com.raldelio.ondagocommon.controller.form;

import java.io.Serializable;

public class FormValueTransformerSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FormValueTransformer.Type type;

    // DATE_STRING_TO_LONG params
    private String parseDateFormat;
    private String stringOutputDateFormat;

    public FormValueTransformerSpec(FormValueTransformer.Type type) {
        super();
        this.type = type;
    }

    public FormValueTransformer.Type getType() {
        return type;
    }

    public String getParseDateFormat() {
        return parseDateFormat;
    }

    public String getStringOutputDateFormat() {
        return stringOutputDateFormat;
    }

    /**
     * Sets the two formats directly on the new instance because there are no setters for them. The
     * arguments go in parse-then-output order.
     */
    public static FormValueTransformerSpec dateStringToLongSpec(String parseDateFormat, String stringOutputDateFormat) {
        FormValueTransformerSpec spec = new FormValueTransformerSpec(FormValueTransformer.Type.DATE_STRING_TO_LONG);
        spec.parseDateFormat = parseDateFormat;
        spec.stringOutputDateFormat = stringOutputDateFormat;
        return spec;
    }
}
