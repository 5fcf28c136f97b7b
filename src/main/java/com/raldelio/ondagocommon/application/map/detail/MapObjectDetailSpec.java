/*
 * Adapts one map element and its MapObject into the DetailSpec view model that a detail screen
 * reads: header, pictograms, an ordered list of DetailInfo rows, action flags and rating data.
 * Most getters read straight from the MapObject. getInfos builds the rows once from tabs, trail
 * and place information, free-form infos, the description and custom sections, then caches them in
 * detailInfos. Localised values are resolved through the ResourceManager or picked by the
 * SettingsManager's content display language, and bitmaps come from the GenericBitmapFactory.
 * Rating details come from two chained asynchronous Firestore reads: first whether the signed-in
 * user already reviewed the element, then the aggregated review document.
 */
package com.raldelio.ondagocommon.application.map.detail;

import com.raldelio.ondagocommon.application.mapobject.MapObjectDetailResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.MapObjectMapElement;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapObjectSection;
import com.raldelio.ondagocommon.model.MapObjectSectionContent;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.PictogramsMapping;
import com.raldelio.ondagocommon.model.PlaceInformation;
import com.raldelio.ondagocommon.model.TrailInformation;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.model.tab.AudioTab;
import com.raldelio.ondagocommon.model.tab.HtmlTab;
import com.raldelio.ondagocommon.model.tab.Photo;
import com.raldelio.ondagocommon.model.tab.PhotoTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.raldelio.ondagocommon.model.tab.VideoTab;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.ObservableList;
import com.raldelio.ondagocommon.resource.CommonResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandler;
import com.raldelio.ondagocommon.ui.controller.detail.FormHandlerFactory;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The type parameter ties getData to MapObjectMapElement; the annotation and shape checks further
 * down test this same element against other runtime types.
 */
public class MapObjectDetailSpec implements DetailSpec<MapObjectMapElement> {

    /**
     * All object data comes from here: getMapObject, getId, status, location and the draggable
     * flag all go through this element.
     */
    private final MapObjectMapElement mapElement;

    /**
     * May be null. loadRatingDetails then uses "ondago" in its Firestore paths, but getFormHandler
     * passes the raw value on.
     */
    private  final String publisherId;
    /**
     * Also a path segment for pictogram mapping files under the bundles installation path.
     */
    private final String mapBundleId;
    private final String mapId;

    private final String evoualaApplicationId;
    private final String evoualaServerName;



    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final GenericBitmapFactory bitmapFactory;
    private final SettingsManager settingsManager;
    private final FileManager fileManager;
    private final FirebaseManager firebaseManager;
    private final AuthenticationManager authenticationManager;
    private final FormHandlerFactory formHandlerFactory;
    /**
     * Read only by isCheckInActionAvailable in simplified mode.
     */
    private final boolean isPrivate;
    /**
     * Used to build the PredicateProcessor that evaluates pictogram mapping predicates.
     */
    private final TokenResolver tokenResolver;
    /**
     * Lazily filled row cache; null means the rows are not built yet. Once built it is returned as
     * is, so a language or content change after the first getInfos call is not reflected.
     */
    private List<DetailInfo> detailInfos;

    public MapObjectDetailSpec(MapObjectMapElement mapElement,
                               String publisherId,
                               String mapBundleId, String mapId,
                               String evoualaApplicationId,
                               String evoualaServerName,
                               ResourceManager resourceManager,
                               ApplicationConfiguration appConfig,
                               GenericBitmapFactory bitmapFactory,
                               SettingsManager settingsManager,
                               FileManager fileManager,
                               FirebaseManager firebaseManager,
                               AuthenticationManager authenticationManager,
                               FormHandlerFactory formHandlerFactory,
                               boolean isPrivate,
                               TokenResolver tokenResolver) {
        this.mapElement = mapElement;
        this.publisherId = publisherId;

        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.evoualaApplicationId = evoualaApplicationId;
        this.evoualaServerName = evoualaServerName;

        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.bitmapFactory = bitmapFactory;
        this.settingsManager = settingsManager;
        this.fileManager = fileManager;
        this.firebaseManager = firebaseManager;
        this.authenticationManager = authenticationManager;
        this.formHandlerFactory = formHandlerFactory;
        this.isPrivate = isPrivate;
        this.tokenResolver = tokenResolver;
    }

    public boolean isPrivateMap() {
        return isPrivate;
    }

    public MapObject getMapObject() {
        return this.mapElement.getMapObject();
    }

    @Override
    public MapObjectMapElement getData() {
        return this.mapElement;
    }

    @Override
    public String getId() {
        return this.mapElement.getId();
    }

    @Override
    public String getPublisherId() {
        return this.publisherId;
    }

    @Override
    public String getMapBundleId() {
        return this.mapBundleId;
    }

    @Override
    public String getEvoualaApplicationId() {
        return evoualaApplicationId;
    }

    @Override
    public String getEvoualaServerName() {
        return evoualaServerName;
    }

    @Override
    public String getMapId() {
        return this.mapId;
    }

