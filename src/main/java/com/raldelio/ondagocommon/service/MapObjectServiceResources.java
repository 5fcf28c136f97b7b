/*
 * Holds the English and French default names that saveMapObject gives unnamed terrain report and
 * emergency objects.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectServiceResources {
	public static final TextResource TERRAIN_REPORT_POI_TYPE_DEFAULT_NAME = new TextResource("en", "Terrain Report", "fr", "Signalement");
	public static final TextResource EMERGENCY_POI_TYPE_DEFAULT_NAME = new TextResource("en", "Emergency", "fr", "Urgence");
}
