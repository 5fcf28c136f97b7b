package com.raldelio.ondagocommon.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

public class NavigationManagerTest {
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private final List<String> addedCodes = new ArrayList<>();
    private final Set<String> installedBundles = new HashSet<>();
    private ApplicationConfiguration config;
    private NavigationManager manager;

    @Before
    public void setUp() {
        NavigationSystem navigationSystem = (NavigationSystem) Proxy.newProxyInstance(
                NavigationSystem.class.getClassLoader(), new Class<?>[]{NavigationSystem.class},
                (proxy, method, a) -> {
                    if (method.getName().equals("isMapBundleInstalled")) {
                        return installedBundles.contains((String) a[0]);
                    }
                    if (method.getName().equals("getCurrentDeepLinkReceiver")) {
                        return null;
                    }
                    calls.add(method.getName());
                    args.add(a);
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        FileManager fileManager = new FileManager(null, null, null, null) {
            @Override
            public JSONMap loadApplicationConfigurationFile() {
                return null;
            }
        };
        config = new ApplicationConfiguration(fileManager, null, null);
        config.setSupportedDeepLinkPrefixes(Collections.singletonList("ondago://"));
        AccessCodeManager accessCodeManager = new AccessCodeManager(null, null, null) {
            @Override
            public void addAccessCode(String accessCode, boolean privateCode) {
                addedCodes.add(accessCode + "/" + privateCode);
            }
        };
        manager = new NavigationManager(navigationSystem, null, accessCodeManager, fileManager, config,
                null, new AlertManager(null, null), null, null);
    }

    @Test
    public void mapLinksOpenInstalledBundlesElseInstallThem() {
        installedBundles.add("b1");
        assertTrue(manager.navigateTo("ondago://bundles/b1/maps/m1", false));
        manager.navigateTo("ondago://bundles/b1", false);
        manager.navigateTo("ondago://bundles/b2/maps/m2", false);

        assertEquals(Arrays.asList("navigateToMap", "navigateToMapBundle", "navigateToInstallMapBundle"), calls);
        DeepLinkInfo info = (DeepLinkInfo) args.get(0)[0];
        assertEquals("b1", info.getMapBundleId());
        assertEquals("m1", info.getMapId());
        assertEquals("ondago://bundles/b1/maps/m1", args.get(0)[1]);
        assertEquals(Arrays.asList("b1", true), Arrays.asList(args.get(1)));
        assertEquals(Arrays.asList("b2", "m2", true), Arrays.asList(args.get(2)));
    }

    @Test
    public void screenLinksReachTheirScreens() {
        manager.navigateTo("ondago://customScreen?provider=https%3A%2F%2Flocalhost%2Fpage.json", false);
        manager.navigateTo("ondago://accessCodes", false);
        manager.navigateTo("ondago://privacyPolicy", false);

        assertEquals(Arrays.asList("navigateToCustomScreen", "navigateToAccessCodes", "navigateToPrivacyPolicy"), calls);
        assertEquals("https://localhost/page.json", args.get(0)[0]);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void accessCodePopupStoresOnlyNonBlankCodes() {
        manager.navigateTo("ondago://accessCodes?pop=true", false);

        assertEquals(Collections.singletonList("navigateToAccessCodesPopup"), calls);
        NavigationManager.NavigationManagerCallback<String> onSave =
                (NavigationManager.NavigationManagerCallback<String>) args.get(0)[0];
        onSave.handleNavigateBack("  ");
        onSave.handleNavigateBack(null);
        onSave.handleNavigateBack("evtraces");
        assertEquals(Collections.singletonList("evtraces/false"), addedCodes);
    }

    @Test
    public void accessCodeParameterIsStoredAndLinkStillRouted() {
        installedBundles.add("b1");
        manager.navigateTo("ondago://bundles/b1?ac=CODE1", false);

        assertEquals(Collections.singletonList("CODE1/false"), addedCodes);
        assertEquals(Collections.singletonList("navigateToMapBundle"), calls);
    }

    @Test
    public void publisherBundlesLinkWithoutBundleIdDoesNothing() {
        assertTrue(manager.navigateTo("ondago://publishers/p1/bundles", false));
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void unknownLinkFallsBackToOpeningLink() {
        config.setAppOpeningDeepLink("ondago://customScreen?provider=home");
        manager.navigateTo("ondago://noSuchScreen", false);

        assertEquals(Collections.singletonList("navigateToCustomScreen"), calls);
        assertEquals("home", args.get(0)[0]);
    }

    @Test
    public void evoualaStartupLinkNamesItsApplication() {
        assertEquals("5", manager.analyzeDeepLink("/application/5/run").getApplicationId());
        assertEquals("6", manager.analyzeDeepLink("ondago://dataapplication/6/run").getApplicationId());
        assertEquals("7", manager.analyzeDeepLink("ondago://application/run/7").getApplicationId());
    }
}