    @Override
    public Color getHeaderColor() {
        MapObject mapObject = getMapObject();
        // Null when the element carries no MapObject, and isHeaderVisible then depends on the
        // header text alone.
        return mapObject != null ? mapObject.getAccentColor() : null;
    }

    /*
    Qualifier label
     */
    @Override
    public String getHeaderText() {
        MapObject mapObject = getMapObject();
        // The qualifier label can be a localised key or value, so it is resolved through the
        // ResourceManager; the result is null without a MapObject.
        return mapObject != null ? this.resourceManager.getString(mapObject.getQualifierLabel()) : null;
    }

    @Override
    public GenericBitmap getHeaderIcon() {
        MapObject mapObject = getMapObject();
        // Sources are tried in a fixed priority: in-memory bitmap, then URL, then local file. The
        // first non-null source wins and the rest are ignored.
        if (mapObject.getIconBitmap() != null) {
            // The bitmap is resized with a target of 100, and the URL branch likewise asks for 100
            // by 100.
            return bitmapFactory.resizeImage(mapObject.getIconBitmap(), 100);
        } else if (mapObject.getIconUrl() != null) {
            // The URL and the filename may be localised, so both go through the ResourceManager
            // before loading.
            String realIconUrl = resourceManager.getString(mapObject.getIconUrl());
            return bitmapFactory.createFromUrl(realIconUrl, 100, 100, false, true, null);
        } else if (mapObject.getIconFilename() != null) {
            String realIconUrl = resourceManager.getString(mapObject.getIconFilename());
            return bitmapFactory.createFromLocalFile(realIconUrl, false);
        }
        // An object with no icon source at all gets null.
        return null;
    }

