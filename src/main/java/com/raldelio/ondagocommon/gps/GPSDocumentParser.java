/*
 * Contract for turning GPX text into a GPSDocument, which GPSDocumentManager delegates to.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.gps.GPSDocument;

public interface GPSDocumentParser {
    GPSDocument parse(String gpx);
}
