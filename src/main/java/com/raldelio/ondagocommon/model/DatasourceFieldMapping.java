package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How one field of a datasource feature is shown and edited: its type, label, value template,
 * default value and, for selections, its choices. A reserved field gets special handling.
 */
public class DatasourceFieldMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		STRING, STRING_AREA, DATE, DATE_TIME, CHECKBOX, SELECT, MULTISELECT_LISTED, SPEED, DURATION, DISTANCE,
		ELEVATION, IMAGES, EMAIL, PHONE, URL, SECTION, HTML, ELEVATION_GRAPH;

		public static Type fromString(String rawType) {
			return EnumUtils.getEnumFromString(Type.class, rawType);
		}
	}

	public enum ReservedField {
		NORMAL, ID, DATASOURCE_ID, MODIFIED_BY, DATA_DELETION_FEEDBACK, COPIED_DATA_FEEDBACK, MOVED_FROM_ORIGINAL_LOCATION;

		public static ReservedField fromString(String rawField) {
			return EnumUtils.getEnumFromString(ReservedField.class, rawField);
		}
	}

	/**
	 * One selectable value of a SELECT or MULTISELECT_LISTED field.
	 */
	public static class Choice implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;
		private MultiValue<String> label;
		private MultiValue<String> description;
		private MultiValue<String> value;

		public Choice() {}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public MultiValue<String> getLabel() {
			return label;
		}

		public void setLabel(MultiValue<String> label) {
			this.label = label;
		}

		public MultiValue<String> getDescription() {
			return description;
		}

		public void setDescription(MultiValue<String> description) {
			this.description = description;
		}

		public MultiValue<String> getValue() {
			return value;
		}

		public void setValue(MultiValue<String> value) {
			this.value = value;
		}
	}

	/**
	 * The ordered choices of a field.
	 */
	public static class Choices implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<Choice> choices = new ArrayList<>();

		public Choices() {}

		public void addChoice(Choice choice) {
			choices.add(choice);
		}

		/**
		 * @return one map per choice, in order, with the keys the converters read: id, label,
		 * description and value (multi-value maps); null members are left out.
		 */
		public JSONList toJSONArray() {
			JSONList list = new SimpleJSONList();
			for (Choice choice : choices) {
				SimpleJSONMap map = new SimpleJSONMap();
				if (choice.getId() != null) map.put("id", choice.getId());
				if (choice.getLabel() != null) map.put("label", choice.getLabel().toJSONMap());
				if (choice.getDescription() != null) map.put("description", choice.getDescription().toJSONMap());
				if (choice.getValue() != null) map.put("value", choice.getValue().toJSONMap());
				list.add(map);
			}
			return list;
		}

		/**
		 * @return one possible value per choice, in order: the choice id, its label as display
		 * value and the default entry of its value.
		 */
		public List<FormFieldPossibleValue<?>> convertToFormFieldPossibleValues() {
			List<FormFieldPossibleValue<?>> possibleValues = new ArrayList<>();
			for (Choice choice : choices) {
				String value = choice.getValue() != null ? choice.getValue().getDefaultValue() : null;
				possibleValues.add(new FormFieldPossibleValue<>(choice.getId(), choice.getLabel(), value));
			}
			return possibleValues;
		}
	}

	private String id;
	private Type type;
	private ReservedField reservedField;
	private boolean required;
	private boolean editable;
	private boolean hidden;
	private MultiValue<String> label;
	private MultiValue<String> value;
	private MultiValue<String> defaultValue;
	private Choices choices;
	private boolean rowDividerVisible;

	public DatasourceFieldMapping() {}

	/**
	 * A visible, editable, normal field with a row divider, whose value is the given text (which
	 * may hold ${field} tokens).
	 */
	public DatasourceFieldMapping(String id, Type type, String value) {
		this.id = id;
		this.type = type;
		this.value = new MultiValue<>(value);
		this.reservedField = ReservedField.NORMAL;
		this.editable = true;
		this.rowDividerVisible = true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public ReservedField getReservedField() {
		return reservedField;
	}

	public void setReservedField(ReservedField reservedField) {
		this.reservedField = reservedField;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public MultiValue<String> getLabel() {
		return label;
	}

	public void setLabel(MultiValue<String> label) {
		this.label = label;
	}

	public MultiValue<String> getValue() {
		return value;
	}

	public void setValue(MultiValue<String> value) {
		this.value = value;
	}

	public MultiValue<String> getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(MultiValue<String> defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return a copy of the default value (null when there is none), so the caller can resolve it
	 * without changing the mapping.
	 */
	public MultiValue<String> getProcessedDefaultValue() {
		return defaultValue != null ? new MultiValue<>(defaultValue) : null;
	}

	public Choices getChoices() {
		return choices;
	}

	public void setChoices(Choices choices) {
		this.choices = choices;
	}

	public boolean isRowDividerVisible() {
		return rowDividerVisible;
	}

	public void setRowDividerVisible(boolean rowDividerVisible) {
		this.rowDividerVisible = rowDividerVisible;
	}

}
