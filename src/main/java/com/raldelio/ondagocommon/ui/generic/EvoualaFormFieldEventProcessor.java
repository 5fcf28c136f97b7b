/*
 * Applies a field's value-changed actions to a shared form model. Each action writes either its
 * own fixed value or the changed value into a target field. String values are first evaluated as
 * mxparser math expressions, after their [fieldId] tokens are replaced by current model values.
 * For date formats, referenced dates become epoch milliseconds and day(n) becomes milliseconds
 * before evaluation, and the result is formatted back as yyyy-MM-dd. Saving field values and log
 * entries does nothing here, so changes only reach the model.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.eventprocessor.BaseFormFieldEventProcessor;
import com.raldelio.ondagocommon.model.LogEntry;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mariuszgromada.math.mxparser.Expression;

public class EvoualaFormFieldEventProcessor extends BaseFormFieldEventProcessor {

    public EvoualaFormFieldEventProcessor(FormService formService, LogService logService, PlatformObjectComparator platformObjectComparator, String rowId, FormModelObject formModel) {
        super(formService, logService, platformObjectComparator, rowId, formModel);
    }

    @Override
    public void handleEvent(FormFieldEventAction eventAction, Object newValue) {
        if (formModel != null) {
            // A null target field id skips the action, and a null processed value leaves the
            // target untouched.
            String setValueToFieldId = eventAction.getFieldId();
            if (setValueToFieldId != null)
            {
                // The action's fixed value takes precedence over the changed value.
                Object value = eventAction.getValue() != null ? eventAction.getValue() : newValue;
                value = processValue(value, eventAction.getDataType());
                if (value != null) {
                    formModel.set(setValueToFieldId, value);
                }
            }
        }
    }

    private boolean isDateFormat(FormField.DataFormatType dataFormatType) {
        if (dataFormatType == FormField.DataFormatType.DATE_STRING
            || dataFormatType == FormField.DataFormatType.DATETIME_STRING
            || dataFormatType == FormField.DataFormatType.DATE
            || dataFormatType == FormField.DataFormatType.DATE_TIME) {
            return true;
        }

        return false;
    }

    protected Object processValue(Object val, FormField.DataFormatType dataFormatType) {
        //Handle math function: [fieldId] references are replaced by field values before evaluation
        if (val instanceof String) {
            String eq = (String) val;
            List<String> fieldIds = FormService.extractFieldFromMathFct(eq);

            for (String fieldId : fieldIds) {
                // A missing or null field counts as 0 for non-date formats, e.g. "[a]+[b]" with
                // a=5 and no b becomes "5+0".
                String valueToUseForMath = "0";

                boolean hasField = formModel.hasField(fieldId);
                if (hasField) {
                    Object v = formModel.get(fieldId);
                    if (v != null) {
                        if (!isDateFormat(dataFormatType)) {
                            valueToUseForMath = v.toString();
                        } else {
                            // Dates are read as yyyy-MM-dd and replaced by their epoch
                            // milliseconds.
                            java.util.Date date = DateFormatter.getInstance().parse(v.toString(), "yyyy-MM-dd");
                            valueToUseForMath = String.valueOf(date.getTime());
                        }
                    } else {
                        if (isDateFormat(dataFormatType)) {
                            return null;
                        }
                    }
                } else {
                    if (isDateFormat(dataFormatType)) {//Date field must be present at this point to calculate
                        return null;
                    }
                }

                // String.replace swaps every occurrence of the token.
                eq = eq.replace("[" + fieldId + "]", valueToUseForMath);

                if (isDateFormat(dataFormatType)) {
                    // The day count found in the expression is turned into milliseconds, e.g.
                    // day(2) becomes 172800000; this only runs when the expression references at
                    // least one field.
                    int numDays = FormService.extractNumberOfDaysFromMathfct(eq);
                    long milliSeconds = TimeUnit.DAYS.toMillis(numDays);
                    eq = eq.replace("day(" + String.valueOf(numDays) + ")", String.valueOf(milliSeconds));
                }
            }

            Expression e = new Expression(eq);
            // An expression with invalid syntax yields null, so the target field is not changed.
            if (e.checkSyntax()) {
                Double result = e.calculate();
                // INTEGER and LONG truncate toward zero, e.g. 7.9 becomes 7.
                if (dataFormatType == FormField.DataFormatType.INTEGER) {
                    return result.intValue();
                } else if (dataFormatType == FormField.DataFormatType.DOUBLE) {
                    return result;
                } else if (dataFormatType == FormField.DataFormatType.LONG) {
                    return result.longValue();
                } else if (isDateFormat(dataFormatType)) {
                    Date date = new Date(result.longValue());
                    // The millisecond result is formatted back as a date in the default time zone.
                    return new SimpleDateFormat("yyyy-MM-dd").format(date);
                }

                // Any other format gets the Double's text, e.g. "10.0".
                return result.toString();
            } else {
                return null;
            }
        }

        return val;
    }

    @Override
    protected void saveFormFieldValue(FormService formService, FormFieldValue formFieldValue, BaseOndagoAPIService.WriteCallback writeCallback) {

    }

    @Override
    protected void addToLogEntry(LogEntry logEntry) {

    }
}
