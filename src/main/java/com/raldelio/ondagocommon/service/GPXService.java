/*
 * Builds a GPX 1.1 document as text with a StringBuilder: a fixed header, then metadata and a
 * single track for the activity. appendSegment writes one track segment per segment and skips null
 * segments and points without a location. appendElement leaves out empty values and escapes the
 * text it writes. Numbers are formatted with Locale.US and times through the injected
 * DateFormatter with a fixed pattern.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exports recorded activities as GPX 1.1 documents: one track named after the activity, with one
 * track segment per recorded segment and one track point (latitude, longitude, elevation, time) per
 * recorded point.
 */
public class GPXService {

    /**
     * Time with milliseconds and an ISO 8601 offset, as GPX expects; the formatting itself is left
     * to the DateFormatter.
     */
    private static final String GPX_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private final DateFormatter dateFormatter;

    public GPXService(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    /**
     * @return the GPX document of the activity; a document without track if the activity is null
     */
    public String generateGPXDocumentForRecordedActivity(RecordedActivity recordedActivity) {
        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        gpx.append("<gpx version=\"1.1\" creator=\"GPXService\" xmlns=\"http://www.topografix.com/GPX/1/1\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                .append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

        // A null activity gives only the XML declaration and an empty gpx element.
        if (recordedActivity != null) {
            gpx.append("  <metadata>\n");
            appendElement(gpx, "    ", "name", recordedActivity.getName());
            appendElement(gpx, "    ", "desc", recordedActivity.getComments());
            // A start time of 0 or less counts as unset and produces no time element; track points
            // follow the same rule.
            if (recordedActivity.getStartTime() > 0) {
                appendElement(gpx, "    ", "time", formatTime(recordedActivity.getStartTime()));
            }
            gpx.append("  </metadata>\n");

            gpx.append("  <trk>\n");
            appendElement(gpx, "    ", "name", recordedActivity.getName());
            appendElement(gpx, "    ", "desc", recordedActivity.getComments());
            List<RecordedActivitySegment> segments = recordedActivity.getSegments();
            // A null segment list gives a trk element with only name and description.
            if (segments != null) {
                for (RecordedActivitySegment segment : segments) {
                    appendSegment(gpx, segment);
                }
            }
            gpx.append("  </trk>\n");
        }

        gpx.append("</gpx>\n");
        return gpx.toString();
    }

    private void appendSegment(StringBuilder gpx, RecordedActivitySegment segment) {
        if (segment == null) {
            return;
        }
        gpx.append("    <trkseg>\n");
        List<GeoPoint> geoPoints = segment.getGeoPoints();
        if (geoPoints != null) {
            for (GeoPoint geoPoint : geoPoints) {
                Location location = geoPoint != null ? geoPoint.getLocation() : null;
                // Points without a location are skipped entirely, so a segment whose points all
                // lack a location is written as an empty trkseg.
                if (location == null) {
                    continue;
                }
                // Locale.US keeps the decimal point a dot in locales that use a comma; seven
                // decimals means, for example, 48.8566 is written as "48.8566000".
                gpx.append("      <trkpt lat=\"").append(formatCoordinate(location.getLatitude()))
                        .append("\" lon=\"").append(formatCoordinate(location.getLongitude())).append("\">\n");
                // Elevation is always written, with one decimal, whatever the point holds.
                gpx.append("        <ele>").append(String.format(Locale.US, "%.1f", geoPoint.getAltitude())).append("</ele>\n");
                if (geoPoint.getTimestamp() > 0) {
                    gpx.append("        <time>").append(formatTime(geoPoint.getTimestamp())).append("</time>\n");
                }
                gpx.append("      </trkpt>\n");
            }
        }
        gpx.append("    </trkseg>\n");
    }

    private void appendElement(StringBuilder gpx, String indent, String name, String value) {
        // Null or empty values produce no element at all, which makes name, desc and time
        // optional.
        if (value != null && !value.isEmpty()) {
            gpx.append(indent).append('<').append(name).append('>').append(escape(value))
                    .append("</").append(name).append(">\n");
        }
    }

    private String formatCoordinate(double value) {
        return String.format(Locale.US, "%.7f", value);
    }

    private String formatTime(long timestamp) {
        return dateFormatter.format(new Date(timestamp), GPX_TIME_PATTERN, Locale.US);
    }

    private static String escape(String value) {
        // Each character is escaped once, so text that is already escaped is escaped again, e.g.
        // "&amp;" becomes "&amp;amp;".
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