    @Override
    public List<GenericBitmap> getPictograms() {
        // A fresh list is built on every call, and every bitmap is loaded again; nothing is cached
        // here.
        List<GenericBitmap> result = new ArrayList<>();

        MapObject mapObject = getMapObject();
        // Without a MapObject the result is an empty list, not null.
        if (mapObject != null) {
            if (mapObject.getPictograms() != null && mapObject.getPictograms().size() > 0) {
                // First we add standard pictograms
                GenericBitmap pictogram;
                for (ExternalResource res : mapObject.getPictograms()) {
                    // Each standard pictogram path is resolved for the content display language.
                    String localFile = res.getFullPath(settingsManager.getContentDisplayLanguage());
                    pictogram = bitmapFactory.createFromLocalFile(localFile, false);
                    result.add(pictogram);
                }
            }

            // Then we add pictograms from mappings
            List<PictogramsMapping> mappings = mapObject.getPictogramsMappings();
            if (mappings != null && mappings.size() > 0) {
                // One processor serves all mappings, and each predicate is evaluated against the
                // MapObject itself.
                PredicateProcessor pp = new PredicateProcessor(tokenResolver);
                for (PictogramsMapping mapping : mappings) {
                    if (pp.isTrueForValue(mapping.getPredicate(), mapObject)) {
                        // Mapping URLs are relative to the bundle folder. For example, url
                        // pics/ramp.png in bundle b1 becomes <installation path>/b1/pics/ramp.png.
                        String localFile = fileManager.getFileLocator().bundlesInstallationPath() + "/" + mapBundleId + "/" + mapping.getUrl();
                        GenericBitmap pictogram = bitmapFactory.createFromLocalFile(localFile, false);
                        result.add(pictogram);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public MultiValue<String> getName() {
        MapObject mapObject = getMapObject();
        return mapObject != null ? mapObject.getName() : null;
    }

    @Override
    public MultiValue<String> getSummary() {
        // Built from the element's own summary, not from the MapObject.
        return buildSummary();
    }

    @Override
    public List<MapObjectStatus> getStatus() {
        return this.mapElement.getStatus();
    }

    @Override
    public List<DetailInfo> getInfos() {
        // Rows are built only on the first call. Every later call, including the one made by
        // getFormHandler, returns the same cached list.
        if (this.detailInfos == null) {
            this.detailInfos = new ArrayList<>();

            DetailInfo detailInfo;
            MapObject mapObject = getMapObject();

            GenericBitmap bitmap;
            String fullPath;
            String url;
            String id;
            DetailInfo.Type type;

            // Tabs are processed first so that media and detail HTML rows come before the
            // information rows.
            if (mapObject.getTabs() != null && mapObject.getTabs().size() > 0) {
                for (Tab currentTab : mapObject.getTabs()) {
                    if (currentTab instanceof PhotoTab) {
                        PhotoTab tab = (PhotoTab) currentTab;
                        List<GenericBitmap> bitmaps = new ArrayList<>();

                        for (Photo p : tab.getPhotos()) {
                            ExternalResource r = p.getResource();

                            if (r != null) {

                                bitmap = null;
                                // Filename resources load from disk, and URL resources load from
                                // the network at natural size (0, 0). A resource that is neither,
                                // or whose load returns null, is skipped, so the gallery holds
                                // only real bitmaps.
                                if (r.isFilename()) {
                                    fullPath = p.getResource().getFullPath(settingsManager.getContentDisplayLanguage());
                                    bitmap = bitmapFactory.createFromLocalFile(fullPath, false);
                                } else if (r.isUrl()) {
                                    url = r.getUrl(settingsManager.getContentDisplayLanguage());
                                    bitmap = bitmapFactory.createFromUrl(url, 0, 0, false, true, null);
                                }

                                if (bitmap != null) {
                                   bitmaps.add(bitmap);
                                }
                            }
                        }

                        // A photo tab with no loadable photo still produces an IMAGES row, with an
                        // empty list.
                        detailInfo = new DetailInfo(tab.getId(), DetailInfo.Type.IMAGES, null, new ObservableList<>(bitmaps));

                        // Images go first
                        if (detailInfos.size() == 0) {
                            detailInfos.add(detailInfo);
                        } else {
                            // Each later photo tab is inserted at index 0, which reverses the
                            // gallery order: photo tabs A then B give [B, A, other rows...].
                            detailInfos.add(0, detailInfo);
                        }

                    } else if (currentTab instanceof AudioTab) {

                        for (String audioFilePath : ((AudioTab) currentTab).getAudioFilePaths()) {
                            // Each audio file becomes its own row with a random UUID id, so these
                            // ids change every time the list is built.
                            detailInfo = new DetailInfo(UUID.randomUUID().toString(), DetailInfo.Type.AUDIO, null, audioFilePath);
                            detailInfos.add(detailInfo);
                        }

                    } else if (currentTab instanceof VideoTab) {

                        for (String videoFilePath : ((VideoTab) currentTab).getVideoFilePaths()) {
                            // Video files follow the same one-row-per-file pattern with random
                            // ids.
                            detailInfo = new DetailInfo(UUID.randomUUID().toString(), DetailInfo.Type.VIDEO, null, videoFilePath);
                            detailInfos.add(detailInfo);
                        }

                    } else if (currentTab instanceof HtmlTab) {
                        HtmlTab htmlTab = (HtmlTab) currentTab;
                        // Only HTML tabs flagged as detail and backed by a resource become rows,
                        // loaded in the display language. All HTML tabs are also scanned for
                        // contact fields by mergeHTMLTabsWithPlaceInformation.
                        if (htmlTab.isDetail()) {
                            if (htmlTab.getResource() != null) {
                                String fPath = htmlTab.getResource().getFullPath(settingsManager.getContentDisplayLanguage());
                                String html = this.fileManager.loadTextFile(fPath);
                                detailInfo = new DetailInfo(currentTab.getId(), DetailInfo.Type.HTML, null, html);
                                this.detailInfos.add(detailInfo);
                            }
                        }
                    }
                }
            }

            TrailInformation trailInformation = mapObject.getTrailInformation();
            // Place information is enriched from labelled cells in HTML tabs, and it can be
            // created here even when the MapObject has none.
            PlaceInformation placeInformation =  mergeHTMLTabsWithPlaceInformation(mapObject.getPlaceInformation(), mapObject.getTabs());

            // One shared "info_section" heading goes before the trail, place and free-form info
            // rows whenever any of the three exists.
            if ((trailInformation != null) || (placeInformation != null) || (mapObject.getInfos() != null && mapObject.getInfos().size() > 0)) {
                DetailInfo section = new DetailInfo("info_section", DetailInfo.Type.SECTION, DetailResources.INFORMATION_SECTION.toMultiValue(), null);
                this.detailInfos.add(section);
            }


            if (trailInformation != null) {
                // Zero values count as absent, so a flat trail with a gain of 0 gets no gain row.
                // Duration needs a strictly positive value.
                if (trailInformation.getElevationData() != null && trailInformation.getElevationData().size() > 0) {
                    this.detailInfos.add(new DetailInfo("elevationData", DetailInfo.Type.ELEVATION_GRAPH, DetailResources.ELEVATION.toMultiValue(), trailInformation.getElevationData()));
                }
                if (trailInformation.getElevationGain() != 0) {
                    this.detailInfos.add(new DetailInfo("elevationGain", DetailInfo.Type.ELEVATION, DetailResources.ELEVATION_GAIN.toMultiValue(), trailInformation.getElevationGain()));
                }
                if (trailInformation.getElevationLoss() != 0) {
                    this.detailInfos.add(new DetailInfo("elevationLoss", DetailInfo.Type.ELEVATION, DetailResources.ELEVATION_LOSS.toMultiValue(), trailInformation.getElevationLoss()));
                }
                if (trailInformation.getLength() != 0) {
                    this.detailInfos.add(new DetailInfo("length", DetailInfo.Type.DISTANCE, DetailResources.LENGTH.toMultiValue(), trailInformation.getLength()));
                }
                if (trailInformation.getDifficulty() != null) {
                    // Difficulty, direction and type labels are resolved to display strings now,
                    // not at render time.
                    this.detailInfos.add(new DetailInfo("difficulty", DetailInfo.Type.STRING, DetailResources.DIFFICULTY.toMultiValue(), this.resourceManager.getString(trailInformation.getDifficulty().getLabel())));
                }
                if (trailInformation.getDirection() != null) {
                    this.detailInfos.add(new DetailInfo("direction", DetailInfo.Type.STRING, DetailResources.DIRECTION.toMultiValue(), this.resourceManager.getString(trailInformation.getDirection().getLabel())));
                }
                if (trailInformation.getType() != null) {
                    this.detailInfos.add(new DetailInfo("type", DetailInfo.Type.STRING, DetailResources.TYPE.toMultiValue(), this.resourceManager.getString(trailInformation.getType().getLabel())));
                }
                if (trailInformation.getDuration() > 0) {
                    this.detailInfos.add(new DetailInfo("duration", DetailInfo.Type.DURATION, DetailResources.DURATION.toMultiValue(), trailInformation.getDuration()));
                }
            }

            if (placeInformation != null) {
                if (placeInformation.getLocation() != null) {
                    // A location at exactly (0, 0) is treated as unset and is replaced by the
                    // MapObject's own location when it has one.
                    if (mapObject.getLocation() != null && placeInformation.getLocation().getLatitude() == 0f && placeInformation.getLocation().getLongitude() == 0) {
                        placeInformation.setLocation(mapObject.getLocation());
                    }
                    // Rounds to seven decimals. For example, 45.123456789 times 1E07 is
                    // 451234567.89, which rounds to 451234568 and divides back to 45.1234568. The
                    // row value is the text "lat, lng".
                    double locationLatitude = Math.round(placeInformation.getLocation().getLatitude() * 1E07) / 1E07;
                    double locationLongitude = Math.round(placeInformation.getLocation().getLongitude() * 1E07) / 1E07;
                    this.detailInfos.add(new DetailInfo("location", DetailInfo.Type.STRING, DetailResources.COORDINATES.toMultiValue(), locationLatitude + ", " + locationLongitude));
                }
                if (placeInformation.getAddress() != null) {
                    this.detailInfos.add(new DetailInfo("address", DetailInfo.Type.STRING, DetailResources.ADDRESS.toMultiValue(), placeInformation.getAddress()));
                }
                if (placeInformation.getUrl() != null) {
                    this.detailInfos.add(new DetailInfo("webSite", DetailInfo.Type.URL, DetailResources.WEB_SITE.toMultiValue(), placeInformation.getUrl()));
                }
                if (placeInformation.getPhone() != null) {
                    this.detailInfos.add(new DetailInfo("phone", DetailInfo.Type.PHONE, DetailResources.PHONE.toMultiValue(), placeInformation.getPhone()));
                }
                if (placeInformation.getPhoneAlternate() != null) {
                    this.detailInfos.add(new DetailInfo("phoneAlternate", DetailInfo.Type.PHONE, DetailResources.ALTERNATE_PHONE.toMultiValue(), placeInformation.getPhoneAlternate()));
                }
                if (placeInformation.getPhoneTollFree() != null) {
                    this.detailInfos.add(new DetailInfo("phoneTollFree", DetailInfo.Type.PHONE, DetailResources.TOLL_FREE_PHONE.toMultiValue(), placeInformation.getPhoneTollFree()));
                }
                if (placeInformation.getEmail() != null) {
                    // TODO: multi value ?
                    this.detailInfos.add(new DetailInfo("email", DetailInfo.Type.EMAIL, DetailResources.EMAIL.toMultiValue(), placeInformation.getEmail()));
                }
                if (placeInformation.isAccessible()) {
                    // Only a true flag produces a row, and its value is the YES text in the
                    // display language; a false flag shows nothing.
                    this.detailInfos.add(new DetailInfo("accessible", DetailInfo.Type.STRING, DetailResources.ACCESSIBLE.toMultiValue(), DetailResources.YES.get(this.settingsManager.getContentDisplayLanguage())));
                }
                if (placeInformation.getFacebook() != null) {
                    // TODO: multi values ?
                    this.detailInfos.add(new DetailInfo("facebook", DetailInfo.Type.URL, DetailResources.FACEBOOK_SITE.toMultiValue(), placeInformation.getFacebook()));
                }
                if (placeInformation.getTwitter() != null) {
                    // TODO: multi values ?
                    this.detailInfos.add(new DetailInfo("twitter", DetailInfo.Type.URL, DetailResources.TWITTER_SITE.toMultiValue(), placeInformation.getTwitter()));
                }
                if (placeInformation.getLinkedIn() != null) {
                    // TODO: multi values ?
                    this.detailInfos.add(new DetailInfo("linkedin", DetailInfo.Type.URL, DetailResources.LINKED_IN_SITE.toMultiValue(), placeInformation.getLinkedIn()));
                }
            }

            if (mapObject.getInfos() != null && mapObject.getInfos().size() > 0) {
                for (Info info : mapObject.getInfos()) {
                    // Infos without an id get a random UUID.
                    id = info.getId();
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                    }
                    // Unknown or null type names fall back to a plain STRING row.
                    type = DetailInfo.Type.fromString(info.getType());
                    if (type == null) {
                        type = DetailInfo.Type.STRING;
                    }

                    Object value;
                    // An IMAGES info with a non-empty value in the display language is treated as
                    // an image URL and loaded into a one-element bitmap list. Any other info has
                    // its value resolved as localised text.
                    if (DetailInfo.Type.IMAGES.equals(type) && (info.getValue() != null) && !info.getValue().get(this.settingsManager.getContentDisplayLanguage()).isEmpty()) {
                        value = ArrayUtils.newList(bitmapFactory.createFromUrl(info.getValue().get(this.settingsManager.getContentDisplayLanguage()), 0, 0, false, true, null));
                    } else {
                        value = this.resourceManager.getString(info.getValue());
                    }

                    // Only these free-form rows carry the info's hidden flag; every other row uses
                    // the four-argument constructor.
                    detailInfo = new DetailInfo(id, type, info.getName(), value, info.isHidden());
                    this.detailInfos.add(detailInfo);
                }
            }

            if (mapObject.getDescription() != null || mapObject.getHtmlDescription() != null) {
                // The description gets its own heading row, with an id built from the MapObject
                // id, for example o7_descriptionSection.
                DetailInfo sectionTitle = new DetailInfo(mapObject.getId() + "_descriptionSection", DetailInfo.Type.SECTION, MapObjectDetailResources.DESCRIPTION.toMultiValue(), null);
                this.detailInfos.add(sectionTitle);

                if (mapObject.getDescription() != null) {
                    String realDesc = this.resourceManager.getString(mapObject.getDescription());
                    // Plain description text is promoted to HTML when it starts with < and ends
                    // with >, as in "<p>Hi</p>". The description wins over htmlDescription when
                    // both exist.
                    if (realDesc != null && realDesc.startsWith("<") && realDesc.endsWith(">")) {
                        detailInfo = new DetailInfo(mapObject.getId() + "_description", DetailInfo.Type.HTML, null, realDesc);
                    } else {
                        detailInfo = new DetailInfo(mapObject.getId() + "_description", DetailInfo.Type.STRING, null, realDesc);
                    }
                    this.detailInfos.add(detailInfo);
                } else if (mapObject.getHtmlDescription() != null) {
                    detailInfo = new DetailInfo(mapObject.getId() + "_description", DetailInfo.Type.HTML, null, this.resourceManager.getString(mapObject.getHtmlDescription()));
                    this.detailInfos.add(detailInfo);
                }
            }

            // TODO: multi title
            if (mapObject.getSections() != null) {
                // Custom sections
                for (MapObjectSection mapObjectSection : mapObject.getSections()) {

                    // A titled section adds its own heading. An untitled one adds the generic
                    // information heading only when no row exists yet, so the list never starts
                    // without a heading.
                    if (mapObjectSection.isShowTitle() && (mapObjectSection.getTitle() != null)) {
                        DetailInfo section = new DetailInfo(mapObjectSection.getId() + "_title", DetailInfo.Type.SECTION, mapObjectSection.getTitle(), null);
                        this.detailInfos.add(section);
                    } else if (detailInfos.size() == 0) {  // Start with a generic section title
                        DetailInfo section = new DetailInfo("info_section", DetailInfo.Type.SECTION, DetailResources.INFORMATION_SECTION.toMultiValue(), null);
                        this.detailInfos.add(section);
                    }

                    if (MapObjectSection.Type.TEXT.equals(mapObjectSection.getType())) {
                        // Simple text
                        // TODO: multi value
                        if (mapObjectSection.getContent() != null) {
                            // Each content entry becomes a STRING row holding its raw MultiValue,
                            // and all entries of one section share the id <sectionId>_value.
                            for (MapObjectSectionContent content : mapObjectSection.getContent()) {
                                detailInfo = new DetailInfo(mapObjectSection.getId() + "_value", DetailInfo.Type.STRING, null, content.getValue());
                                this.detailInfos.add(detailInfo);
                            }
                        } else if (mapObjectSection.getHtmlText() != null) {
                            // htmlText is used only when the section has no content list at all.
                            detailInfo = new DetailInfo(mapObjectSection.getId() + "_value", DetailInfo.Type.HTML, null, this.resourceManager.getString(mapObjectSection.getHtmlText()));
                            this.detailInfos.add(detailInfo);
                        }
                    } else if (MapObjectSection.Type.TABLE.equals(mapObjectSection.getType())) {
                        // Table: label / value pairs
                        if (mapObjectSection.getContent() != null) {
                            // Content is read as consecutive label/value pairs, two entries per
                            // step: entries 0 and 1 form the first row, entries 2 and 3 the
                            // second.
                            for (int i = 0; i < mapObjectSection.getContent().size(); i += 2) {
                                MapObjectSectionContent label = mapObjectSection.getContent().get(i);
                                MapObjectSectionContent value = mapObjectSection.getContent().get(i + 1);

                                // Reset for each pair. A value type matched by no case below
                                // leaves both the row type and the row value null.
                                type = null;
                                Object sectionValue = null;

                                // Value types map onto display types: DATE, DATE_TIME and TIME all
                                // become DATE_TIME, and LENGTH and DISTANCE become DISTANCE.
                                // PHONE, TEXT and URL keep every language through
                                // buildStringMultiValue; the other cases take only the
                                // display-language value.
                                switch (value.getType()) {
                                    case BOOLEAN: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        // Anything other than a Boolean, including null, is
                                        // displayed as NO.
                                        if (sectionValue instanceof Boolean) {
                                            sectionValue = ((boolean) sectionValue) ? this.resourceManager.getString(CommonResources.YES) : this.resourceManager.getString(CommonResources.NO);
                                        } else {
                                            sectionValue = this.resourceManager.getString(CommonResources.NO);
                                        }
                                        type = DetailInfo.Type.STRING;
                                        break;
                                    }
                                    case DATE: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DATE_TIME;
                                        break;
                                    }
                                    case DATE_TIME: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DATE_TIME;
                                        break;
                                    }
                                    case DISTANCE: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DISTANCE;
                                        break;
                                    }
                                    case DURATION: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DURATION;
                                        break;
                                    }
                                    case ELEVATION: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.ELEVATION;
                                        break;
                                    }
                                    case EMAIL: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.EMAIL;
                                        break;
                                    }
                                    case LENGTH: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DISTANCE;
                                        break;
                                    }
                                    case NUMBER: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        // Numbers are shown through toString, so 12.5 becomes
                                        // "12.5"; null stays null.
                                        sectionValue = sectionValue != null ? sectionValue.toString() : null;
                                        type = DetailInfo.Type.STRING;
                                        break;
                                    }
                                    case PHONE: {
                                        sectionValue = buildStringMultiValue(value.getValue());
                                        type = DetailInfo.Type.PHONE;
                                        break;
                                    }
                                    case SPEED: {
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.SPEED;
                                        break;
                                    }
                                    case TEXT: {
                                        sectionValue = buildStringMultiValue(value.getValue());
                                        type = DetailInfo.Type.STRING;
                                        break;
                                    }
                                    case TIME: {
                                        // TODO: multi value ?
                                        sectionValue = value.getValue().get(this.settingsManager.getContentDisplayLanguage());
                                        type = DetailInfo.Type.DATE_TIME;
                                        break;
                                    }
                                    case URL: {
                                        sectionValue = buildStringMultiValue(value.getValue());
                                        type = DetailInfo.Type.URL;
                                        break;
                                    }
                                }

                                // The row id embeds the label's even index, so section s1 gives
                                // s1_0_label, s1_2_label and so on. The label itself is converted
                                // to a string MultiValue.
                                detailInfo = new DetailInfo(mapObjectSection.getId() + "_" + i + "_label", type, this.buildStringMultiValue(label.getValue()), sectionValue);
                                this.detailInfos.add(detailInfo);
                            }
                        }
                    }
                }
            }
        }

        // The cached list instance is returned, the same object on every call.
        return detailInfos;
    }

    @Override
    public boolean isRoutingActionAvailable() {
        // Routing depends only on the global configuration, not on the object.
        return this.appConfig.isRoutingActivated();
    }

    @Override
    public boolean isSubscriptionActionAvailable() {
        // This is a per-object flag, with no parent fallback, unlike reviewability.
        return getData().getMapObject().isSubscribable();
    }

    @Override
    public boolean isCheckInActionAvailable(boolean isSimplifiedMode) {
        // Simplified mode also hides check-in on private maps; otherwise only the configuration
        // decides.
        if (isSimplifiedMode) {
            return appConfig.isCheckInActivated() && !isPrivateMap();
        } else {
            return appConfig.isCheckInActivated();
        }
    }

    @Override
    public boolean isHeaderVisible() {
        // The header is visible when either text or color exists; the icon is not considered.
        return getHeaderText() != null || getHeaderColor() != null;
    }

    @Override
    public boolean isPictogramsVisible() {
        // True only when at least one standard or mapping pictogram was produced.
        return getPictograms() != null && getPictograms().size() > 0;
    }

    @Override
    public String getGoToMapLink() {
        return getMapObject().getLinkTo();
    }

    @Override
    public boolean isEditable() {
        return getData().getMapObject().isEditable();
    }

    @Override
    public boolean isGeometryEditable() {
        // Multi-geometry objects can be edited, but their geometry cannot.
        return isEditable() && !getData().getMapObject().isOfMultiGeometry();
    }

    @Override
    public boolean isDeletable() {
        // Deletion follows the same editable flag as editing.
        return getData().getMapObject().isEditable();
    }

    @Override
    public boolean isReviewable() {
        MapObject mapObject = this.getMapObject();

        // First we check reviewable state
        MapObject.ReviewableState reviewableState = mapObject.getReviewableState();
        // The object's own state is checked first. A null or NOT_SPECIFIED state falls back to the
        // direct parent only, one level up.
        if (reviewableState == null || reviewableState.equals(MapObject.ReviewableState.NOT_SPECIFIED)) {
            MapObject parent = mapObject.getParent();
            if (parent != null) {
                reviewableState = parent.getReviewableState();
            }
        }

        // Only REVIEWABLE gives true. Any other state, or no state after the fallback, gives
        // false.
        if (reviewableState == null) {
            return false;
        } else {
            if (reviewableState.equals(MapObject.ReviewableState.REVIEWABLE)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isAnnotation() {
        return this.mapElement instanceof Annotation;
    }

    @Override
    public boolean isLineShape() {
        // LINE_STRING and MULTI_LINE_STRING count as lines, and an element that is not a Shape is
        // never a line.
        return this.mapElement instanceof Shape && (Shape.Type.LINE_STRING.equals(((Shape) mapElement).getShapeType()) || Shape.Type.MULTI_LINE_STRING.equals(((Shape) mapElement).getShapeType()));
    }

    @Override
    public boolean isPolygonShape() {
        // POLYGON and MULTI_POLYGON count as polygons, and an element that is not a Shape is never
        // a polygon.
        return this.mapElement instanceof Shape && (Shape.Type.POLYGON.equals(((Shape) mapElement).getShapeType()) || Shape.Type.MULTI_POLYGON.equals(((Shape) mapElement).getShapeType()));
    }

    @Override
    public void startEdition() {
        // Edit mode is expressed only through the element's draggable flag, which stopEdition
        // clears again.
        this.mapElement.setDraggable(true);
    }

    @Override
    public void stopEdition() {
        this.mapElement.setDraggable(false);
    }

    @Override
    public String getReviewFormQualifier() {
        MapObject mapObject = this.getMapObject();

        // First we check current form qualifier if exist
        String formQualifier = mapObject.getReviewFormQualifier();

        // As with reviewability, a missing qualifier falls back to the direct parent, and the
        // result is null when neither has one.
        if (formQualifier == null) {
            MapObject parent = mapObject.getParent();
            if (parent != null) {
                formQualifier = parent.getReviewFormQualifier();
            }
        }

        return formQualifier;
    }

    @Override
    public void loadRatingDetails(final RatingLoadedCallback callback) {
        // A null publisher defaults to "ondago" for both Firestore paths used below.
        final String publisherIdToUse = this.publisherId != null ? this.publisherId : "ondago";
        // The aggregate read is chained inside the reviewed-check callback, so it starts only
        // after that check reports. The check itself never fails; it reports false instead.
        isUserReviewedMapObject(publisherIdToUse, new UserReviewedCallback() {
            @Override
            public void handleSuccess(final boolean reviewed) {
                // Path of the aggregate document. For example, publisher p1 and element e9 give
                // /publishers/p1/mapObjectReviews/e9.
                String mobjectReviewPath = "/publishers/" + publisherIdToUse + "/mapObjectReviews/" + mapElement.getId();
                firebaseManager.readDocumentFromFirestore(mobjectReviewPath, new FirebaseManager.FirebaseManagerReadCallback() {
                    @Override
                    public void handleDataChanged(JSON data) {
                        JSONMap reviewMap;

                        if (data instanceof JSONMap) {
                            reviewMap = (JSONMap) data;
                            // Both nbReviews and average must be present. Otherwise, or when the
                            // data is not a map, the callback gets a zero rating, a zero count and
                            // reviewed false, whatever the earlier check found.
                            if (reviewMap.hasValue("nbReviews") && reviewMap.hasValue("average")) {
                                callback.handleSuccess(reviewMap.getDouble("average"), reviewMap.getInt("nbReviews"), reviewed);
                            } else {
                                callback.handleSuccess(0, 0, false);
                            }
                        } else {
                            callback.handleSuccess(0, 0, false);
                        }
                    }

                    @Override
                    public void handleReadFailed(OndagoError error) {
                        // Only a failed aggregate read reaches handleFailure.
                        callback.handleFailure(error);
                    }
                });
            }

        });
    }

    @Override
    public Location getMapElementLocation() {
        // Location reads and writes go straight to the map element.
        return this.mapElement.getLocation();
    }

    @Override
    public void setMapElementLocation(Location location) {
        this.mapElement.setLocation(location);
    }


    /**
     * Fills contact fields from every HTML tab with a resource, detail flag or not, by scanning
     * the loaded HTML for the labels Address:, Email:, Phone: and Website:. Existing values are
     * kept, and the first tab that supplies a field wins. A PlaceInformation is created only once
     * some label yields a value, so with no tabs or no matches the input, possibly null, is
     * returned unchanged.
     */
    private PlaceInformation mergeHTMLTabsWithPlaceInformation(PlaceInformation placeInformation, List<Tab> tabs) {
        if (tabs != null) {
            for (Tab currentTab : tabs) {
                if (currentTab instanceof HtmlTab) {
                    HtmlTab ht = (HtmlTab) currentTab;
                    if (ht.getResource() != null) {
                        String fPath = ht.getResource().getFullPath(settingsManager.getContentDisplayLanguage());
                        String html = this.fileManager.loadTextFile(fPath);
                        if (html != null) {
                            String extractedValue = extractValueFromHTML(html, "Address:");
                            if (extractedValue != null) {
                                if (placeInformation == null) {
                                    placeInformation = new PlaceInformation();
                                }
                                if (placeInformation.getAddress() == null) {
                                    placeInformation.setAddress(extractedValue);
                                }
                            }

                            extractedValue =  extractValueFromHTML(html, "Email:");
                            if (extractedValue != null) {
                                if (placeInformation == null) {
                                    placeInformation = new PlaceInformation();
                                }
                                if (placeInformation.getEmail() == null) {
                                    placeInformation.setEmail(extractedValue);
                                }
                            }

                            extractedValue = extractValueFromHTML(html, "Phone:");
                            if (extractedValue != null) {
                                if (placeInformation == null) {
                                    placeInformation = new PlaceInformation();
                                }
                                if (placeInformation.getPhone() == null) {
                                    placeInformation.setPhone(extractedValue);
                                }
                            }

                            extractedValue = extractValueFromHTML(html, "Website:");
                            if (extractedValue != null) {
                                if (placeInformation == null) {
                                    placeInformation = new PlaceInformation();
                                }
                                if (placeInformation.getUrl() == null) {
                                    placeInformation.setUrl(extractedValue);
                                }
                            }
                        }
                    }
                }
            }
        }

        return placeInformation;
    }

    /**
     * Takes the text from the label up to the next </tr>, drops the label, strips tags and line
     * separators, then trims. For <tr><td>Phone:</td><td>555 0100</td></tr> and label Phone:, this
     * gives </td><td>555 0100</td> and then 555 0100. Returns null when the label or a following
     * </tr> is missing; an empty cell gives an empty string.
     */
    private String extractValueFromHTML(String html, String attribute) {
        int attrIndex = html.indexOf(attribute);
        if (attrIndex >= 0) {
            int endTrIndex = html.indexOf("</tr>", attrIndex);
            if (endTrIndex >= 0) {
                String valueStr = html.substring(attrIndex, endTrIndex);
                valueStr = valueStr.replace(attribute, "");

                // Strip the tags
                int indexStart = valueStr.indexOf("<");
                // Each pass removes the first complete <...> tag and searches again from the
                // start. An unclosed < stops the stripping and stays in the text.
                while (indexStart >= 0) {
                    int indexEnd = valueStr.indexOf(">", indexStart);
                    if (indexEnd >= 0) {
                        valueStr = valueStr.substring(0, indexStart) + valueStr.substring(indexEnd + 1);
                    } else {
                        break;
                    }

                    indexStart = valueStr.indexOf("<");
                }

                // Line separators of the running platform are removed before trimming, so a value
                // spread over several source lines is joined into one.
                valueStr = valueStr.replaceAll(System.lineSeparator(), "").trim();
                return valueStr;
            }
        }

        return null;
    }

    private MultiValue<String> buildSummary() {
        // Uses the element's summary, not the MapObject's; a null summary gives null.
        String summary = this.mapElement.getSummary();
        if (summary != null) {
            return new MultiValue<>(summary);
        } else {
            return null;
        }
    }

    /**
     * Copies each language key together with its value's toString. For example, {en: 42} becomes
     * {en: "42"}. Null input gives null.
     */
    private MultiValue<String> buildStringMultiValue(MultiValue<Serializable> value) {
        if (value != null) {
            MultiValue<String> sectionValue = new MultiValue<>();
            for (String k : value.keySet()) {
                sectionValue.set(k, value.get(k).toString());
            }

            return sectionValue;
        } else {
            return null;
        }
    }

    /**
     * Reports true only when a signed-in, non-anonymous user has a review document at
     * /publishers/<id>/mapObjects/<elementId>/reviews/<uid>. A read failure is reported as false
     * rather than as an error, so the rating flow always goes on.
     */
    private void isUserReviewedMapObject(String publisherId, final UserReviewedCallback callback) {
        AuthenticatedUser authUser = authenticationManager.getAuthenticatedUser();
        if (authUser != null && !authUser.isAnonymous()) {
            firebaseManager.readDocumentFromFirestore("/publishers/" + publisherId + "/mapObjects/" + mapElement.getId() + "/reviews/" + authUser.getUID(), new FirebaseManager.FirebaseManagerReadCallback() {
                @Override
                public void handleReadFailed(OndagoError error) {
                    callback.handleSuccess(false);
                }

                @Override
                public void handleDataChanged(JSON data) {
                    // Any non-null data counts as an existing review.
                    callback.handleSuccess(data != null);
                }
            });
        } else { // No user or anonymous
            callback.handleSuccess(false);
        }
    }

    @Override
    public boolean isUserSuggestionAvailable() {
       // Suggestions need the app feature, a suggestible object, and an object the user cannot
       // edit directly.
       return (appConfig.isUserSuggestionAvailable() && getMapObject().isSuggestible() && !getMapObject().isEditable());
    }

    @Override
    public JSONMap getDefaultProperties() {
        // A new empty map is returned on each call.
        return new SimpleJSONMap();
    }

    @Override
    public <T extends FormModelObject> FormHandler<T> getFormHandler() {
        // Passing getInfos builds the row cache if needed. The untyped handler is cast without a
        // check to the caller's form model type.
        return UnsafeCastUtils.cast(this.formHandlerFactory.createFromOMBFormDataHandler(publisherId, mapBundleId, mapId, mapElement, getInfos()));
    }

    @Override
    public boolean isMoreDetailActionAvailable() {
        // The more-detail action is offered for every map object.
        return true;
    }

    /**
     * One-method callback that lets the review check be chained asynchronously; it has no failure
     * path.
     */
    private interface UserReviewedCallback {
        void handleSuccess(boolean result);
    }
}
