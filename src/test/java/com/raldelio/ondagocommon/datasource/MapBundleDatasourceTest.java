package com.raldelio.ondagocommon.datasource;

import static org.junit.Assert.assertEquals;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapBundle;
import com.zaltavik.models.Version;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MapBundleDatasourceTest {

    private static SimpleJSONMap bundle(String id, String minVisibleAndroidAppVersion, String... accessCodes) {
        return new SimpleJSONMap("id", id, "iconImageUrl", "https://localhost/icon.png",
                "accessCodes", new SimpleJSONList((Object[]) accessCodes),
                "minOpenIOSAppVersion", "1.0", "minOpenAndroidAppVersion", "1.0",
                "minVisibleIOSAppVersion", "1.0", "minVisibleAndroidAppVersion", minVisibleAndroidAppVersion);
    }

    private static List<String> ids(List<MapBundle> bundles) {
        List<String> ids = new ArrayList<>();
        for (MapBundle bundle : bundles) {
            ids.add(bundle.getId());
        }
        return ids;
    }

    @Test
    public void catalogHidesBundlesLockedByAccessCodeOrNeedingANewerApp() {
        final JSONList catalog = new SimpleJSONList(
                bundle("open", "1.0"),
                bundle("locked", "1.0", "other"),
                bundle("unlocked", "1.0", "other", "SECRET"),
                bundle("tooNew", "2.6"),
                bundle("sameVersion", "2.5.0"));
        FileManager fileManager = new FileManager(null, null, null, null) {
            @Override
            public JSONList loadRemoteBundlesJSONFile() {
                return catalog;
            }
        };
        AccessCodeManager accessCodeManager = new AccessCodeManager(null, null, null) {
            @Override
            public List<String> loadActiveAccessCodes(boolean includePrivate) {
                return Arrays.asList(null, "Secret");
            }
        };
        Environment environment = (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(),
                new Class<?>[]{Environment.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "appVersion": return new Version("2.5");
                        case "operatingSystem": return Environment.OperatingSystem.ANDROID;
                        default: return null;
                    }
                });
        MapBundleDatasource datasource = new MapBundleDatasource(null, fileManager, null, environment,
                accessCodeManager, null, null);

        assertEquals(Arrays.asList("open", "unlocked", "sameVersion"), ids(datasource.loadRemoteBundlesLocalFile(true)));
        assertEquals(5, datasource.loadRemoteBundlesLocalFile(false).size());
    }
}
