/*
 * Checks FeatureAvailabilityManager when the application configuration file loads as null. The
 * helper builds a configuration whose pro-features flag is its parameter, a NetworkManager that
 * reports a GOOD connection to each listener at once, and an IAPManager built from nulls. With the
 * flag set, values start fully restricted and change only after addListener has notified. With the
 * flag cleared, everything is available straight away.
 */
package com.raldelio.ondagocommon.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class FeatureAvailabilityManagerTest {

    private static FeatureAvailabilityManager managerWithoutFeaturesConfig(boolean proFeaturesInAppPurchaseActivated) {
        ApplicationConfiguration config = new ApplicationConfiguration(new FileManager(null, null, null, null) {
            @Override
            public JSONMap loadApplicationConfigurationFile() {
                // Returning null means no configuration is loaded from a file.
                return null;
            }
        }, null, null);
        config.setProFeaturesInAppPurchaseActivated(proFeaturesInAppPurchaseActivated);
        NetworkManager networkManager = new NetworkManager(null, null, null, config, null, null) {
            @Override
            public void addListenerForNetworkQuality(NetworkQualityCallback callback) {
                // Answers synchronously on the caller's thread, so no real network check runs.
                callback.handleSuccess(NetworkConnectionQuality.GOOD);
            }
        };
        IAPManager iapManager = new IAPManager(null, null, null, null, null, null, null, null);
        return new FeatureAvailabilityManager(iapManager, networkManager, config, null, null);
    }

    @Test
    public void withoutConfiguredAvailabilityTheMostRestrictiveOneApplies() throws Exception {
        FeatureAvailabilityManager manager = managerWithoutFeaturesConfig(true);
        assertEquals(0, manager.getMaxAllowedOSMZoom());
        assertFalse(manager.isUserLocationVisible());

        AtomicReference<EffectiveFeaturesAvailability> notified = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        manager.addListener(notified::set, done::countDown);
        // addListener takes a value callback and a completion callback; the latch waits up to five
        // seconds for completion before the values are read.
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertNotNull(notified.get());
        // After notification the zoom limit rises from 0 to 8 while the other features stay off.
        assertEquals(8, manager.getMaxAllowedOSMZoom());
        assertFalse(manager.isUserLocationVisible());
        assertFalse(manager.isRecordActivityAvailable());
        assertFalse(manager.isAdMobDisabled());
        assertFalse(manager.isProductActivated(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION));
    }

    @Test
    public void withoutProPurchasesEverythingIsAvailable() {
        FeatureAvailabilityManager manager = managerWithoutFeaturesConfig(false);
        assertEquals(50, manager.getMaxAllowedOSMZoom());
        assertTrue(manager.isUserLocationVisible());
        assertTrue(manager.isRecordActivityAvailable());
    }
}
