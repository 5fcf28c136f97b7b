/*
 * Converts navigation tabs between their JSON maps and the Tab model, in both directions. The
 * reading convert picks a builder from the "type" string, and each builder fills the fields
 * specific to its type from the "parameters" map. The reading convert then sets the shared fields:
 * id, name, icons and access codes. Writing runs the other way, emitting the shared fields and
 * then dispatching on the tab's runtime class. The bundle installation path is the one piece of
 * state shared by both directions: it is prefixed onto local audio and video file names when
 * reading, stripped from paths when writing, and given as the base path to every ExternalResource
 * this class creates.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.tab.AudioTab;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.Photo;
import com.raldelio.ondagocommon.model.tab.PhotoTab;
import com.raldelio.ondagocommon.model.tab.RSSTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.tab.VideoTab;

/**
 * Converter for the version-1.01 tab layout; one instance carries the bundle path used by every
 * conversion it performs.
 */
@Deprecated
public class V101TabConverter extends BaseConverter<Tab> {

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_HTML = "html";
    public static final String TYPE_RSS = "rss";
    public static final String TYPE_DYNAMIC_VIEW = "dynamicView";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";

    public static final String FIELD_ID = "uid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ICON_FILE_NAME = "iconFileName";
    public static final String FIELD_SELECTED_ICON_FILE_NAME = "selectedIconFileName";
    public static final String FIELD_PARAMETERS = "parameters";
    public static final String FIELD_IS_DETAIL = "isDetail";

    public static final String FIELD_PHOTOS = "photos";
    public static final String FIELD_FILES = "files";
    public static final String FIELD_ACCESS_CODES = "accessCodes";
    public static final String FIELD_DYNAMIC_VIEW_ID = "dynamicViewId";

    public static final String FIELD_PARAM_URL = "url";
    public static final String FIELD_PARAM_URL_LOCAL_URL = "localUrl";
    public static final String FIELD_PARAM_URL_URL = "url";
    public static final String FIELD_PARAM_FILENAME = "filename";
    public static final String FIELD_PARAM_CREDITS = "credits";
    public static final String FIELD_PARAM_DESCRIPTION = "description";
    public static final String FIELD_PARAM_INSETS_CORRECTION = "insetsCorrection";
    public static final String FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER = "redirectNavigationToDefaultBrowser";

    /**
     * May be null; toJSONFiles then writes paths unchanged.
     */
    private String mapBundleInstallationPath;

    public V101TabConverter(String mapBundleInstallationPath) {
        super();
        this.mapBundleInstallationPath = mapBundleInstallationPath;
    }

