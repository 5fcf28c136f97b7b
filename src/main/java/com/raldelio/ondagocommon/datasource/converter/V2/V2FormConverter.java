/*
 * Maps a form between its V2 JSON map and the Form model, in both directions. Reading takes the
 * id, type, qualifiers and UI hook from the map, then hands the formFields list to a
 * V2FormFieldConverter, which in turn converts possible values and event actions. Writing follows
 * the same path back, leaves out any property that is null, and writes enum values as lowercase
 * names.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.Form;

import java.util.ArrayList;

public class V2FormConverter extends BaseConverter<Form> {
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_FORM_FIELDS = "formFields";
	public static final String FIELD_UI_HOOK = "uiHook";
	public static final String FIELD_QUALIFIERS = "qualifiers";

	/**
	 * Built once per form converter with the bitmap factory that possible-value icons need, and
	 * used for both directions.
	 */
	private final V2FormFieldConverter formFieldConverter;
	
	public V2FormConverter(GenericBitmapFactory genericBitmapFactory){
		this.formFieldConverter = new V2FormFieldConverter(genericBitmapFactory);
	}

	@Override
	public Form convert(JSONMap json) {

		Form form = new Form();

		form.setId(getString(json, FIELD_ID, null));
		form.setType(Form.Type.fromString(getString(json, FIELD_TYPE, null)));
		form.setQualifiers(json.getMap(FIELD_QUALIFIERS));
		// When uiHook is absent, the lowercase MAIN name is the fallback, the same spelling the
		// writer emits.
		form.setUIHook(Form.UIHook.fromString(getString(json, FIELD_UI_HOOK, Form.UIHook.MAIN.toString().toLowerCase())));

		// Starts with an empty list, so a form without formFields gets no fields rather than null.
		// The writer then emits that empty list as a formFields entry.
		form.setFields(new ArrayList<>());
		JSONList jsonFormFields = json.getList(FIELD_FORM_FIELDS);
		if (jsonFormFields != null) {
			form.setFields(formFieldConverter.convert(jsonFormFields));
		}

		return form;
	}

	@Override
	public JSONMap convert(Form form) {

		JSONMap jsonForm = new SimpleJSONMap();

		if (form.getId() != null) {
			jsonForm.put(FIELD_ID, form.getId());
		}
		if (form.getType() != null) {
			jsonForm.put(FIELD_TYPE, form.getType().toString().toLowerCase());
		}
		if (form.getUIHook() != null) {
			jsonForm.put(FIELD_UI_HOOK, form.getUIHook().toString().toLowerCase());
		}
		if (form.getQualifiers() != null) {
			jsonForm.put(FIELD_QUALIFIERS, form.getQualifiers());
		}

		if (form.getFields() != null) {
			jsonForm.put(FIELD_FORM_FIELDS, formFieldConverter.convert(form.getFields()));
		}

		return jsonForm;
	}


}
