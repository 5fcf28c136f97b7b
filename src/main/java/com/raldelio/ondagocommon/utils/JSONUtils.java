/*
 * Turns JSON text from strings or UTF-8 files into the project's JSONMap and JSONList types by
 * recursively copying org.json objects and arrays. It also turns a GML document holding a gml:Box
 * into a one-feature GeoJSON-style FeatureCollection, and picks a locale's string from a map of
 * labels. File reads go through one helper that joins lines with newlines, then hand the text to
 * the string parsers. Errors are printed with printStackTrace rather than thrown: the JSON parsers
 * return null and the GML parser returns whatever map it had built.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JSONUtils {

    public final static String getStringForLocale(JSONMap labelMap, String locale) {

        if(labelMap == null || locale == null || labelMap.isEmpty()) return null;

        String result = labelMap.getString(locale);
        // A missing locale falls back to the string under the first key in the map's key-set
        // iteration order, so which entry wins depends on the JSONMap implementation.
        if(result == null) {
            return labelMap.getString(labelMap.keySet().iterator().next());
        } else {
            return result;
        }

    }

    public static JSONMap parseJSONFileToJSONMap(String filePath) {
        // An unreadable file gives an empty or partial string here; the empty case then fails to
        // parse and yields null.
        String fileContent = readLineByLineJava8(filePath);
        return parseJSONStringToJSONMap(fileContent);
    }

    public static JSONMap parseJSONStringToJSONMap(String jsonString) {

        try {
            // org.json throws JSONException for text that is not a JSON object, and that becomes a
            // null result.
            JSONMap result = convertToMap(new JSONObject(jsonString));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONMap parseGMLStringToGeoJSON(String gmlString) {

        JSONMap rootMap = new SimpleJSONMap();

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(gmlString)));

            // A document with no gml:Box element returns the empty map.
            if(doc.getElementsByTagName("gml:Box").getLength() > 0) {
                rootMap.put("crs", new SimpleJSONMap("type", "name"));
                Node boxNode = doc.getElementsByTagName("gml:Box").item(0);
                NamedNodeMap attributeList = boxNode.getAttributes();
                if(attributeList != null) {
                    Node srsNameNode = attributeList.getNamedItem("srsName");
                    if(srsNameNode != null) {
                        // E.g. srsName EPSG:4326 becomes the name urn:ogc:def:crs:EPSG:4326.
                        rootMap.getMap("crs").put("properties", new SimpleJSONMap("name", "urn:ogc:def:crs:" + srsNameNode.getNodeValue()));
                    }
                }

                // The box's grandparent is taken as the feature element: its node name becomes the
                // collection name and its children become properties.
                Node gmlNameNode = boxNode.getParentNode().getParentNode();
                NodeList childNodes = gmlNameNode.getChildNodes();

                rootMap.put("features", new SimpleJSONList(new SimpleJSONMap("geometry", new SimpleJSONMap("type", "Point"),
                        "type", "Feature", "properties", new SimpleJSONMap())));

                for(int i = 0; i < childNodes.getLength(); i++) {
                    Node childNode = childNodes.item(i);
                    // gml:boundedBy, which holds the box, and whitespace text nodes are skipped.
                    // Each other child stores the value of its first child node, so a child whose
                    // first child is an element stores null.
                    if(!childNode.getNodeName().equals("gml:boundedBy") && !childNode.getNodeName().equals("#text")
                            && childNode.hasChildNodes()) {
                        ((JSONMap) rootMap.getList("features").get(0)).getMap("properties").put(childNode.getNodeName(),
                                childNode.getFirstChild().getNodeValue());
                    }
                }

                NodeList coordinatesNodeList = doc.getElementsByTagName("gml:coordinates");
                if(coordinatesNodeList.getLength() > 0) {
                    Node coordinatesNode = coordinatesNodeList.item(0);
                    if(coordinatesNode.hasChildNodes()) {
                        String coordinateValue = coordinatesNode.getFirstChild().getNodeValue();
                        // Only the first space-separated tuple is used, split on commas, e.g.
                        // "12.5,41.9 13.0,42.1" gives x 12.5 and y 41.9.
                        String pointString = coordinateValue.split(" ")[0];
                        String[] pointTokens = pointString.split(",");
                        double x = Double.parseDouble(pointTokens[0]);
                        double y = Double.parseDouble(pointTokens[1]);
                        ((JSONMap) rootMap.getList("features").get(0)).getMap("geometry").put("coordinates", new SimpleJSONList(x, y));
                    }
                }

                rootMap.put("type", "FeatureCollection");
                rootMap.put("name", gmlNameNode.getNodeName());

            }

        } catch (ParserConfigurationException | IOException | SAXException e) {
            // On a parse failure the partly built map is still returned, possibly empty.
            e.printStackTrace();
        }

        return rootMap;
    }

    // Keeps untrusted GML from pulling in external entities or DTDs
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            // A parser that rejects a feature throws here, the setting is skipped, and that parser
            // keeps its default.
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }

    public static JSONList parseJSONFileToJSONList(String filePath) {
        String fileContent = readLineByLineJava8(filePath);
        return parseJSONStringToJSONList(fileContent);
    }

    public static JSONList parseJSONStringToJSONList(String jsonString) {
        try {
            JSONList result = convertToList(new JSONArray(jsonString));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static private JSONMap convertToMap(JSONObject object) throws JSONException {
        JSONMap map = new SimpleJSONMap();

        Iterator< ? > keys = object.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            // Keys whose value is JSON null are left out of the map entirely.
            if (!object.isNull(key)){
                Object value = object.get(key);

                // Nested arrays and objects are converted depth-first, so the whole tree uses
                // JSONMap and JSONList.
                if (value instanceof JSONArray) {
                    value = convertToList((JSONArray) value);
                    map.put(key, (JSONList) value);
                } else if (value instanceof JSONObject) {
                    value = convertToMap((JSONObject) value);
                    map.put(key, (JSONMap) value);
                } else {
                    if (object != null) map.put(key, value);
                }
            }
        }
        return map;
    }

    static private JSONList convertToList(JSONArray array) throws JSONException {
        JSONList list = new SimpleJSONList();

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Unlike objects, arrays keep JSON null as a null element, so indexes stay aligned
            // with the source.
            if (array.isNull(i)){
                list.add(null);
            } else if (value instanceof JSONArray) {
                list.add(convertToList((JSONArray) value));
            } else if (value instanceof JSONObject) {
                list.add(convertToMap((JSONObject) value));
            } else {
                if(value != null) list.add(value); else list.add(null);
            }
        }
        return list;
    }

    private static String readLineByLineJava8(String filePath)
    {
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines( Paths.get(filePath), StandardCharsets.UTF_8))
        {
            // Each line gets a trailing newline, including the last, since Files.lines strips line
            // terminators.
            stream.forEach(s -> {contentBuilder.append(s); contentBuilder.append("\n");});
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return contentBuilder.toString();
    }

}
