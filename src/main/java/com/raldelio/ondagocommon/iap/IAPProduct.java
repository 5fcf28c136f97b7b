/*
 * Holds one in-app purchase product: its id, display text, price string, trial and active flags, a
 * type, and an optional linked purchasable product. Constructors that take an id mark the product
 * active. Equality and hashing cover every field except the trial flag.
 */
package com.raldelio.ondagocommon.iap;

import com.raldelio.ondagocommon.model.iap.PurchasableProduct;

public class IAPProduct {
    private String productId;
    private String title;
    private String description;
    /**
     * The price is kept as a display string and is never parsed here.
     */
    private String price;
    private boolean isFreeTrial;
    private boolean active;
    private IAPProductType type;
    private PurchasableProduct product;

    /**
     * Leaves every field at its default: active is false and the references are null.
     */
    public IAPProduct() {
    }

    /**
     * Delegates to the two-argument constructor with active set to true.
     */
    public IAPProduct(String productId) {
        this(productId, true);
    }

    public IAPProduct(String productId, PurchasableProduct product) {
        this(productId, true);
        this.product = product;
    }

    /**
     * The this() call does nothing beyond the field defaults, and then the id and the active flag
     * are set.
     */
    public IAPProduct(String productId, boolean active) {
        this();
        this.productId = productId;
        this.active = active;
    }

    public IAPProductType getType() {
        return type;
    }

    public void setType(IAPProductType type) {
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFreeTrial() {
        return isFreeTrial;
    }

    public void setFreeTrial(boolean freeTrial) {
        isFreeTrial = freeTrial;
    }

    public PurchasableProduct getProduct() {
        return product;
    }

    public void setProduct(PurchasableProduct product) {
        this.product = product;
    }

    /**
     * Compares the active flag, the id, the title, the description, the price, the type and the
     * linked product, treating two nulls as equal. The trial flag is not compared, so products
     * that differ only in it are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IAPProduct that = (IAPProduct) o;

        if (active != that.active) return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (type != that.type) return false;
        return product != null ? product.equals(that.product) : that.product == null;

    }

    /**
     * Uses the same fields as equals and folds each field's hash in with a multiplier of 31, with
     * 0 for a null field and 1 or 0 for the active flag, so equal products give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = productId != null ? productId.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (product != null ? product.hashCode() : 0);
        return result;
    }

    public static enum IAPProductType {
        CONSUMABLE, NON_CONSUMABLE, SUBSCRIPTION
    }
}
