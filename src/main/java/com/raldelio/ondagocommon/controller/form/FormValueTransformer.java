package com.raldelio.ondagocommon.controller.form;

import com.raldelio.ondagocommon.utils.EnumUtils;

/**
 * Interface to implement to transform the data value format used by the model to the format for the UI control
 * and to transform back the UI control value to the data model value.
 *
 * @param <MODEL_VALUE_TYPE> Type of the value in the model
 * @param <UI_VALUE_TYPE> Type of the value expected by the UI control element to be bound
 *
 */
public interface FormValueTransformer<MODEL_VALUE_TYPE, UI_VALUE_TYPE>{

    /**
     * Transform a data model value to a UI control value.
     * @param dataModelValue The data model value to be transformed into a value to be presented by the UI control value.
     * @param locale the locale to select the proper language
     * @return the value transformed into a UI value.
     */
    UI_VALUE_TYPE toUIValue(MODEL_VALUE_TYPE dataModelValue, String locale);

    /**
     * Transform a UI control value into a model value.
     * @param currentDataModelValue The data model value before being transformed
     * @param uiValue The UI value to be transformed into a data model value.
     * @param locale the locale to select the proper language
     * @return the value transformed into a data model value.
     */
    MODEL_VALUE_TYPE toModelValue(MODEL_VALUE_TYPE currentDataModelValue, UI_VALUE_TYPE uiValue, String locale);

    /**
     * Converts a model value to a String for the given locale.
     */
    String toStringValue(MODEL_VALUE_TYPE dataModelValue, String locale);

    /**
     * Kinds of value transformer. fromString delegates the lookup to EnumUtils, so renaming a
     * constant can change which strings it accepts.
     */
    enum Type{
        DATE_EPOCH_TO_STRING,
        DATE_STRING_TO_LONG,
        DOUBLE,
        FOREIGN_LIST,
        INTEGER,
        LONG,
        MAP_STYLE_STROKE_COLOR,
        MULTI_SELECT_TO_STRING,
        MULTI_VALUE_TO_STRING,
        RATING,
        URL_STRING_TO_GENERIC_BITMAP,
        URL_STRING_LIST_TO_GENERIC_BITMAP,

        URL_MULTI_DYNAMIC_VALUE_TO_GENERIC_BITMAP,

        URL_STRING_TO_GENERIC_FILE,;

        public static Type fromString(String value) {
            return EnumUtils.getEnumFromString(Type.class, value);
        }
    }

}
