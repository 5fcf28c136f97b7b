/*
 * Feeds one map layer from a data stream: it filters stream elements with an optional predicate,
 * converts them to GeoJSON features and hands them to a listener. Binding starts when a listener
 * is set and ends when it is cleared or the layer is unloaded. Each stream update diffs the
 * stream's active styles against the ones registered last. The listener receives those changes
 * first and then the converted data. Tile-indexed streams skip bulk conversion: the listener is
 * told to invalidate and pulls features per OSM tile instead. A linked Hideable drives the layer's
 * visibility.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.model.Hideable;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStream;
import com.raldelio.ondagocommon.map.stream.MapDataStreamWithActiveStyle;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Predicate;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.utils.OSMUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public abstract class NewMapControlLayer<STREAM_TYPE> {
    public interface StyleHandledCallback {
        void handleDone();
    }

    public interface Converter<TYPE> {
        List<GeoJSONFeature> convert(TYPE obj,
                                     List<Float> zoomStops,
                                     ProjectionProxy proxy,
                                     List<StylePredicate> stylePredicates,
                                     List<StylePredicate> selectedStylePredicates,
                                     List<StylePredicate> statusStylePredicates,
                                     List<NewMapControlStyle> availableStyles,
                                     List<StylePredicate> symbolStylePredicates);
    }

    public interface NewMapControlLayerDataListener {
        void handleData(List<GeoJSONFeature> geoJSONFeatureList);
        void handleStyleNeededLayers(boolean isFillLayerNeeded, List<String> patternLayersToAdd);
        void handleStyles(List<NewMapControlStyle> stylesToAdd,
                          List<NewMapControlStyle> stylesToRemove,
                          StyleHandledCallback callback);
        void handleVisibility(boolean visible);
        void invalidate();
    }

    private final String id;

    private final MapDataStream<STREAM_TYPE> dataStream;
    private final LiveMapDataStream<STREAM_TYPE> selectionDataStream;
    private final ProjectionProxy projectionProxy;
    private final Predicate dataStreamPredicate;

    private final List<StylePredicate> normalStylePredicates;
    private final List<StylePredicate> selectedStylePredicates;
    private final List<StylePredicate> statusStylePredicates;
    private final List<StylePredicate> symbolStylePredicates;

    private final List<NewMapControlStyle> availableStyles;
    private final Converter<STREAM_TYPE> converter;

    private Observer<List<STREAM_TYPE>> changeObserver;
    private Observer<List<STREAM_TYPE>> selectionChangeObserver;

    private boolean visible = true;
    private boolean allowOverlap;

    private List<STREAM_TYPE> lastReceivedValues;

    private NewMapControlLayerDataListener listener;

    private boolean processDataFromStream = true;

    private float opacity = 1;

    private final AsyncManager asyncManager;

    /**
     * Turns a change of the Hideable's "hidden" field into the opposite visibility; changes to
     * other fields are ignored.
     */
    private Observer<ObjectData<?,?>> linkedHideableObserver = new BaseObserver<ObjectData<?, ?>>(this) {
        @Override
        public void next(ObjectData<?, ?> data) {
            if ("hidden".equals(data.getFieldName())) {
                Boolean value = (Boolean)data.getNewValue();
                ((NewMapControlLayer)(getOuter())).setVisible(!value);
            }
        }
    };
    private float padding;
    /**
     * Styles last confirmed by the listener through handleDone; null until a stream with active
     * styles has reported some.
     */
    private List<NewMapControlStyle> currentlyActiveStyles;
    /**
     * Held weakly so the layer does not keep the Hideable reachable; subscription is skipped once
     * the referent has been collected.
     */
    private final WeakReference<Hideable> linkedHideable;

    public NewMapControlLayer(String id,
                              MapDataStream<STREAM_TYPE> dataStream,
                              LiveMapDataStream<STREAM_TYPE> selectionDataStream,
                              ProjectionProxy projectionProxy,
                              Predicate dataStreamPredicate,
                              List<StylePredicate> normalStylePredicates,
                              List<StylePredicate> selectedStylePredicates,
                              List<StylePredicate> statusStylePredicates,
                              List<NewMapControlStyle> availableStyles,
                              List<StylePredicate> symbolStylePredicates,
                              AsyncManager asyncManager,
                              Hideable linkedHideable,
                              Converter<STREAM_TYPE> converter) {
        this.id = id;
        this.dataStream = dataStream;
        this.selectionDataStream = selectionDataStream;
        this.projectionProxy = projectionProxy;
        this.dataStreamPredicate = dataStreamPredicate;
        this.normalStylePredicates = normalStylePredicates;
        this.selectedStylePredicates = selectedStylePredicates;
        this.statusStylePredicates = statusStylePredicates;
        this.availableStyles = availableStyles;
        this.converter = converter;
        this.linkedHideable = new WeakReference<>(linkedHideable);
        this.asyncManager = asyncManager;
        this.symbolStylePredicates = symbolStylePredicates;
    }

    public String getId() {
        return id;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public boolean isAllowOverlap() {
        return allowOverlap;
    }

    public void setAllowOverlap(boolean allowOverlap) {
        this.allowOverlap = allowOverlap;
    }

    public boolean isSupportingOnDemandContent() {
        // Layers without a stream report false, so they take the bulk conversion path in
        // processDataFromStreamAndCallListener.
        return dataStream != null ? dataStream.isIndexedByOSMTile() : false;
    }

    public ProjectionProxy getProjectionProxy() {
        return projectionProxy;
    }

    /**
     * Converts the stream's elements for one tile. The list is copied before filtering, and zoom
     * stops are computed once per tile rather than per element.
     */
    public List<GeoJSONFeature> getFeaturesForOSMTile(int x, int y, int zoom) {
        List<GeoJSONFeature> geoJSONFeatureArrayList = new ArrayList<>();

        List<STREAM_TYPE> elementsForTile = dataStream.getElementsForOSMTile(x, y, zoom);

        if (elementsForTile != null) {
            List<STREAM_TYPE> filtered = new ArrayList<>(elementsForTile);

            if (dataStreamPredicate != null) {
                filtered = PredicateProcessor.getInstance().process(dataStreamPredicate, filtered, null);
            }

            List<Float> zoomStops = getZoomStopsAcrossAllAvailableStyles();
            for (STREAM_TYPE obj : filtered) {
                List<GeoJSONFeature> features = converter.convert(obj, zoomStops, projectionProxy, normalStylePredicates, selectedStylePredicates, statusStylePredicates, availableStyles, symbolStylePredicates);
                if (features != null) {
                    geoJSONFeatureArrayList.addAll(features);
                }
            }
        }

        return geoJSONFeatureArrayList;
    }

    /**
     * The tile ranges are half-open: the bottom-right column and row are left out unless they equal
     * the top-left ones. For example, columns 2 to 5 scan x = 2, 3, 4.
     */
    public List<GeoJSONFeature> getFeaturesForLatLongBounds(Location topLeft, Location bottomRight, int zoom) {
        List<GeoJSONFeature> geoJSONFeatureArrayList = new ArrayList<>();

        OSMTile topLeftTile = OSMUtils.fromLocation(topLeft, zoom);
        OSMTile bottomRightTile = OSMUtils.fromLocation(bottomRight, zoom);

        int t1X = topLeftTile.getX();
        int t1Y = topLeftTile.getY();
        int t2X = bottomRightTile.getX();
        int t2Y = bottomRightTile.getY();

        if (t2X == t1X) t2X = t1X + 1;
        if (t2Y == t1Y) t2Y = t1Y + 1;

        // Neighbouring tiles can return the same feature, so features are kept by their "id"
        // property and only the first occurrence survives.
        Set<String> tmpIds = new HashSet<>();
        for (int x=t1X; x<t2X; x++) {
            for (int y=t1Y; y<t2Y; y++) {
                List<GeoJSONFeature> features = getFeaturesForOSMTile(x, y, zoom);
                for (GeoJSONFeature f : features) {
                    String id = f.getStringProperty("id");
                    if (!tmpIds.contains(id)) {
                        geoJSONFeatureArrayList.add(f);
                        tmpIds.add(id);
                    }
                }
            }
        }

        return geoJSONFeatureArrayList;
    }

    /**
     * Starts from the stream's zoom stops, or a single stop at 0 when it has none, then appends
     * each style's nonzero min and max zoom not yet present. For stream stops [0, 10] and one
     * style with min 5 and max 10, the result is [0, 10, 5]; the list is not sorted.
     */
    public List<Float> getZoomStopsAcrossAllAvailableStyles() {
        List<Float> tmp = new ArrayList<>();

        List<Float> stops = dataStream.getZoomStops();
        if (stops != null) {
            tmp.addAll(stops);
        } else {
            tmp.add(0f);
        }

        if (availableStyles != null) {
            for (NewMapControlStyle style : availableStyles) {
                float min = style.getMinOSMZoom();
                // A zoom of 0 means the style sets no limit, so it adds no stop.
                if (min != 0 && !tmp.contains(min)) tmp.add(min);
                float max = style.getMaxOSMZoom();
                if (max != 0 && !tmp.contains(max)) tmp.add(max);
            }
        }

        return tmp;
    }

    /**
     * Keeps the order of the normal style predicates, and a style appears once per predicate
     * naming its id.
     */
    private List<NewMapControlStyle> getAvailableStylesForCurrentLayer() {
        List<NewMapControlStyle> tmp = new ArrayList<>();

        if (normalStylePredicates != null && availableStyles != null) {
            for (StylePredicate predicate : normalStylePredicates) {
                for (NewMapControlStyle style : availableStyles) {
                    if (ObjectUtils.areValuesEqual(style.getId(), predicate.getStyleId())) {
                        tmp.add(style);
                    }
                }
            }
        }

        return tmp;
    }

    /**
     * Returns the first nonzero minimum in predicate order, not the smallest; null when every
     * matching style leaves it at 0 or none match.
     */
    public final Float getMinOSMZoom() {
        List<NewMapControlStyle> styles = getAvailableStylesForCurrentLayer();

        for (NewMapControlStyle style : styles) {
            float minOSMZoom = style.getMinOSMZoom();

            if (minOSMZoom != 0) {
                return (Float)minOSMZoom;
            }
        }

        return null;
    }

    /**
     * Same rule as getMinOSMZoom: the first nonzero maximum in predicate order, or null.
     */
    public final Float getMaxOSMZoom() {
        List<NewMapControlStyle> styles = getAvailableStylesForCurrentLayer();

        for (NewMapControlStyle style : styles) {
            float maxOSMZoom = style.getMaxOSMZoom();

            if (maxOSMZoom != 0) {
                return (Float)maxOSMZoom;
            }
        }

        return null;
    }

    /**
     * Setting a listener subscribes to the stream and the Hideable; passing null unsubscribes and
     * drops the last received values.
     */
    public void setDataListener(NewMapControlLayerDataListener listener) {
        this.listener = listener;

        if (this.listener != null) {
            bindDataStream();
        } else {
            unbindDataStream();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Applies the change on the main thread when an AsyncManager is present, because the listener
     * is notified from it.
     */
    public void setVisible(final boolean visibility) {
        if (asyncManager != null) {
            asyncManager.executeOnMainThread(() -> internalSetVisible(visibility));
        } else {
            internalSetVisible(visibility);
        }
    }

    private void internalSetVisible(boolean visibility) {
        this.visible = visibility;

        if (listener != null) {
            listener.handleVisibility(visibility);
        }

        // Pushes the data again after a visibility change, forced even when stream processing is
        // turned off.
        refresh();
    }

    public MapDataStream<STREAM_TYPE> getDataStream() {
        return dataStream;
    }

    /**
     * Flushes the stream cache and reconverts the last values with forceProcess set; after
     * unbinding they are null, so an empty list is sent.
     */
    public void refresh() {
        if (this.listener != null) {
            if (dataStream != null) {
                dataStream.flushCache(true);
            }

            List<STREAM_TYPE> data = lastReceivedValues;
            if (data == null) {
                data = new ArrayList<>();
            }

            processDataFromStreamAndCallListener(data, true);
        }
    }

    public boolean isBaseRasterMap() {
        return this instanceof RasterTileLayer && ((RasterTileLayer)this).isBaseMap();
    }

    /**
     * Resends the current styles as additions only; the removal list and the callback are null, so
     * the listener must accept both.
     */
    public void registerCurrentlyActiveStyles() {
        if (this.listener != null) {
            this.listener.handleStyles(currentlyActiveStyles, null, null);
        }
    }

    protected abstract List<String> getStrokePatternStrings(List<STREAM_TYPE> data);
    protected abstract boolean isFillLayerNeeded(List<STREAM_TYPE> data);

    protected Observable.MapFunction<List<STREAM_TYPE>> observableMapFunction() {
        return new Observable.MapFunction<List<STREAM_TYPE>>() {
            @Override
            public List<STREAM_TYPE> map(List<STREAM_TYPE> orig) {
                return orig;
            }
        };
    }

    /**
     * On the first bind, creates and subscribes both observers; on a later bind with observers
     * still present, only reprocesses the last values.
     */
    private void bindDataStream() {
        if (dataStream != null) {
            if (changeObserver == null) {
                changeObserver = new BaseObserver<List<STREAM_TYPE>>() {
                    @Override
                    public void next(List<STREAM_TYPE> data) {
                        // The filtered list is kept so refresh and later binds can reconvert
                        // without waiting for the stream.
                        if (dataStreamPredicate != null) {
                            lastReceivedValues = PredicateProcessor.getInstance().process(dataStreamPredicate, data, null);
                        } else {
                            lastReceivedValues = data;
                        }

                        if (listener != null) {
                            List<NewMapControlStyle> activeStyles = retrieveActiveStyles();
                            // When styles changed, data is processed only after the listener
                            // reports the styles handled, so features never refer to styles not
                            // yet added.
                            if (!ObjectUtils.areValuesEqual(currentlyActiveStyles, activeStyles)) {
                                List<NewMapControlStyle> stylesToAdd = new ArrayList<>();
                                List<NewMapControlStyle> stylesToRemove = new ArrayList<>();

                                if (activeStyles != null && currentlyActiveStyles == null) {
                                    stylesToAdd.addAll(activeStyles);
                                } else if (activeStyles != null && currentlyActiveStyles != null) {
                                    for (NewMapControlStyle s : activeStyles) {
                                        if (!currentlyActiveStyles.contains(s)) {
                                            stylesToAdd.add(s);
                                        }
                                    }
                                    for (NewMapControlStyle s : currentlyActiveStyles) {
                                        if (!activeStyles.contains(s)) {
                                            stylesToRemove.add(s);
                                        }
                                    }
                                } else if (currentlyActiveStyles != null) {
                                    stylesToRemove.addAll(currentlyActiveStyles);
                                }

                                listener.handleStyles(stylesToAdd, stylesToRemove, new StyleHandledCallback() {
                                    @Override
                                    public void handleDone() {
                                        // currentlyActiveStyles changes only here, inside
                                        // handleDone; the copy keeps later changes to the stream's
                                        // list from altering it.
                                        currentlyActiveStyles = activeStyles != null ? new ArrayList<>(activeStyles) : null;
                                        processDataFromStreamAndCallListener(lastReceivedValues, false);
                                    }
                                });
                            } else {
                                processDataFromStreamAndCallListener(lastReceivedValues, false);
                            }
                        }
                    }
                };
                dataStream.observeChanges().subscribe(changeObserver);

                // Mirrors the stream's selection into the separate selection stream.
                selectionChangeObserver = new BaseObserver<List<STREAM_TYPE>>() {
                    @Override
                    public void next(List<STREAM_TYPE> data) {
                        if (selectionDataStream != null) {
                            selectionDataStream.setContent(data, null);
                        }
                    }
                };
                dataStream.observeSelectionChanges().subscribe(selectionChangeObserver);
            } else {
                processDataFromStreamAndCallListener(lastReceivedValues, false);
            }
        }

        if (linkedHideable != null) {
            Hideable hideable = linkedHideable.get();
            if (hideable != null) {
                hideable.subscribe(linkedHideableObserver);
            }
        }
    }

    /**
     * Conversion runs as an AsyncManager task. The listener is only called on the main thread and
     * is checked again there, because it may have been cleared in the meantime. Without an
     * AsyncManager, as in setVisible, both run on the calling thread.
     */
    private void processDataFromStreamAndCallListener(final List<STREAM_TYPE> data, final boolean forceProcess) {
        AsyncManagerTask task = new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                List<STREAM_TYPE> tmp;
                if (data != null) {
                    tmp = new ArrayList<>(data);
                } else {
                    tmp = new ArrayList<>();
                }
                // Skips work when processing is switched off and not forced, or when no listener
                // is set.
                if ((!isProcessingDataFromStream(tmp) && !forceProcess) || listener == null) return;

                final boolean fillLayerNeeded = isFillLayerNeeded(tmp);
                final List<String> strokePatternStrings = getStrokePatternStrings(tmp);
                final boolean supportingOnDemandContent = isSupportingOnDemandContent();
                List<GeoJSONFeature> data = new ArrayList<>();
                // Tile-indexed layers convert nothing here; their features come from
                // getFeaturesForOSMTile after the listener invalidates.
                if (!supportingOnDemandContent && listener != null && converter != null) {
                    List<Float> zoomStops = getZoomStopsAcrossAllAvailableStyles();
                    for (STREAM_TYPE obj : tmp) {
                        List<GeoJSONFeature> features = converter.convert(obj, zoomStops, projectionProxy, normalStylePredicates, selectedStylePredicates, statusStylePredicates, availableStyles, symbolStylePredicates);
                        if (features != null) {
                            data.addAll(features);
                        }
                    }
                }

                Runnable callListener = () -> {
                    if (listener != null) {
                        // A null pattern list becomes an empty one, so the listener always gets a
                        // list.
                        listener.handleStyleNeededLayers(fillLayerNeeded, strokePatternStrings != null ? strokePatternStrings : new ArrayList<>());
                        if (supportingOnDemandContent) {
                            listener.invalidate();
                        } else {
                            listener.handleData(data);
                        }
                    }
                };
                if (asyncManager != null) {
                    asyncManager.executeOnMainThread(callListener);
                } else {
                    callListener.run();
                }
            }
        };
        if (asyncManager != null) {
            asyncManager.executeOnce(task);
        } else {
            task.execute();
        }
    }

    /**
     * Undoes bindDataStream. Observers are set to null so a later bind builds and subscribes fresh
     * ones.
     */
    private void unbindDataStream() {
        if (dataStream != null) {
            if (changeObserver != null) {
                dataStream.observeChanges().unsubscribe(changeObserver);
                changeObserver = null;
            }
            if (selectionChangeObserver != null) {
                dataStream.observeSelectionChanges().unsubscribe(selectionChangeObserver);
                selectionChangeObserver = null;
            }
        }

        Hideable hideable = linkedHideable.get();
        if (hideable != null) {
            hideable.unsubscribe(linkedHideableObserver);
        }

        // Clearing this makes a refresh after rebinding send an empty list until the stream emits
        // again.
        lastReceivedValues = null;
    }

    /**
     * The base version ignores the list and returns the flag from setProcessDataFromStream.
     */
    public boolean isProcessingDataFromStream(List<STREAM_TYPE> data) {
        return processDataFromStream;
    }

    public void setProcessDataFromStream(boolean processDataFromStream) {
        this.processDataFromStream = processDataFromStream;
    }

    /**
     * Null when the stream does not report active styles; bindDataStream then treats that as no
     * styles.
     */
    protected List<NewMapControlStyle> retrieveActiveStyles() {
        if (dataStream instanceof MapDataStreamWithActiveStyle) {
            return ((MapDataStreamWithActiveStyle)dataStream).getActiveStyles();
        }

        return null;
    }

    /**
     * Clears the listener, which unbinds the stream and the Hideable, then leaves subclass cleanup
     * to internalUnload.
     */
    public void unload() {
        setDataListener(null);

        Hideable hideable = linkedHideable.get();
        if (hideable != null) {
            hideable.unsubscribe(linkedHideableObserver);
        }

        internalUnload();
    }

    protected abstract void internalUnload();
}