    /**
     * Only later conversions see the new path; resources already built keep the base path they
     * were given at creation.
     */
    public void setMapBundleInstallationPath(String mapBundleInstallationPath) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
    }

    /**
     * Returns null when "type" is missing or unknown, or when the HTML builder yields no tab; in
     * those cases none of the shared fields are read.
     */
    @Override
    public Tab convert(JSONMap map) {
        Tab tab = null;

        String type = getString(map, FIELD_TYPE, null);
        if (TYPE_PHOTO.equals(type)) {
            tab = createPhotoTab(map);
        } else if (TYPE_HTML.equals(type)) {
            tab = createHtmlTab(map);
        } else if (TYPE_RSS.equals(type)) {
            tab = createRSSTab(map);
        } else if (TYPE_DYNAMIC_VIEW.equals(type)) {
            tab = createDynamicFormTab(map);
        } else if (TYPE_AUDIO.equals(type)) {
            tab = createAudioTab(map);
        } else if (TYPE_VIDEO.equals(type)) {
            tab = createVideoTab(map);
        }

        // The shared fields are applied after the type-specific builder, so they apply to every
        // tab type alike.
        if (tab != null) {
            tab.setId(getString(map, FIELD_ID, null));
            tab.setName(getStringMultiValue(map, FIELD_NAME, null));
            MultiValue<String> iconFileName = getStringMultiValue(map, FIELD_ICON_FILE_NAME, null);
            if (iconFileName != null) {
                ExternalResource iconFileNameResource = new ExternalResource();
                // Type 1 is the same type createExternalResource assigns to "filename" and
                // "localUrl" values, and the value is resolved against the bundle path.
                iconFileNameResource.setType(1);
                iconFileNameResource.setBasePath(mapBundleInstallationPath);
                iconFileNameResource.setValue(iconFileName);
                tab.setIconFileName(iconFileNameResource);
            } else {
                // Without an icon in the JSON, the tab still gets a non-null resource: type -1
                // with no value.
                tab.setIconFileName(new ExternalResource(-1, null));
            }

            MultiValue<String> selectedIconFileName = getStringMultiValue(map, FIELD_SELECTED_ICON_FILE_NAME, null);
            if (selectedIconFileName != null) {
                ExternalResource selectedIconFileNameResource = new ExternalResource();
                selectedIconFileNameResource.setType(1);
                selectedIconFileNameResource.setBasePath(mapBundleInstallationPath);
                selectedIconFileNameResource.setValue(selectedIconFileName);
                tab.setSelectedIconFileName(selectedIconFileNameResource);
            } else {
                // The selected icon falls back to the very same resource object as the normal
                // icon. Writing such a tab back therefore emits the icon's value under both icon
                // keys, unless isAppDefault holds for it.
                tab.setSelectedIconFileName(tab.getIconFileName());
            }

            // Access codes stay unset when the key is absent, rather than becoming an empty list.
            JSONList accessCodes = map.getList(FIELD_ACCESS_CODES);
            if (accessCodes != null) {
                tab.setAccessCodes(accessCodes.toStringList());
            }
        }

        return tab;
    }

    @Override
    public JSONMap convert(Tab tab) {
        return createJSONTab(tab);
    }

    /**
     * Each shared field is written only when non-null, and icons only when they are not
     * app-default, so the output omits rather than nulls missing values.
     */
    private JSONMap createJSONTab(Tab tab) {
        JSONMap map = new SimpleJSONMap();

        if (tab.getId() != null)
            map.put(FIELD_ID, tab.getId());

        if (tab.getName() != null)
            map.put(FIELD_NAME, tab.getName().toJSONMap());

        if (tab.getIconFileName() != null && !tab.getIconFileName().isAppDefault())
            map.put(FIELD_ICON_FILE_NAME, tab.getIconFileName().getValue().toJSONMap());

        if (tab.getSelectedIconFileName() != null && !tab.getSelectedIconFileName().isAppDefault())
            map.put(FIELD_SELECTED_ICON_FILE_NAME, tab.getSelectedIconFileName().getValue().toJSONMap());

        // Tabs of any other Tab subclass get no "type" key and no "parameters", so reading their
        // output back through convert(JSONMap) returns null.
        if (tab instanceof PhotoTab) {
            convertToJSONPhotoTab((PhotoTab) tab, map);
        } else if (tab instanceof HtmlTab) {
            convertToJSONHtmlTab((HtmlTab) tab, map);
        } else if (tab instanceof RSSTab) {
            convertToJSONRSSTab((RSSTab) tab, map);
        } else if (tab instanceof DynamicViewTab) {
            convertToJSONDynamicFormTab((DynamicViewTab) tab, map);
        } else if (tab instanceof AudioTab) {
            map.put(FIELD_TYPE, TYPE_AUDIO);
            // Audio and video share one layout: parameters.files is a list of {"url": {"localUrl":
            // name}} entries.
            map.put(FIELD_PARAMETERS, new SimpleJSONMap(FIELD_FILES, toJSONFiles(((AudioTab) tab).getAudioFilePaths())));
        } else if (tab instanceof VideoTab) {
            map.put(FIELD_TYPE, TYPE_VIDEO);
            map.put(FIELD_PARAMETERS, new SimpleJSONMap(FIELD_FILES, toJSONFiles(((VideoTab) tab).getVideoFilePaths())));
        }

        return map;
    }

    /**
     * Reverses the prefixing done in createAudioTab and createVideoTab. With base "/data/b/", the
     * path "/data/b/s.mp3" becomes "s.mp3", while "/other/s.mp3" does not start with the base and
     * is written whole.
     */
    private JSONList toJSONFiles(Iterable<String> paths) {
        JSONList files = new SimpleJSONList();
        for (String path : paths) {
            String fileName = path;
            if (mapBundleInstallationPath != null && path.startsWith(mapBundleInstallationPath))
                fileName = path.substring(mapBundleInstallationPath.length());
            JSONMap urlMap = new SimpleJSONMap();
            urlMap.put(FIELD_PARAM_URL_LOCAL_URL, fileName);
            JSONMap fileMap = new SimpleJSONMap();
            fileMap.put(FIELD_PARAM_URL, urlMap);
            files.add(fileMap);
        }
        return files;
    }

    /**
     * Writes each photo as its own map and wraps the list as parameters.photos; photos whose
     * fields are all null still appear as empty maps, keeping list positions.
     */
    private JSONMap convertToJSONPhotoTab(PhotoTab tab, JSONMap map) {
        map.put(FIELD_TYPE, TYPE_PHOTO);

        JSONList photos = new SimpleJSONList();
        for (Photo photo : tab.getPhotos()) {
            JSONMap photoMap = new SimpleJSONMap();

            if (photo.getResource() != null) {
                ExternalResource resource = photo.getResource();
                String urlFieldName = null;
                // A resource that is neither a filename nor a URL gets no "url" entry, although
                // its credits and description are still written.
                if (resource.isFilename())
                    urlFieldName = FIELD_PARAM_URL_LOCAL_URL;
                else if (resource.isUrl())
                    urlFieldName = FIELD_PARAM_URL_URL;

                if (urlFieldName != null) {
                    // The nested key is either "localUrl" or "url", mirroring the url-map shapes
                    // that createExternalResource reads back.
                    JSONMap resourceMap = new SimpleJSONMap(urlFieldName, resource.getValue().toJSONMap());
                    photoMap.put(FIELD_PARAM_URL, resourceMap);
                }
            }

            if (photo.getCredits() != null)
                photoMap.put(FIELD_PARAM_CREDITS, photo.getCredits().toJSONMap());

            if (photo.getDescription() != null)
                photoMap.put(FIELD_PARAM_DESCRIPTION, photo.getDescription().toJSONMap());

            photos.add(photoMap);
        }

        map.put(FIELD_PARAMETERS, new SimpleJSONMap(FIELD_PHOTOS, photos));

        return map;
    }

    private PhotoTab createPhotoTab(JSONMap map) {
        PhotoTab tab = new PhotoTab();

        // Without a parameters map the tab is returned with whatever photo list PhotoTab starts
        // with.
        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        if (parameters != null) {
            JSONList photos = parameters.getList(FIELD_PHOTOS);
            Photo photo;
            JSONMap photoMap;
            for (int i = 0; i < photos.size(); i++) {
                photoMap = photos.getMap(i);
                photo = new Photo();
                // Each photo's resource comes from the same parser the HTML tab uses, so a photo
                // may give its image either as "filename" or as a "url" entry.
                photo.setResource(createExternalResource(photoMap));
                photo.setCredits(getStringMultiValue(photoMap, FIELD_PARAM_CREDITS, null));
                photo.setDescription(getStringMultiValue(photoMap, FIELD_PARAM_DESCRIPTION, null));

                tab.getPhotos().add(photo);
            }
        }

        return tab;
    }

    /**
     * Only entries shaped {"url": {"localUrl": name}} contribute; entries lacking either level are
     * skipped silently. Each name is prefixed with the bundle path, so "s.mp3" under base
     * "/data/b/" becomes "/data/b/s.mp3".
     */
    private AudioTab createAudioTab(JSONMap map) {
        AudioTab tab = new AudioTab();

        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        if (parameters != null) {
            JSONList files = parameters.getList(FIELD_FILES);
            JSONMap file;

            for (int i = 0; i < files.size(); i++) {
                file = files.getMap(i);

                JSONMap urlMap = file.getMap(FIELD_PARAM_URL);
                if (urlMap != null) {
                    String audioFileName = urlMap.getString(FIELD_PARAM_URL_LOCAL_URL);
                    if (audioFileName != null) {
                        tab.getAudioFilePaths().add(mapBundleInstallationPath + audioFileName);
                    }
                }
            }

        }

        return tab;
    }

    /**
     * Same parsing as createAudioTab, collecting into the video path list.
     */
    private VideoTab createVideoTab(JSONMap map) {
        VideoTab tab = new VideoTab();

        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        if (parameters != null) {
            JSONList files = parameters.getList(FIELD_FILES);
            JSONMap file;

            for (int i = 0; i < files.size(); i++) {
                file = files.getMap(i);

                JSONMap urlMap = file.getMap(FIELD_PARAM_URL);
                if (urlMap != null) {
                    String videoFileName = urlMap.getString(FIELD_PARAM_URL_LOCAL_URL);
                    if (videoFileName != null) {
                        tab.getVideoFilePaths().add(mapBundleInstallationPath + videoFileName);
                    }
                }
            }

        }

        return tab;
    }

    /**
     * An RSS tab with no URL still writes an empty parameters map, so the type survives a round
     * trip.
     */
    private void convertToJSONRSSTab(RSSTab tab, JSONMap map) {
        map.put(FIELD_TYPE, TYPE_RSS);

        JSONMap parameters = new SimpleJSONMap();

        if (tab.getUrl() != null)
            parameters.put(FIELD_PARAM_URL, tab.getUrl().toJSONMap());

        map.put(FIELD_PARAMETERS, parameters);
    }

    /**
     * The URL is read as a multi-value directly under parameters.url, unlike HTML and photo tabs,
     * which nest it one level deeper.
     */
    private RSSTab createRSSTab(JSONMap map) {
        RSSTab tab = new RSSTab();

        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        if (parameters != null) {
            tab.setUrl(getStringMultiValue(parameters, FIELD_PARAM_URL, null));
        }

        return tab;
    }

    /**
     * The resource is written as url.localUrl or url.url; a resource that is neither is dropped,
     * leaving no URL in parameters.
     */
    private void convertToJSONHtmlTab(HtmlTab tab, JSONMap map) {
        map.put(FIELD_TYPE, TYPE_HTML);

        JSONMap parameters = new SimpleJSONMap();

        if (tab.getResource() != null) {
            if (tab.getResource().isFilename()) {
                JSONMap urlMap = new SimpleJSONMap();
                urlMap.put(FIELD_PARAM_URL_LOCAL_URL, tab.getResource().getValue().toJSONMap());
                parameters.put(FIELD_PARAM_URL, urlMap);
            } else if (tab.getResource().isUrl()) {
                JSONMap urlMap = new SimpleJSONMap();
                urlMap.put(FIELD_PARAM_URL_URL, tab.getResource().getValue().toJSONMap());
                parameters.put(FIELD_PARAM_URL, urlMap);
            }
        }

        if (tab.getInsetsCorrection() != null) {
            parameters.put(FIELD_PARAM_INSETS_CORRECTION, toJSON(tab.getInsetsCorrection()));
        }

        // Both flags are written only when true, because the reader defaults each to false.
        if (tab.isRedirectNavigationToDefaultBrowser())
            parameters.put(FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER, true);
        // isDetail sits on the outer tab map, not inside parameters, and createHtmlTab reads it
        // from the same place.
        if (tab.isDetail())
            map.put(FIELD_IS_DETAIL, true);

        map.put(FIELD_PARAMETERS, parameters);
    }

    private HtmlTab createHtmlTab(JSONMap map) {
        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        // parameters may be null here; createExternalResource then returns a resource with no type
        // or value set, so the tab is still built.
        ExternalResource resource = createExternalResource(parameters);
        HtmlTab tab = null;

        // The resource is null only when parameters holds an empty "filename"; then no HtmlTab is
        // built and convert returns null for the whole tab.
        if (resource != null) {
            tab = new HtmlTab();
            tab.setResource(resource);

            tab.setInsetsCorrection(getRect(parameters, FIELD_PARAM_INSETS_CORRECTION, null));
            tab.setRedirectNavigationToDefaultBrowser(getBoolean(parameters, FIELD_PARAM_REDIRECT_NAVIGATION_TO_DEFAULT_BROWSER, false));
            tab.setDetail(getBoolean(map, FIELD_IS_DETAIL, false));
        }

        return tab;
    }

    /**
     * The view id is stored as a plain string, not a multi-value, matching createDynamicFormTab.
     */
    private void convertToJSONDynamicFormTab(DynamicViewTab tab, JSONMap map) {
        map.put(FIELD_TYPE, TYPE_DYNAMIC_VIEW);

        JSONMap parameters = new SimpleJSONMap();

        if (tab.getDynamicViewId() != null)
            parameters.put(FIELD_DYNAMIC_VIEW_ID, tab.getDynamicViewId());

        map.put(FIELD_PARAMETERS, parameters);
    }

    private DynamicViewTab createDynamicFormTab(JSONMap map) {
        DynamicViewTab tab = new DynamicViewTab();

        JSONMap parameters = map.getMap(FIELD_PARAMETERS);
        if (parameters != null) {
            tab.setDynamicViewId(getString(parameters, FIELD_DYNAMIC_VIEW_ID, null));
        }

        return tab;
    }

    /**
     * Lookup order: a "filename" multi-value first, then "url". A url map is tried as url.url,
     * then url.localUrl, then as the multi-value itself. Type 1 is set for filename and localUrl,
     * type 0 for the url forms. The bundle base path is set even on URL resources.
     */
    private ExternalResource createExternalResource(JSONMap map) {
        ExternalResource resource = new ExternalResource();
        resource.setBasePath(mapBundleInstallationPath);

        MultiValue<String> filename = getStringMultiValue(map, FIELD_PARAM_FILENAME, null);
        if (filename != null) {
            // An empty filename rejects the resource outright; callers treat null as no resource.
            if (filename.isEmpty())
                return null;
            resource.setType(1);
            resource.setValue(filename);
        } else {
            // With no filename and no usable "url", the resource is returned with only its base
            // path set.
            if (map != null) {
                Object urlObj = map.get(FIELD_PARAM_URL);
                if (urlObj != null) {
                    if (urlObj instanceof JSONMap) {
                        JSONMap urlMap = (JSONMap) urlObj;
                        MultiValue<String> url = getStringMultiValue(urlMap, FIELD_PARAM_URL_URL, null);
                        if (url != null) {
                            // url.url is checked before url.localUrl, so a map holding both yields
                            // type 0 with the url value.
                            resource.setType(0);
                            resource.setValue(url);
                        } else {
                            MultiValue<String> localUrl = getStringMultiValue(urlMap, FIELD_PARAM_URL_LOCAL_URL, null);
                            if (localUrl != null) {
                                resource.setType(1);
                                resource.setValue(localUrl);
                            } else {
                                resource.setType(0);
                                // Here the whole url map is read as a multi-value from the outer
                                // map, for when it holds values directly rather than under url or
                                // localUrl.
                                resource.setValue(getStringMultiValue(map, FIELD_PARAM_URL, null));
                            }
                        }
                    } else {
                        // plain string URL
                        resource.setType(0);
                        // A bare string becomes a single-value MultiValue, taking type 0 like the
                        // url.url form.
                        resource.setValue(new MultiValue<String>((String) urlObj));
                    }
                }
            }
        }

        return resource;
    }
}
