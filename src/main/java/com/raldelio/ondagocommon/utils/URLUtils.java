package com.raldelio.ondagocommon.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class URLUtils {

    /**
     * Extract GET parameters from an URL
     *
     * @param urlString the url from which to extract parameters
     *
     * @return a map of parameters
     */
    public static Map<String, List<String>> extractParameters(String urlString) {
        return extractParameters(urlString, false);
    }

    /**
     * Extract GET parameters from an URL
     *
     * @param urlString the url from which to extract parameters
     * @param lowerCaseParameterName if true, lowercase parameter names in result
     *
     * @return a map of parameters
     */

    public static Map<String, List<String>> extractParameters(String urlString, boolean lowerCaseParameterName) {

        // LinkedHashMap keeps keys in first-seen order, and repeated keys collect their values in
        // order, e.g. "?a=1&a=2&b" gives {a=[1, 2], b=[null]}.
        final Map<String, List<String> > query_pairs = new LinkedHashMap<String, List<String> >();
        // A malformed URL leaves the map empty; no error reaches the caller.
        try {
            final URL url = new URL(urlString);
            final String query = url.getQuery();
            if (query != null) {
                final String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // A pair without "=", or with "=" at index 0, keeps its raw text as the key
                    // without decoding, and its value is null. "a=" also gives a null value.
                    int idx = pair.indexOf("=");
                    String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                    if (lowerCaseParameterName && key != null) {
                        key = key.toLowerCase();
                    }
                    if (!query_pairs.containsKey(key)) {
                        query_pairs.put(key, new LinkedList<String>());
                    }
                    final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                    query_pairs.get(key).add(value);
                }
            }
        } catch(MalformedURLException |UnsupportedEncodingException ignored) {

        }
        return query_pairs;
    }

    /**
     * Removes parameters from an URL
     *
     * @param url the URL to remove parameters from
     * @return an URL without parameters or empty string in case of error
     */
    public static String getUrlWithoutParams(String url) {
        String urlWithoutParams = "";

        try {
            URL newUrl = new URL(url);
            urlWithoutParams = newUrl.getProtocol() + "://" + newUrl.getHost() + (newUrl.getPort() != -1 ? ":" + newUrl.getPort() : "") + newUrl.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return urlWithoutParams;
    }

    /**
     * Build a unique id for an URL
     *
     * @param urlString the URL to identify
     * @return the ID reference for the url
     */
    public static String urlUUID(String urlString) {
        // Joins with "-" three hashes: the host, the path (or the lowercased second segment under
        // tiles, fonts and maps), and the last segment. Decoding twice makes "%2520" and "%20"
        // hash alike. Hashes can be negative, so "-" also appears inside parts.
        if (urlString == null) return "";
        List<String> parts = new ArrayList<>();
        try {
            URL url = new URL(urlString);
            parts.add(String.valueOf(url.getHost().hashCode()));
            String[] split = url.getPath().split("/");
            if (split.length < 2) {
                parts.add(String.valueOf(URLDecoder.decode(URLDecoder.decode(url.getPath())).hashCode()));
            } else if (split.length > 2 && (split[1].equals("tiles") || split[1].equals("fonts") || split[1].equals("maps"))) {
                // for tiles, fonts and maps only the second path segment is used
                parts.add(String.valueOf(URLDecoder.decode(URLDecoder.decode(split[2], "UTF-8")).toLowerCase().hashCode()));
            } else {
                parts.add(String.valueOf(URLDecoder.decode(URLDecoder.decode(url.getPath())).hashCode()));
            }
            parts.add(String.valueOf((split.length > 0 ? split[split.length-1] : "").hashCode()));
        } catch(MalformedURLException|UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (parts.size() == 0) {
            parts.add(String.valueOf(urlString.hashCode()));
        }
        return String.join("-", parts);
    }
}
