/*
 * Converts an ExternalResource, a local file or url value with a base path, to and from JSON.
 * Reading picks the type from the key that holds the value, type 1 for local files and type 0 for
 * urls, and stamps each result with the installation path given at construction. Writing nests the
 * value under "url", as "localUrl" for a file or "url" for a url, so the "filename" form is read
 * but never written.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * Class to convert json data into ExternalResource
 * </p>
 * Json example is
 * "mapObjectIcon" : {
 * "filename" : { "normal" : "filename-normal.png", "retina" : "filename-retina.png" }
 * },
 * or
 * "mapObjectIcon" : {
 * "filename" : { "normal" : "filename-normal.png" }
 * },
 * or
 * "mapObjectIcon" : { "url" : "urlAddress" }
 */
public class V2ExternalResourceConverter extends BaseConverter<ExternalResource> {

    public static final String FIELD_FILENAME = "filename";
    public static final String FIELD_URL = "url";
    public static final String FIELD_URL_LOCAL_URL = "localUrl";
    /**
     * This is the same string as FIELD_URL; it names the nested entry inside a "url" map, as in
     * {"url": {"url": ...}}.
     */
    public static final String FIELD_URL_URL = "url";
    private final String mapBundleInstallationPath;

    public V2ExternalResourceConverter(String mapBundleInstallationPath) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
    }

    @Override
    public ExternalResource convert(JSONMap json) {
        ExternalResource externalResource = new ExternalResource();
        externalResource.setBasePath(mapBundleInstallationPath);

        // type 1 is a local filename, type 0 is a url
        MultiValue<String> filename = getStringMultiValue(json, FIELD_FILENAME, null);
        if (filename != null) {
            // A "filename" key that is present but empty yields null instead of a resource.
            if(!filename.isEmpty()) {
                externalResource.setType(1);
                externalResource.setValue(filename);
            }
            else return null;

        } else if (json != null) {
            // With neither "filename" nor "url", the resource keeps only its base path, with no
            // type or value set.
            Object url = json.get(FIELD_URL);
            if (url != null) {
                if (url instanceof JSONMap) {
                    JSONMap urlJson = (JSONMap) url;
                    MultiValue<String> urlUrlFilename = getStringMultiValue(urlJson, FIELD_URL_URL, null);
                    if (urlUrlFilename != null) {
                        externalResource.setType(0);
                        externalResource.setValue(urlUrlFilename);
                    } else {
                        MultiValue<String> urlLocalFilename = getStringMultiValue(urlJson, FIELD_URL_LOCAL_URL, null);
                        if (urlLocalFilename != null) {
                            externalResource.setType(1);
                            externalResource.setValue(urlLocalFilename);
                        } else {
                            // A "url" map with neither nested key is passed whole to
                            // getStringMultiValue, the same reading used for a "filename" map with
                            // "normal" and "retina" entries, and becomes a type-0 url.
                            externalResource.setType(0);
                            externalResource.setValue(getStringMultiValue(json, FIELD_URL, null));
                        }
                    }
                } else {
                    externalResource.setType(0);
                    // A plain string url, as in {"url": "urlAddress"}, is wrapped as a
                    // single-value MultiValue.
                    externalResource.setValue(new MultiValue<String>((String) url));
                }
            }
        }
        return externalResource;
    }

    @Override
    public JSONMap convert(ExternalResource o) {
        JSONMap json = new SimpleJSONMap();
        if (o.isFilename()) {
            JSONMap urlUrlexternalResource = new SimpleJSONMap();
            urlUrlexternalResource.put(FIELD_URL_LOCAL_URL, o.getValue().toJSONMap());
            json.put(FIELD_URL, urlUrlexternalResource);
        } else if (o.isUrl()) {
            JSONMap urlUrlexternalResource = new SimpleJSONMap();
            urlUrlexternalResource.put(FIELD_URL_URL, o.getValue().toJSONMap());
            json.put(FIELD_URL, urlUrlexternalResource);
        }
        // A resource that is neither a file nor a url is written as an empty map.
        return json;
    }
}
