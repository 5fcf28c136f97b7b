// Stand-in for the GPX parser com.urizev.gpx (no published coordinates found): reads a GPX 1.0/1.1 document
// with the platform's DOM parser and returns its tracks (trk > name, trkseg > trkpt with lat/lon and name).
package com.urizev.gpx;

import com.urizev.gpx.beans.GPX;
import com.urizev.gpx.beans.Track;
import com.urizev.gpx.beans.Waypoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class GPXParser {

    /**
     * @throws SAXException when the input is not XML or its root is not a gpx element
     * @throws NumberFormatException when a point has a missing or malformed lat/lon
     */
    public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(in);
        Element root = document.getDocumentElement();
        if (root == null || !"gpx".equals(localName(root))) {
            throw new SAXException("Not a GPX document: root element is " + (root == null ? null : root.getNodeName()));
        }
        GPX gpx = new GPX();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && "trk".equals(localName(child))) {
                gpx.addTrack(parseTrack((Element) child));
            }
        }
        return gpx;
    }

    private Track parseTrack(Element element) {
        Track track = new Track();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = localName(child);
            if ("name".equals(name)) {
                track.setName(child.getTextContent().trim());
            } else if ("trkseg".equals(name)) {
                NodeList points = child.getChildNodes();
                for (int j = 0; j < points.getLength(); j++) {
                    Node point = points.item(j);
                    if (point.getNodeType() == Node.ELEMENT_NODE && "trkpt".equals(localName(point))) {
                        track.addTrackPoint(parseWaypoint((Element) point));
                    }
                }
            }
        }
        return track;
    }

    private Waypoint parseWaypoint(Element element) {
        Waypoint waypoint = new Waypoint();
        waypoint.setLatitude(Double.valueOf(element.getAttribute("lat").trim()));
        waypoint.setLongitude(Double.valueOf(element.getAttribute("lon").trim()));
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && "name".equals(localName(child))) {
                waypoint.setName(child.getTextContent().trim());
            }
        }
        return waypoint;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
