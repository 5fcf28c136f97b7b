/*
 * Converts a Purchasable to and from a JSONMap holding four product groups. The active and linked
 * groups hold full products, delegated to PurchasableProductConverter and keyed by product id. The
 * two global groups are plain id sets stored as id→true objects. Reading fills only the groups
 * whose key is present, and writing skips groups that are null or empty, so an empty list and a
 * missing one produce the same JSON.
 */
package com.raldelio.ondagocommon.datasource.converter.api_1;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.iap.Purchasable;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchasableConverter extends BaseConverter<Purchasable> {

    public static final String FIELD_ACTIVE_PRODUCTS = "activeProducts";
    public static final String FIELD_ACTIVE_GLOBAL_PRODUCTS = "activeGlobalProducts";
    public static final String FIELD_LINKED_PRODUCTS = "linkedProducts";
    public static final String FIELD_LINKED_GLOBAL_PRODUCTS = "linkedGlobalProducts";


    /**
     * A single instance serves both directions for the nested product objects.
     */
    private PurchasableProductConverter productConverter = new PurchasableProductConverter();

    @Override
    public Purchasable convert(JSONMap json) {
        Purchasable purchasable = new Purchasable();

        JSONMap activeProductsJSON = json.getMap(FIELD_ACTIVE_PRODUCTS);
        if (activeProductsJSON != null) {
            purchasable.setActiveProducts(convertToPurchasableProduct(activeProductsJSON));
        }

        // Global groups carry only ids, so they go through the id-list helper rather than the
        // product converter.
        JSONMap globalActiveProductsJSON = json.getMap(FIELD_ACTIVE_GLOBAL_PRODUCTS);
        if(globalActiveProductsJSON != null) {
            purchasable.setActiveGlobalProducts(convertToProductIdList(globalActiveProductsJSON));
        }

        JSONMap linkedProductsJSON = json.getMap(FIELD_LINKED_PRODUCTS);
        if (linkedProductsJSON != null) {
            purchasable.setLinkedProducts(convertToPurchasableProduct(linkedProductsJSON));
        }

        JSONMap linkedGlobalProductsJSON = json.getMap(FIELD_LINKED_GLOBAL_PRODUCTS);
        if (linkedGlobalProductsJSON != null) {
            purchasable.setLinkedGlobalProducts(convertToProductIdList(linkedGlobalProductsJSON));
        }

        return purchasable;
    }

    @Override
    public JSONMap convert(Purchasable purchasable) {
        JSONMap json = new SimpleJSONMap();

        // Both the null and the empty case are skipped, so reading this JSON back leaves the group
        // unset rather than empty.
        if(purchasable.getActiveProducts() != null && !purchasable.getActiveProducts().isEmpty()) {
            json.put(FIELD_ACTIVE_PRODUCTS, convertPurchasableProductsToJSONMap(purchasable.getActiveProducts()));
        }

        if(purchasable.getActiveGlobalProducts() != null && !purchasable.getActiveGlobalProducts().isEmpty()) {
            JSONMap globalActiveProductsJSON = new SimpleJSONMap();
            for(String productId: purchasable.getActiveGlobalProducts()) {
                globalActiveProductsJSON.put(productId, true);
            }
            json.put(FIELD_ACTIVE_GLOBAL_PRODUCTS, globalActiveProductsJSON);
        }

        if(purchasable.getLinkedProducts() != null && !purchasable.getLinkedProducts().isEmpty()) {
            json.put(FIELD_LINKED_PRODUCTS, convertPurchasableProductsToJSONMap(purchasable.getLinkedProducts()));
        }

        if(purchasable.getLinkedGlobalProducts() != null && !purchasable.getLinkedGlobalProducts().isEmpty()) {
            JSONMap linkedGlobalProductsJSON = new SimpleJSONMap();
            for(String productId: purchasable.getLinkedGlobalProducts()) {
                linkedGlobalProductsJSON.put(productId, true);
            }
            json.put(FIELD_LINKED_GLOBAL_PRODUCTS, linkedGlobalProductsJSON);
        }
        return json;
    }

    /**
     * Each key of the incoming object is a product id, and its value is that product's JSON. If
     * the nested JSON has no id, the key supplies it, so {"p1": {"type": "consumable"}} yields a
     * product with id p1. The list is then sorted by the products' natural ordering, so its order
     * does not follow the key order.
     */
    private List<PurchasableProduct> convertToPurchasableProduct(JSONMap json) {
        List<PurchasableProduct> products = new ArrayList<>();
        for(String id: json.keySet()) {
            JSONMap productJSON = json.getMap(id);
            PurchasableProduct product = productConverter.convert(productJSON);
            if(product.getId() == null) {
                product.setId(id);
            }
            products.add(product);
        }

        Collections.sort(products);
        return products;
    }

    /**
     * Keys whose value is false are dropped, so {"a": true, "b": false} gives [a].
     */
    private List<String> convertToProductIdList(JSONMap json) {
        List<String> ids = new ArrayList<>();
        for(String productId: json.keySet()) {
            if(json.getBoolean(productId)) {
                ids.add(productId);
            }
        }
        return ids;
    }

    /**
     * Inverse of convertToPurchasableProduct: each product's JSON is stored under its own id, so
     * two products sharing an id leave only the later one.
     */
    private JSONMap convertPurchasableProductsToJSONMap(List<PurchasableProduct> purchasableProducts) {

        JSONMap json = new SimpleJSONMap();
        for(int i = 0; i < purchasableProducts.size(); i++){
            PurchasableProduct product = purchasableProducts.get(i);
            JSONMap productJSON = productConverter.convert(product);
            json.put(product.getId(), productJSON);
        }

        return json;
    }
}
