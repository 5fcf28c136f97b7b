package com.raldelio.ondagocommon.model.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.model.MapBundle;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class MapBundleBusinessRulesTest {
    private static final Environment SUPPORTS_FORMAT_2 = (Environment) Proxy.newProxyInstance(
            Environment.class.getClassLoader(), new Class<?>[]{Environment.class},
            (proxy, method, args) -> method.getName().equals("supportedFormat") ? 2.0f : null);

    private static MapBundle bundle(float formatVersion, float updateFormatVersion) {
        MapBundle bundle = new MapBundle("b1");
        bundle.setVersion(1f);
        bundle.setFormatVersion(formatVersion);
        bundle.setUpdateVersion(2f);
        bundle.setUpdateFormatVersion(updateFormatVersion);
        return bundle;
    }

    @Test
    public void appNeedsUpdateOnlyForAnUpdateInANewerUnsupportedFormat() {
        MapBundleBusinessRules rules = new MapBundleBusinessRules(SUPPORTS_FORMAT_2);

        assertTrue(rules.isAppNeedUpdateForOpeningMapBundle(bundle(2.0f, 2.1f)));
        assertFalse(rules.isAppNeedUpdateForOpeningMapBundle(bundle(1.0f, 2.0f)));
        assertFalse(rules.isAppNeedUpdateForOpeningMapBundle(bundle(3.0f, 3.0f)));
        assertFalse(rules.isAppNeedUpdateForOpeningMapBundle(null));
    }
}
