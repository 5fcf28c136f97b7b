/*
 * Mutable pair of a style id and a filter Predicate, with value equality over both fields.
 */
package com.raldelio.ondagocommon.model;

@Deprecated
public class StylePredicate {
	
	private String styleId;
	/**
	 * Either field may be null: the no-argument constructor leaves both null, and equals and
	 * hashCode treat null as a value.
	 */
	private Predicate filterPredicate; 
	
	public StylePredicate(){}
	
	public StylePredicate(String styleId, Predicate filterPredicate) {
		this.styleId = styleId;
		this.filterPredicate = filterPredicate;
	}
	
	public String getStyleId() {
		return styleId;
	}
	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}
	public Predicate getFilterPredicate() {
		return filterPredicate;
	}
	public void setFilterPredicate(Predicate filterPredicate) {
		this.filterPredicate = filterPredicate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((filterPredicate == null) ? 0 : filterPredicate.hashCode());
		result = prime * result + ((styleId == null) ? 0 : styleId.hashCode());
		return result;
	}

	/**
	 * Matches only the exact same class and checks filterPredicate before styleId; two nulls count
	 * as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		StylePredicate other = (StylePredicate) obj;
		if (filterPredicate == null) {
			if (other.filterPredicate != null) return false;
		} else if (!filterPredicate.equals(other.filterPredicate)) return false;
		if (styleId == null) {
			if (other.styleId != null) return false;
		} else if (!styleId.equals(other.styleId)) return false;
		return true;
	}
}
