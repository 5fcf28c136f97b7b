package com.zaltavik.ondago.engine.gps;

import com.raldelio.ondagocommon.gps.GPSDocumentParser;
import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.zaltavik.ondago.engine.model.gps.GPSDocumentImpl;
import com.urizev.gpx.GPXParser;
import com.urizev.gpx.beans.GPX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Android implementation of the GPSDocumentParser<br/>
 * for GPX files, using the GPX parser library
 */
public class GPSDocumentParserGPXImpl
        implements GPSDocumentParser {


    /**
     * Never returns null: a null input, or any exception while parsing or building the document,
     * yields a GPSDocumentImpl wrapping a null GPX.
     */
    @Override
    public GPSDocument parse(String unparsedString) {
        GPSDocument route = null;
        if (unparsedString != null) {
            // The string is encoded with the platform default charset before it reaches the GPX
            // parser.
            InputStream inputStream = new ByteArrayInputStream(unparsedString.getBytes());
            GPXParser parser = new GPXParser();
            GPX gpx = null;
            try {
                gpx = parser.parseGPX(inputStream);
                route = new GPSDocumentImpl(gpx);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // If nothing could be parsed, create an empty document instead of letting the app crash
        if (route == null) {
            route = new GPSDocumentImpl(null);
        }
        return route;
    }
}
