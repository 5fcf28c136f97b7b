/*
 * Contract for pluggable modules: a compatibility test against a MapSpec, and a step that includes
 * the module into it.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.map.spec.MapSpecModuleRegistry;

public interface MapSpecModule {
    boolean isCompatibleWith(MapSpec spec);
    void includeInMapSpec(MapSpec spec, MapSpecModuleRegistry.MapSpecModuleCallback callback);
}
