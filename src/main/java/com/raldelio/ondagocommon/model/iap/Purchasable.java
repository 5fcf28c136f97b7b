/*
 * Holds four lists describing what can be bought: two of PurchasableProduct objects and two of
 * plain strings, each split into an active and a linked group. The lists are null until set, and
 * setters and getters pass the same list references in and out without copying. Equality and
 * hashing compare the four lists element by element, so order within each list counts.
 */
package com.raldelio.ondagocommon.model.iap;

import java.util.List;

public class Purchasable {

	private List<PurchasableProduct> activeProducts;
	private List<PurchasableProduct> linkedProducts;
	
    private List<String> activeGlobalProducts;
    private List<String> linkedGlobalProducts;
    
	/**
	 * Leaves all four lists null, so callers must set them or check for null before iterating.
	 */
	public Purchasable() {
		super();
	}

	public List<PurchasableProduct> getActiveProducts() {
		return activeProducts;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up here and in equals
	 * and hashCode.
	 */
	public void setActiveProducts(List<PurchasableProduct> activeProducts) {
		this.activeProducts = activeProducts;
	}

	public List<PurchasableProduct> getLinkedProducts() {
		return linkedProducts;
	}

	public void setLinkedProducts(List<PurchasableProduct> linkedProducts) {
		this.linkedProducts = linkedProducts;
	}

	public List<String> getActiveGlobalProducts() {
		return activeGlobalProducts;
	}

	public void setActiveGlobalProducts(List<String> activeGlobalProducts) {
		this.activeGlobalProducts = activeGlobalProducts;
	}

	public List<String> getLinkedGlobalProducts() {
		return linkedGlobalProducts;
	}

	public void setLinkedGlobalProducts(List<String> linkedGlobalProducts) {
		this.linkedGlobalProducts = linkedGlobalProducts;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((activeGlobalProducts == null) ? 0 : activeGlobalProducts.hashCode());
		result = prime * result
				+ ((activeProducts == null) ? 0 : activeProducts.hashCode());
		result = prime * result
				+ ((linkedGlobalProducts == null) ? 0 : linkedGlobalProducts.hashCode());
		result = prime * result
				+ ((linkedProducts == null) ? 0 : linkedProducts.hashCode());
		return result;
	}

	/**
	 * Two objects match only when they are of exactly the same class and each list is equal by
	 * List.equals, which needs the same elements in the same order, so [a, b] and [b, a] differ. A
	 * null list matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Purchasable other = (Purchasable) obj;
		if (activeGlobalProducts == null) {
			if (other.activeGlobalProducts != null) {
				return false;
			}
		} else if (!activeGlobalProducts.equals(other.activeGlobalProducts)) {
			return false;
		}
		if (activeProducts == null) {
			if (other.activeProducts != null) {
				return false;
			}
		} else if (!activeProducts.equals(other.activeProducts)) {
			return false;
		}
		if (linkedGlobalProducts == null) {
			if (other.linkedGlobalProducts != null) {
				return false;
			}
		} else if (!linkedGlobalProducts.equals(other.linkedGlobalProducts)) {
			return false;
		}
		if (linkedProducts == null) {
			if (other.linkedProducts != null) {
				return false;
			}
		} else if (!linkedProducts.equals(other.linkedProducts)) {
			return false;
		}
		return true;
	}
}
