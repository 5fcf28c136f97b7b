/*
 * Converts between a comma-separated model string, optionally wrapped in square brackets, and the
 * list of selected strings a multiselect control uses. The inArray flag links the two directions:
 * toUIValue sets it when the model string starts with '[', and later toModelValue calls then wrap
 * their output in brackets. Reading a value before writing it therefore keeps its bracketed form.
 * Only setInArray turns the flag off again.
 */
package com.raldelio.ondagocommon.controller.form.transformer;

import com.raldelio.ondagocommon.controller.form.FormValueTransformer;

import java.util.ArrayList;
import java.util.List;

public class MultiselectToStringValueTransformer implements FormValueTransformer<Object, List<String>> {
    /**
     * The model value entity may be contained within an array or not. This can be determined when converting
     * from model to list of strings and will determine the model representation in the reverse conversion.
     */
    private boolean inArray = false;

    public MultiselectToStringValueTransformer() {
    }

    public void setInArray(boolean inArray) {
        this.inArray = inArray;
    }

    @Override
    public String toModelValue(Object input, List<String> multiselectValue, String name) {
        String modelStringValue = null;
        // Null or empty lists give null. Otherwise values are joined with commas and the trailing
        // comma is dropped, so ["a","b"] becomes "a,b", or "[a,b]" when inArray is set.
        if (multiselectValue != null && multiselectValue.size() != 0) {
            StringBuilder joined = new StringBuilder();
            for (String value : multiselectValue) {
                joined.append(value);
                joined.append(",");
            }
            StringBuilder model = new StringBuilder(joined.substring(0, joined.length() - 1));
            modelStringValue = (this.inArray ? new StringBuilder("[" + model + "]") : model).toString();
        }
        return modelStringValue;
    }

    @Override
    public List<String> toUIValue(Object input, String name) {
        List<String> multiselect = null;
        // Only an actual empty String is caught here; any other input is converted with toString.
        if (input != null && !input.equals("")) {
            String inputStringValue = input.toString();
            multiselect = new ArrayList<String>();
            //based on model, divide up entities and create a new list
            String modelStringValue;
            if (inputStringValue.charAt(0) == '[') {
                this.inArray = true;
                modelStringValue = inputStringValue.substring(1, inputStringValue.length() - 1);
            } else {
                modelStringValue = inputStringValue;
            }
            // split drops trailing empty pieces, so "a,b," gives ["a","b"]; pieces keep any spaces
            // around them.
            String[] components = modelStringValue.split(",");
            for (String component : components) {
                multiselect.add(component);
            }
        }
        return multiselect;
    }

    @Override
    public String toStringValue(Object input, String name) {
        // Going through toUIValue means this can also set inArray. The pieces are joined with ", "
        // for display, so "[a,b]" shows as "a, b".
        List<String> multiselect = this.toUIValue(input, name);
        String stringValue;
        if (multiselect != null) {
            StringBuilder joined = new StringBuilder();
            for (String value : multiselect) {
                joined.append(value);
                joined.append(", ");
            }
            stringValue = joined.toString();
            stringValue = stringValue.substring(0, stringValue.length() - 2);
        } else {
            stringValue = null;
        }
        return stringValue;
    }
}
