/*
 * Converts a form field event action between a V2 JSON map and FormFieldEventAction. An action has
 * an action kind, a target field id, a raw value, an optional values map, a qualifier and a list
 * of conditions. Conditions go to a V2FormFieldEventActionConditionConverter built with this
 * instance, so a condition's then actions are converted by this same object, to whatever nesting
 * depth the input has. Null properties are left out on write.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;

public class V2FormFieldEventActionConverter extends BaseConverter<FormFieldEventAction> {
	
	public static final String FIELD_ACTION_ID = "action";
	public static final String FIELD_FIELD_ID = "fieldId";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_VALUES_MAP = "valuesMap";
	public static final String FIELD_QUALIFIER = "qualifier";
	public static final String FIELD_CONDITIONS = "conditions";
	
	private final V2FormFieldEventActionConditionConverter conditionConverter;
	
	public V2FormFieldEventActionConverter(){
		// Passing this ties the pair together. The condition converter keeps the reference and
		// calls back into it for nested actions.
		this.conditionConverter = new V2FormFieldEventActionConditionConverter(this);
	}

	@Override
	public FormFieldEventAction convert(JSONMap json) {
		
		FormFieldEventAction eventAction = new FormFieldEventAction();
		
		eventAction.setAction(FormFieldEventAction.Action.fromString(getString(json, FIELD_ACTION_ID, null)));
		eventAction.setFieldId(getString(json, FIELD_FIELD_ID, null));
		eventAction.setValue(json.get(FIELD_VALUE));
		
		JSONMap jsonValuesMap = json.getMap(FIELD_VALUES_MAP);
		if(jsonValuesMap!=null){
			// The JSON values map becomes a plain map for the model, and it is wrapped again in a
			// SimpleJSONMap when written.
			eventAction.setValuesMap(jsonValuesMap.toMap());
		}
		
		eventAction.setQualifier(getString(json, FIELD_QUALIFIER, null));
		
		JSONList jsonConditionList = json.getList(FIELD_CONDITIONS);
		if(jsonConditionList!=null){
			eventAction.setConditions(conditionConverter.convert(jsonConditionList));
		}
		
		return eventAction;
	}

	@Override
	public JSONMap convert(FormFieldEventAction eventAction) {
		
		JSONMap jsonEventAction = new SimpleJSONMap();
		
		if(eventAction.getAction()!=null){
			// Action names are written lowercase and read back through Action.fromString.
			jsonEventAction.put(FIELD_ACTION_ID, eventAction.getAction().toString().toLowerCase());
		}
		if(eventAction.getFieldId()!=null){
			jsonEventAction.put(FIELD_FIELD_ID, eventAction.getFieldId());
		}
		
		if(eventAction.getValue()!=null){
			jsonEventAction.put(FIELD_VALUE, eventAction.getValue());
		}
		if(eventAction.getValuesMap()!=null){
			jsonEventAction.put(FIELD_VALUES_MAP, new SimpleJSONMap(eventAction.getValuesMap()));
		}
		if(eventAction.getQualifier()!=null){
			jsonEventAction.put(FIELD_QUALIFIER, eventAction.getQualifier());
		}
		
		if(eventAction.getConditions()!=null){
			jsonEventAction.put(FIELD_CONDITIONS, conditionConverter.convert(eventAction.getConditions()));
		}
		
		return jsonEventAction;
	}


}
