/*
 * English and French popover texts for a map object's last update; each %s receives either an
 * elapsed-time text or a formatted date.
 */
package com.raldelio.ondagocommon.controller.map;

import com.raldelio.ondagocommon.resource.TextResource;

public class MapObjectPopoverResources {
	public static TextResource LAST_UPDATE_X_MINUTES_AGO = new TextResource(
			"en", "Updated %s ago",
			"fr", "Mis à jour il y a %s");

	public static TextResource LAST_UPDATE_WITH_DATE = new TextResource(
			"en", "Updated on %s",
			"fr", "Mis à jour le %s");
}
