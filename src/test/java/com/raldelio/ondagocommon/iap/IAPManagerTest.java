package com.raldelio.ondagocommon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.iap.IAPManager.PurchasedProduct;
import com.raldelio.ondagocommon.iap.IAPManager.PurchasedProduct.PurchasedProductState;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class IAPManagerTest {

    private static IAPManager managerAnswering(List<PurchasedProduct> storePurchases) {
        IAPSystem iapSystem = (IAPSystem) Proxy.newProxyInstance(IAPSystem.class.getClassLoader(),
                new Class<?>[]{IAPSystem.class}, (proxy, method, args) -> {
                    if (method.getName().equals("verifyIfProductIsPurchased")) {
                        ((IAPSystem.VerifyIfProductPurchasedCallback) args[1]).handleSuccess(storePurchases);
                    }
                    return null;
                });
        return new IAPManager(iapSystem, null, null, null, null, null, null, null);
    }

    private static PurchasedProduct verify(IAPManager manager, String sku) {
        List<PurchasedProduct> result = new ArrayList<>();
        manager.verifyIfAtLeastOneProductIsPurchased(Collections.singletonList(sku),
                new IAPManager.VerifyIfProductPurchasedCallback() {
                    @Override
                    public void handleSuccess(String productSKU, PurchasedProduct purchasedProduct) {
                        assertEquals(sku, productSKU);
                        result.add(purchasedProduct);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        throw new AssertionError("unexpected failure");
                    }
                });
        assertEquals(1, result.size());
        return result.get(0);
    }

    @Test
    public void onlyACompletedPurchaseOfTheRequestedSkuIsValid() {
        PurchasedProduct otherSku = new PurchasedProduct("other_sku", 1L);
        PurchasedProduct pending = new PurchasedProduct("pro_sku", 2L, PurchasedProductState.PENDING);
        PurchasedProduct purchased = new PurchasedProduct("pro_sku", 3L, PurchasedProductState.PURCHASED);

        PurchasedProduct selected = verify(managerAnswering(Arrays.asList(null, otherSku, pending)), "pro_sku");
        assertEquals(2L, selected.getPurchasedDate());
        assertFalse(selected.isValid());

        assertTrue(verify(managerAnswering(Arrays.asList(otherSku, purchased)), "pro_sku").isValid());
    }
}
