/*
 * Builds the single map spec module once, from the given services, and applies it to a spec on
 * request. The nested callback interface is how a module reports that it has finished adding its
 * streams and layers.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.MapObjectService;

public class MapSpecModuleRegistry {
    /**
     * Modules signal only completion through this interface. Failures inside a module are absorbed
     * and still reported here as success.
     */
    public static interface MapSpecModuleCallback {
        void handleSuccess();
    }

    private final MapObjectServiceMapSpecModule mapObjectServiceMapSpecModule;

    public MapSpecModuleRegistry(final AsyncManager asyncManager,
                                 MapObjectService mapObjectService,
                                 final AuthenticationManager authenticationManager,
                                 final GenericBitmapRepository bitmapRepository,
                                 final FormService formService) {
        mapObjectServiceMapSpecModule =
                new MapObjectServiceMapSpecModule(asyncManager, mapObjectService, authenticationManager, bitmapRepository, formService);
    }

    /**
     * When the spec is null, nothing is done and the callback is never called, so a caller waiting
     * on it would wait indefinitely.
     */
    public void includeModules(MapSpec mapSpec, MapSpecModuleCallback callback) {
        if (mapSpec != null) {
            mapObjectServiceMapSpecModule.includeInMapSpec(mapSpec, callback);
        }
    }
}
