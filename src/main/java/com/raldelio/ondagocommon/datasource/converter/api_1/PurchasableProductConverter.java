/*
 * Converts one PurchasableProduct, its store ids, type, subscription terms and contribution
 * content, to and from a JSONMap. Reading creates the product from its id and then sets each field
 * through BaseConverter's typed getters with explicit fallback arguments. Writing emits a field
 * only when it differs from the reader's fallback, so default values stay out of the JSON.
 * PurchasableConverter calls both directions for the entries of its product groups.
 */
package com.raldelio.ondagocommon.datasource.converter.api_1;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;

public class PurchasableProductConverter extends BaseConverter<PurchasableProduct> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_GOOGLE_PLAY_STORE_ID = "googlePlayStoreId";
    public static final String FIELD_IOS_APP_STORE_ID = "iosAppStoreId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SUBSCRIPTION_DURATION = "subscriptionDuration";
    public static final String FIELD_SUBSCRIPTION_UNIT = "subscriptionUnit";
    public static final String FIELD_CONTRIBUTION_ENABLED = "contributionEnabled";
    public static final String FIELD_FREE_DOWNLOAD_ALLOWED = "freeDownloadAllowed";
    public static final String FIELD_CONTRIBUTION_ICON_URL = "contributionIconUrl";
    public static final String FIELD_CONTRIBUTION_SUMMARY = "contributionSummary";
    public static final String FIELD_CONTRIBUTION_HTML = "contributionHtml";
    public static final String FIELD_CONTRIBUTION_URL = "contributionUrl";

    @Override
    public PurchasableProduct convert(JSONMap json) {
        // The id may come back null; PurchasableConverter then fills it from the enclosing key.
        PurchasableProduct product = new PurchasableProduct(getString(json, FIELD_ID, null));
        product.setIosAppStoreId(getString(json, FIELD_IOS_APP_STORE_ID, null));
        product.setGooglePlayStoreId(getString(json, FIELD_GOOGLE_PLAY_STORE_ID, null));
        // A missing type is replaced by the string "non_consumable" before parsing, so fromString
        // gets a value on this path. The subscription unit, by contrast, passes null to fromString
        // when absent.
        product.setType(PurchasableProduct.Type.fromString(getString(json, FIELD_TYPE, "non_consumable")));
        product.setSubscriptionUnit(PurchasableProduct.SubscriptionUnit.fromString(getString(json, FIELD_SUBSCRIPTION_UNIT, null)));
        product.setSubscriptionDuration(getInt(json, FIELD_SUBSCRIPTION_DURATION, 0));
        // Both flags are read with false as the fallback, which is why the writer emits them only
        // when true.
        product.setContributionEnabled(getBoolean(json, FIELD_CONTRIBUTION_ENABLED, false));
        product.setFreeDownloadAllowed(getBoolean(json, FIELD_FREE_DOWNLOAD_ALLOWED, false));
        // The icon and contribution URLs are read as multi-value URL entries, the summary and HTML
        // as multi-value strings; each is written back through its toJSONMap.
        product.setContributionIconUrl(getUrlMultiValue(json, FIELD_CONTRIBUTION_ICON_URL, null));
        product.setContributionSummary(getStringMultiValue(json, FIELD_CONTRIBUTION_SUMMARY, null));
        product.setContributionHtml(getStringMultiValue(json, FIELD_CONTRIBUTION_HTML, null));
        product.setContributionUrl(getUrlMultiValue(json, FIELD_CONTRIBUTION_URL, null));
        return product;
    }

    @Override
    public JSONMap convert(PurchasableProduct product) {
        JSONMap json = new SimpleJSONMap();

        if(product.getId() != null) {
            json.put(FIELD_ID, product.getId());
        }

        if(product.getGooglePlayStoreId() != null) {
            json.put(FIELD_GOOGLE_PLAY_STORE_ID, product.getGooglePlayStoreId());
        }

        if(product.getIosAppStoreId() != null) {
            json.put(FIELD_IOS_APP_STORE_ID, product.getIosAppStoreId());
        }

        if(product.getSubscriptionUnit() != null) {
            // Enums are written as their lowercased toString; the reader hands that string to
            // fromString.
            json.put(FIELD_SUBSCRIPTION_UNIT, product.getSubscriptionUnit().toString().toLowerCase());
        }

        // A duration of 0 is omitted to match the reader's fallback of 0, so zero comes back as 0
        // after a round trip.
        if(product.getSubscriptionDuration() != 0) {
            json.put(FIELD_SUBSCRIPTION_DURATION, product.getSubscriptionDuration());
        }

        if(product.getType() != null) {
            json.put(FIELD_TYPE, product.getType().toString().toLowerCase());
        }

        // Only true is written, since false is the reader's default.
        if(product.isContributionEnabled()) {
            json.put(FIELD_CONTRIBUTION_ENABLED, product.isContributionEnabled());
        }

        if(product.isFreeDownloadAllowed()) {
            json.put(FIELD_FREE_DOWNLOAD_ALLOWED, product.isFreeDownloadAllowed());
        }

        if(product.getContributionIconUrl() != null) {
            json.put(FIELD_CONTRIBUTION_ICON_URL, product.getContributionIconUrl().toJSONMap());
        }

        if(product.getContributionSummary() != null) {
            json.put(FIELD_CONTRIBUTION_SUMMARY, product.getContributionSummary().toJSONMap());
        }

        if(product.getContributionHtml() != null) {
            json.put(FIELD_CONTRIBUTION_HTML, product.getContributionHtml().toJSONMap());
        }

        if(product.getContributionUrl() != null) {
            json.put(FIELD_CONTRIBUTION_URL, product.getContributionUrl().toJSONMap());
        }
        return json;
    }
}
