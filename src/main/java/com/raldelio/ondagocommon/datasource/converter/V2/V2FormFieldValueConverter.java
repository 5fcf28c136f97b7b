/*
 * Converts a stored answer to a form field between a V2 JSON map and FormFieldValue. The answer is
 * identified by its own id, its form id and its form field id. The value is kept as a raw object,
 * except that JSON lists become plain lists on read and plain lists become JSON lists on write.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormFieldValue;

import java.util.List;

public class V2FormFieldValueConverter extends BaseConverter<FormFieldValue> {
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_FORM_ID = "formId";
	public static final String FIELD_FORM_FIELD_ID = "formFieldId";
	public static final String FIELD_VALUE = "value";

	@Override
	public FormFieldValue convert(JSONMap json) {
		FormFieldValue value = new FormFieldValue();
		
		value.setId(getString(json, FIELD_ID, null));
		value.setFormId(getString(json, FIELD_FORM_ID, null));
		value.setFormFieldId(getString(json, FIELD_FORM_FIELD_ID, null));
		Object fieldValueObject = json.get(FIELD_VALUE);
		// Example: a value of ["a","b"] arrives as a JSONList and is stored through toList, while
		// a string or number is stored unchanged.
		if(fieldValueObject instanceof JSONList){
			JSONList jsonFieldList = (JSONList) fieldValueObject;
			value.setValue(jsonFieldList.toList());
		} else {
			value.setValue(fieldValueObject);
		}
		
		
		return value;
	}

	@Override
	public JSONMap convert(FormFieldValue value) {
		
		JSONMap jsonValue = new SimpleJSONMap();
		
		if(value.getId()!=null){
			jsonValue.put(FIELD_ID, value.getId());
		}
		if(value.getFormId()!=null){
			jsonValue.put(FIELD_FORM_ID, value.getFormId());
		}
		if(value.getFormFieldId()!=null){
			jsonValue.put(FIELD_FORM_FIELD_ID, value.getFormFieldId());
		}
		
		if(value.getValue()!=null){
			// Lists are wrapped so they serialize as JSON arrays
			if(value.getValue() instanceof List<?>){
				// A raw cast is used because the list's element type is not known here.
				SimpleJSONList simpleJSONList = new SimpleJSONList((List)value.getValue());
				jsonValue.put(FIELD_VALUE, simpleJSONList);
			} else {
				jsonValue.put(FIELD_VALUE, value.getValue());
			}
		}
		
		return jsonValue;
	}

}
