/*
 * Converts a selectable value of a form field between a V2 JSON map and FormFieldPossibleValue.
 * The icon is resolved from an id through the GenericBitmapFactory given at construction.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;

public class V2FormFieldPossibleValueConverter extends BaseConverter<FormFieldPossibleValue<?>> {
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_VALUE = "displayValue";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_ICON_ID = "iconId";
	
	private GenericBitmapFactory genericBitmapFactory;
	
	public V2FormFieldPossibleValueConverter(GenericBitmapFactory genericBitmapFactory){
		this.genericBitmapFactory = genericBitmapFactory;
	}

	@Override
	public FormFieldPossibleValue<String> convert(
			JSONMap json) {
		
		FormFieldPossibleValue<String> fieldValue = new FormFieldPossibleValue<>();
		
		fieldValue.setId(getString(json, FIELD_ID, null));
		fieldValue.setDisplayValue(getStringMultiValue(json, FIELD_DISPLAY_VALUE, null));
		
		//Value is read as a String
		fieldValue.setValue(getString(json, FIELD_VALUE, null));

		// The icon id is read as a string, null when missing, and passed to the factory. The
		// writer stores only the icon's id, so the round trip goes from id to icon and back to id.
		fieldValue.setIcon(genericBitmapFactory.createMapObjectMapIconFromId(getString(json, FIELD_ICON_ID, null)));
		
		return fieldValue;
	}

	@Override
	public JSONMap convert(FormFieldPossibleValue<?> fieldValue) {
		
		JSONMap jsonValue = new SimpleJSONMap();
		
		if(fieldValue.getId()!=null){
			jsonValue.put(FIELD_ID, fieldValue.getId());
		}
		if(fieldValue.getDisplayValue()!=null){
			jsonValue.put(FIELD_DISPLAY_VALUE, fieldValue.getDisplayValue().toJSONMap());
		}
		// The value is written as is, whatever its type, since this direction accepts a
		// FormFieldPossibleValue of any type.
		if(fieldValue.getValue()!=null){
			jsonValue.put(FIELD_VALUE, fieldValue.getValue());
		}
		if(fieldValue.getIcon()!=null){
			jsonValue.put(FIELD_ICON_ID, fieldValue.getIcon().getId());
		}
		
		return jsonValue;
	}


}
