/*
 * Converts one form field between a V2 JSON map and FormField. Possible values go to a
 * V2FormFieldPossibleValueConverter, and onValueChanged actions, nested under an events map, go to
 * a V2FormFieldEventActionConverter. Reading fills every property and uses defaults where keys are
 * missing: text input for the type, normal for the data format, false for the flags, and a line
 * count that depends on the type. Writing omits null properties, false flags and a zero line
 * count.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormField;
import com.raldelio.ondagocommon.model.form.FormFieldEventAction;

public class V2FormFieldConverter extends BaseConverter<FormField> {

	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_LABEL = "label";
	public static final String FIELD_PLACE_HOLDER = "placeHolder";
	public static final String FIELD_HINT = "hint";
	public static final String FIELD_POSSIBLE_VALUES = "possibleValues";
	public static final String FIELD_ACTIONABLE = "actionable";
	public static final String FIELD_EVENTS = "events";

	public static final String FIELD_EVENT_VALUE_CHANGED = "onValueChanged";

	public static final String FIELD_TRUE_COLOR = "trueColor";
	public static final String FIELD_FALSE_COLOR = "falseColor";
	public static final String FIELD_TRUE_LABEL = "trueLabel";
	public static final String FIELD_FALSE_LABEL = "falseLabel";
	public static final String FIELD_DATA_FORMAT_TYPE = "dataFormatType";
	public static final String FIELD_SCANNING_CODE_REGEX = "scanningCodeRegex";
	public static final String FIELD_NB_LINES = "nbLines";
	public static final String FIELD_DEFAULT_VALUE = "defaultValue";
	public static final String FIELD_MANDATORY = "mandatory";

	private final V2FormFieldPossibleValueConverter possibleValueConverter;
	/**
	 * The event-action converter builds its own condition converter, so this one instance handles
	 * actions, their conditions and any actions nested inside those conditions.
	 */
	private V2FormFieldEventActionConverter formFieldEventConverter = new V2FormFieldEventActionConverter();

	public V2FormFieldConverter(GenericBitmapFactory genericBitmapFactory){
		this.possibleValueConverter = new V2FormFieldPossibleValueConverter(genericBitmapFactory);
	}

	@Override
	public FormField convert(JSONMap json) {

		FormField field = new FormField();

		field.setId(getString(json, FIELD_ID, null));
		// A missing type falls back to TEXT_INPUT. The nbLines default further down depends on
		// this result.
		String fieldTypeDefaultValue = FormField.Type.TEXT_INPUT.toString();
		FormField.Type fieldType = FormField.Type
				.fromString(getString(json, FIELD_TYPE, fieldTypeDefaultValue));
		field.setType(fieldType);
		// Label, placeholder and hint are read through getStringMultiValue and written back with
		// toJSONMap.
		field.setLabel(getStringMultiValue(json, FIELD_LABEL, null));
		field.setPlaceHolder(getStringMultiValue(json, FIELD_PLACE_HOLDER, null));
		field.setHint(getStringMultiValue(json, FIELD_HINT, null));
		field.setActionable(getBoolean(json, FIELD_ACTIONABLE, false));

		// The setter is not called when the key is absent, so the model keeps whatever possible
		// values it starts with.
		JSONList jsonPossibleValues = json.getList(FIELD_POSSIBLE_VALUES);
		if (jsonPossibleValues != null) {
			field.setPossibleValues(this.possibleValueConverter.convert(jsonPossibleValues));
		}

		// Only the onValueChanged entry of the events map is read; any other key inside events is
		// ignored.
		JSONMap jsonEvents = json.getMap(FIELD_EVENTS);
		if (jsonEvents != null) {

			JSONList onValueChangedEventActionsList = jsonEvents.getList(FIELD_EVENT_VALUE_CHANGED);
			if (onValueChangedEventActionsList != null) {
				field.setOnValueChangedEventActions(this.formFieldEventConverter
						.convert(onValueChangedEventActionsList));
			}
		}

		field.setTrueLabel(getStringMultiValue(json, FIELD_TRUE_LABEL, null));
		field.setFalseLabel(getStringMultiValue(json, FIELD_FALSE_LABEL, null));
		field.setTrueColor(getColor(json, FIELD_TRUE_COLOR, null));
		field.setFalseColor(getColor(json, FIELD_FALSE_COLOR, null));

		String DataFormatTypeDefaultValue = FormField.DataFormatType.NORMAL.toString();
		FormField.DataFormatType dataFormatType = FormField.DataFormatType
				.fromString(getString(json, FIELD_DATA_FORMAT_TYPE, DataFormatTypeDefaultValue));
		field.setDataFormatType(dataFormatType);

		// Example: a MULTILINE_TEXT_INPUT field with no nbLines key gets 5 lines, and any other
		// type gets 0. This step reads field.getType(), so it must run after the type is set.
		int nbLinesDefaultValue = 0;
		if (FormField.Type.MULTILINE_TEXT_INPUT.equals(field.getType())) {
			nbLinesDefaultValue = 5;
		}
		field.setNbLines(getInt(json, FIELD_NB_LINES, nbLinesDefaultValue));

		// The default value is kept as whatever raw object the JSON map holds, with no conversion.
		field.setDefaultValue(json.get(FIELD_DEFAULT_VALUE));

		field.setMandatory(getBoolean(json, FIELD_MANDATORY, false));

		field.setScanningCodeRegex(getString(json, FIELD_SCANNING_CODE_REGEX, null));

		return field;
	}

	@Override
	public JSONMap convert(FormField field) {

		JSONMap jsonField = new SimpleJSONMap();

		if (field.getId() != null) {
			jsonField.put(FIELD_ID, field.getId());
		}
		if (field.getType() != null) {
			jsonField.put(FIELD_TYPE, field.getType().toString().toLowerCase());
		}
		if (field.getLabel() != null) {
			jsonField.put(FIELD_LABEL, field.getLabel().toJSONMap());
		}
		if (field.getPlaceHolder() != null) {
			jsonField.put(FIELD_PLACE_HOLDER, field.getPlaceHolder().toJSONMap());
		}
		if (field.getHint() != null) {
			jsonField.put(FIELD_HINT, field.getHint().toJSONMap());
		}

		if (field.getPossibleValues() != null) {
			jsonField.put(FIELD_POSSIBLE_VALUES, this.possibleValueConverter.convert(field.getPossibleValues()));
		}

		// Flags are written only when true. A missing key reads back as false, so the round trip
		// keeps the value.
		if (field.isActionable()) {
			jsonField.put(FIELD_ACTIONABLE, field.isActionable());
		}

		if (field.getOnValueChangedEventActions() != null) {
			JSONList jsonList = new SimpleJSONList();
			for (FormFieldEventAction eventAction : field.getOnValueChangedEventActions()) {
				jsonList.add(formFieldEventConverter.convert(eventAction));
			}
			JSONMap jsonEvents = new SimpleJSONMap();
			// The actions go out as an events map holding an onValueChanged list, which is the
			// same shape the reader expects.
			jsonEvents.put(FIELD_EVENT_VALUE_CHANGED, formFieldEventConverter
					.convert(field.getOnValueChangedEventActions()));
			jsonField.put(FIELD_EVENTS, jsonEvents);
		}

		if (field.getTrueLabel() != null) {
			jsonField.put(FIELD_TRUE_LABEL, field.getTrueLabel().toJSONMap());
		}
		if (field.getFalseLabel() != null) {
			jsonField.put(FIELD_FALSE_LABEL, field.getFalseLabel().toJSONMap());
		}
		if (field.getTrueColor() != null) {
			jsonField.put(FIELD_TRUE_COLOR, field.getTrueColor().toRGBString());
		}
		if (field.getFalseColor() != null) {
			jsonField.put(FIELD_FALSE_COLOR, field.getFalseColor().toRGBString());
		}
		if (field.getDataFormatType() != null) {
			jsonField.put(FIELD_DATA_FORMAT_TYPE, field.getDataFormatType().toString().toLowerCase());
		}
		// Zero is left out. A multiline field with nbLines 0 therefore comes back with 5, because
		// the reader then applies its multiline default.
		if (field.getNbLines() > 0) {
			jsonField.put(FIELD_NB_LINES, field.getNbLines());
		}
		if (field.getDefaultValue() != null) {
			jsonField.put(FIELD_DEFAULT_VALUE, field.getDefaultValue());
		}
		if (field.isMandatory()) {
			jsonField.put(FIELD_MANDATORY, field.isMandatory());
		}
		if (field.getScanningCodeRegex() != null) {
			jsonField.put(FIELD_SCANNING_CODE_REGEX, field.getScanningCodeRegex());
		}

		return jsonField;
	}

}
