/*
 * Converts an event-action condition between a V2 JSON map and FormFieldEventActionCondition. A
 * condition holds an equals value, kept as a raw JSON object, and a then list of actions. Those
 * actions go through the V2FormFieldEventActionConverter passed in, whose own conditions come back
 * here, so the two converters recurse into each other for nested conditions.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormFieldEventActionCondition;

public class V2FormFieldEventActionConditionConverter extends BaseConverter<FormFieldEventActionCondition> {
	
	public static final String FIELD_EQUALS = "equals";
	public static final String FIELD_THEN = "then";
	
	/**
	 * Supplied by the action converter that owns this instance. The constructor only stores it, so
	 * it can be passed in before that converter's own construction finishes.
	 */
	private final V2FormFieldEventActionConverter actionConverter;
	
	public V2FormFieldEventActionConditionConverter(V2FormFieldEventActionConverter actionConverter){
		this.actionConverter = actionConverter;
	}

	@Override
	public FormFieldEventActionCondition convert(JSONMap json) {
		FormFieldEventActionCondition condition = new FormFieldEventActionCondition();
		
		condition.setEqualsValue(json.get(FIELD_EQUALS));
		
		JSONList actionList = json.getList(FIELD_THEN);
		if(actionList != null){
			condition.setThenActions(actionConverter.convert(actionList));
		}
		
		return condition;
	}

	@Override
	public JSONMap convert(FormFieldEventActionCondition condition) {
		
		JSONMap jsonCondition = new SimpleJSONMap();
		
		if(condition.getEqualsValue()!=null){
			jsonCondition.put(FIELD_EQUALS, condition.getEqualsValue());
		}
		if(condition.getThenActions()!=null){
			jsonCondition.put(FIELD_THEN, actionConverter.convert(condition.getThenActions()));
		}
		
		return jsonCondition;
	}


}
