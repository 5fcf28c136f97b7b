package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A boolean expression run on the fields of an item: a field name, an operator and a value, or,
 * for AND, OR and NOT, a list of child predicates.
 */
public class Predicate implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Operator {
		EQUAL, NOT_EQUAL, LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL, OR, AND, IN, NOT, ALWAYS_TRUE, ALWAYS_FALSE, CONTAINS;

		public static Operator fromString(String rawOperator) {
			return EnumUtils.getEnumFromString(Operator.class, rawOperator);
		}
	}

	private String fieldName;
	private Operator operator;
	private Object value;
	private List<Predicate> predicates;

	public Predicate() {}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public <T> T getValue(TokenResolver tokenResolver) {
		return getValue(tokenResolver, null);
	}

	/**
	 * A String value has its tokens resolved with tokenResolver in the context of contextData;
	 * other values, or any value when tokenResolver is null, come back as stored.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(TokenResolver tokenResolver, TokenDataObject contextData) {
		if (tokenResolver != null && value instanceof String) {
			return (T) tokenResolver.resolveTextTokens(contextData, (String) value, false);
		}
		return (T) value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<Predicate> getPredicates() {
		return predicates;
	}

	public void setPredicates(List<Predicate> predicates) {
		this.predicates = predicates;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fieldName == null) ? 0 : fieldName.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		result = prime * result + ((predicates == null) ? 0 : predicates.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Compares the raw, unresolved value; child predicates compare as lists, in order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Predicate other = (Predicate) obj;
		if (fieldName == null) {
			if (other.fieldName != null) return false;
		} else if (!fieldName.equals(other.fieldName)) return false;
		if (operator != other.operator) return false;
		if (predicates == null) {
			if (other.predicates != null) return false;
		} else if (!predicates.equals(other.predicates)) return false;
		if (value == null) {
			if (other.value != null) return false;
		} else if (!value.equals(other.value)) return false;
		return true;
	}

}
