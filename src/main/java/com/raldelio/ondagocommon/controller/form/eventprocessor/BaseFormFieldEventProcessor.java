/*
 * Runs form field event actions against a form model. handleEvent drops every action while no
 * model is set; otherwise executeAction picks a handler by action type: change a field, branch on
 * a field's current value, write a log entry, or save a stored field value. Action values go
 * through processValue, which resolves ${...} references and folds them into one number or string.
 * IF branches re-enter handleEvent, so nested actions take the same path. Subclasses decide how a
 * field value is saved and what context a log entry carries.
 */
package com.raldelio.ondagocommon.controller.form.eventprocessor;

import com.raldelio.ondagocommon.controller.form.FormFieldEventProcessor;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.controller.form.model.FormFieldValueListFormModel;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.LogEntry;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;
import com.raldelio.ondagocommon.model.form.FormFieldEventActionCondition;
import com.raldelio.ondagocommon.model.form.FormFieldValue;
import com.raldelio.ondagocommon.platform.PlatformObjectComparator;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.LogService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class BaseFormFieldEventProcessor implements FormFieldEventProcessor {

    /**
     * Reserved reference name that processValue turns into the current epoch time in milliseconds,
     * as a Long.
     */
    public static final String RESERVED_WORD_CURRENT_TIME_IN_MS = "currentTimeInMS";

    /**
     * Pending arithmetic step between references in processValue; NONE acts like ADD for numbers,
     * so adjacent numeric references are summed.
     */
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_ADD_NEXT_VALUE = 1;
    private static final int OPERATION_SUBSTRACT_NEXT_VALUE = 2;

    /**
     * Non-final because setFormObjectModel can replace it; handleEvent reads it on every call.
     */
    protected FormModelObject formModel;
    private final FormService formService;
    private final LogService logService;
    private final PlatformObjectComparator objectComparator;
    private final String publisherId;

    public BaseFormFieldEventProcessor(final FormService formService, final LogService logService, final PlatformObjectComparator objectComparator, final String publisherId, final FormModelObject formModel) {
        this.formService = formService;
        this.logService = logService;
        this.objectComparator = objectComparator;
        this.publisherId = publisherId;

        this.formModel = formModel;
    }

    @Override
    public void setFormObjectModel(final FormModelObject formModel) {
        this.formModel = formModel;
    }

    @Override
    public void handleEvent(final FormFieldEventAction action, final Object defaultValue) {
        if (this.formModel != null) {
            executeAction(action, defaultValue);
        }
    }
    
    /**
     * Action types outside these four are ignored without error.
     */
    private void executeAction(final FormFieldEventAction action, final Object defaultValue) {
        if (FormFieldEventAction.Action.CHANGE_VALUE.equals(action.getAction())) {
            executeChangeValueAction(action, defaultValue);
        } else if (FormFieldEventAction.Action.IF.equals(action.getAction())) {
            executeIfAction(action, defaultValue);
        } else if (FormFieldEventAction.Action.LOG_ENTRY.equals(action.getAction())) {
            executeLogEntryAction(action, defaultValue);
        } else if (FormFieldEventAction.Action.SAVE_FORM_FIELD_VALUE.equals(action.getAction())) {
            executeSaveFormFieldValue(action, defaultValue);
        }
    }

    private void executeChangeValueAction(final FormFieldEventAction action, final Object defaultValue) {
        final String fieldId = action.getFieldId();
        if (fieldId != null) {
            // An explicit action value wins, and defaultValue is used only when it is null; either
            // may still be a ${...} template resolved before the model is set.
            Object value = action.getValue();
            if (value == null) {
                value = defaultValue;
            }
            value = processValue(value);
            this.formModel.set(fieldId, value);
        }
    }

    /**
     * Conditions are checked in order and only the first match runs its thenActions; a null
     * condition list, null field id or no match leaves the model untouched.
     */
    private void executeIfAction(final FormFieldEventAction action, final Object defaultValue) {
        if (action.getConditions() != null) {
            final String fieldId = action.getFieldId();
            if (fieldId != null) {
                Object currentValue = this.formModel.get(fieldId);
                for (final FormFieldEventActionCondition condition : action.getConditions()) {
                    if (this.objectComparator.areObjectsEqual(condition.getEqualsValue(), currentValue)) {
                        if (condition.getThenActions() != null) {
                            for (final FormFieldEventAction subAction : condition.getThenActions()) {
                                // Through handleEvent, so a subclass sees each sub-action too.
                                handleEvent(subAction, defaultValue);
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike CHANGE_VALUE there is no defaultValue fallback, so a null action value is logged as
     * null. The subclass hook runs after the common fields are set and can add to or override
     * them.
     */
    private void executeLogEntryAction(final FormFieldEventAction action, final Object defaultValue) {
        final LogEntry logEntry = new LogEntry();

        logEntry.setPublisherId(this.publisherId);
        logEntry.setTimestamp(System.currentTimeMillis());
        logEntry.setFormFieldId(action.getFieldId());
        logEntry.setQualifier(action.getQualifier());
        logEntry.setValue(processValue(action.getValue()));

        addToLogEntry(logEntry);

        this.logService.saveLogEntry(logEntry, new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {

            }

            @Override
            public void handleFailure(final OndagoError error) {

            }
        });
    }

    private void executeSaveFormFieldValue(final FormFieldEventAction action, final Object defaultValue) {
        final String fieldId = action.getFieldId();
        if (fieldId != null) {
            FormFieldValue formFieldValue = null;
            // Only models that keep FormFieldValue records can save; other models, or a field with
            // no record, make this a no-op.
            if (this.formModel instanceof FormFieldValueListFormModel) {
                formFieldValue = ((FormFieldValueListFormModel) this.formModel).getFormFieldValue(fieldId);
            }

            if (formFieldValue != null) {
                saveFormFieldValue(this.formService, formFieldValue, new BaseOndagoAPIService.WriteCallback() {
                    @Override
                    public void handleSuccess() {

                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                    }
                });
            }

        }
    }

    protected abstract void saveFormFieldValue(final FormService formService, final FormFieldValue formFieldValue, final BaseOndagoAPIService.WriteCallback callback);
    protected abstract void addToLogEntry(final LogEntry logEntry);

    /**
     * Non-string values come back unchanged, as does a string with no ${...} reference. Otherwise
     * literal text between references is discarded and only the referenced values count. The first
     * non-null operand becomes the result; later numbers are added or subtracted, and later values
     * are appended when the result is a string.
     */
    protected Object processValue(Object value) {
        if (value instanceof String) {
        	// An exact match is answered before any field lookup, so a field named currentTimeInMS
        	// is not read in this form.
        	if (((String) value).equals("${" + RESERVED_WORD_CURRENT_TIME_IN_MS + "}")) {
        		return System.currentTimeMillis();
        	}
        	
            // Compute the value with referenced fields.
            final String sourceValue = (String) value;
            
            String nextField;
            Object nextFieldValue = null, newValue = null;
            int operation = OPERATION_NONE;
            
            final List<String> fields = new ArrayList<String>();
            Pattern p = Pattern.compile("\\$\\{(.+?)\\}");
            Matcher m = p.matcher(sourceValue);
            while (m.find()) {
            	fields.add(m.group(1));
            }
            
            // Iterate for each reference.
        	for (Iterator<String> ii = fields.iterator(); ii.hasNext(); ) {
        		nextField = ii.next();
        		
        		// Determine the next value. It can be either a reserved value or a field value.
        		if (!this.formModel.hasField(nextField)) {
        			// With no such field, anything but currentTimeInMS comes back as its own name,
        			// so ${+} and ${-} work as operator tokens.
        			nextFieldValue = processReservedWordValue(nextField);
        		} else {
        			nextFieldValue = this.formModel.get(nextField);
        		}
        		
        		// Determine which operation to perform.
        		if ("+".equals(nextFieldValue)) {
            		operation = OPERATION_ADD_NEXT_VALUE;
            		continue; // Looking for next value.
            		
            	} else if ("-".equals(nextFieldValue)) {
            		operation = OPERATION_SUBSTRACT_NEXT_VALUE;
            		continue; // Looking for next value.
            	}
        		
        		// Set the intial value.
        		if (newValue == null) {
        			newValue = nextFieldValue;
        			continue;
        		}
        		
        		// Compute the value.
        		if (nextFieldValue != null) {
        			// The later operand sets the arithmetic type: with a = 5 (Integer) and b = 2.5
        			// (Double), "${a}${-}${b}" gives 5.0 - 2.5 = 2.5 as a Double. An operand that
        			// is not Integer, Long, Double or Float leaves newValue as it was but still
        			// clears the operator.
        			if (newValue instanceof Number) {
        				if (operation == OPERATION_NONE || operation == OPERATION_ADD_NEXT_VALUE) {
        					if (nextFieldValue instanceof Integer) {
        						newValue = ((Number) newValue).intValue() + (int) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Long) {
        						newValue = ((Number) newValue).longValue() + (long) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Double) {
        						newValue = ((Number) newValue).doubleValue() + (double) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Float) {
        						newValue = ((Number) newValue).floatValue() + (float) nextFieldValue;
        					}
        					
        				} else if (operation == OPERATION_SUBSTRACT_NEXT_VALUE) {
        					if (nextFieldValue instanceof Integer) {
        						newValue = ((Number) newValue).intValue() - (int) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Long) {
        						newValue = ((Number) newValue).longValue() - (long) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Double) {
        						newValue = ((Number) newValue).doubleValue() - (double) nextFieldValue;
        						
        					} else if (nextFieldValue instanceof Float) {
        						newValue = ((Number) newValue).floatValue() - (float) nextFieldValue;
        					}
        				}
        				
        				// Reset the operation once a value has been applied.
        				operation = OPERATION_NONE;
        				
        			} else if (newValue instanceof String) {
        				// The pending operator is ignored for strings, so "${name}${-}${n}" just
        				// concatenates name and n. A first operand that is neither Number nor
        				// String is returned as is.
        				newValue = ((String) newValue) + nextFieldValue.toString();
        				
        				// Reset the operation once a value has been applied.
        				operation = OPERATION_NONE;
        			}
        		}
        	}

        	// With references, the result is newValue, which stays null if every reference was an
        	// operator or null.
        	if (fields.size() == 0)
        		return value;
        	
            value = newValue;
        }

        return value;
    }
    
    private Object processReservedWordValue(final Object original) {
    	if (RESERVED_WORD_CURRENT_TIME_IN_MS.equals(original)) {
    		return System.currentTimeMillis();
    	}
    	
    	return original;
    }
}
