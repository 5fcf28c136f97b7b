/*
 * For FromOMBMapSpec specs only, creates one source stream of map objects from MapObjectService
 * for the spec's publisher, bundle and map, and four filtered streams read from it, of which only
 * the normal one admits elements. All five streams are registered on the spec. Style predicates
 * are then loaded asynchronously from FormService, and an annotation layer over the normal stream
 * is added before the callback is signalled. The callback is called exactly once whether the load
 * succeeds or fails, and any other spec type gets it at once with nothing added.
 */
package com.raldelio.ondagocommon.map.spec;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.map.MapSpecModule;
import com.raldelio.ondagocommon.map.model.Annotation;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.stream.FilterMapDataStream;
import com.raldelio.ondagocommon.map.stream.MapObjectServiceMapDataStream;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.service.MapObjectService;
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer;

import java.util.ArrayList;
import java.util.List;

public class MapObjectServiceMapSpecModule implements MapSpecModule {
    /**
     * The collaborators are only handed on to the stream and layer built for each call, and all
     * per-spec objects are locals, so one instance can serve several specs.
     */
    private final AsyncManager asyncManager;
    private final MapObjectService mapObjectService;
    private final AuthenticationManager authenticationManager;
    private final GenericBitmapRepository bitmapRepository;
    private final FormService formService;

    public MapObjectServiceMapSpecModule(final AsyncManager asyncManager,
                                         final MapObjectService mapObjectService,
                                         final AuthenticationManager authenticationManager,
                                         final GenericBitmapRepository bitmapRepository,
                                         final FormService formService) {
        this.asyncManager = asyncManager;
        this.mapObjectService = mapObjectService;
        this.authenticationManager = authenticationManager;
        this.bitmapRepository = bitmapRepository;
        this.formService = formService;
    }

    @Override
    public boolean isCompatibleWith(final MapSpec mapSpec) {
        // includeInMapSpec repeats this type check itself, so callers do not have to call this
        // first.
        return mapSpec instanceof FromOMBMapSpec;
    }

    @Override
    public void includeInMapSpec(final MapSpec mapSpec, final MapSpecModuleRegistry.MapSpecModuleCallback callback) {
        if (mapSpec instanceof FromOMBMapSpec) {
            final FromOMBMapSpec fromOMBMapSpec = (FromOMBMapSpec)mapSpec;

            final String publisherId = fromOMBMapSpec.getPublisherId();
            final String mapBundleId = fromOMBMapSpec.getMapBundleId();
            final Map map = fromOMBMapSpec.getMap();
            // The filtered streams below read from this source stream, so it has to be built
            // before them.
            final MapObjectServiceMapDataStream mapObjectStream =
                    new MapObjectServiceMapDataStream("mapObjectService", -1,
                                                      mapObjectService, authenticationManager, mapSpec.getMapElementFactory(), bitmapRepository,
                                                      publisherId, mapBundleId, map, mapSpec.getBaseOSMZoom(), mapSpec.getProjectionProxy(), 0, asyncManager);

            fromOMBMapSpec.getDataStreams().add(mapObjectStream);

            // Only the normal points stream currently lets elements through
            final FilterMapDataStream<MapElement, Shape> shapesMapDataStream =
                    new FilterMapDataStream<>("mapObjectService_shapes", mapObjectStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(final MapElement value) {
                            return false;
                        }
                    }, Integer.valueOf(0), asyncManager);
            fromOMBMapSpec.getDataStreams().add(shapesMapDataStream);
            final FilterMapDataStream<MapElement, Annotation> terrainReportsMapDataStream =
                    new FilterMapDataStream<>("mapObjectService_terrainReports", mapObjectStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(final MapElement value) {
                            return false;
                        }
                    }, Integer.valueOf(0), asyncManager);
            fromOMBMapSpec.getDataStreams().add(terrainReportsMapDataStream);
            final FilterMapDataStream<MapElement, Annotation> emergenciesMapDataStream =
                    new FilterMapDataStream<>("mapObjectService_Emergencies", mapObjectStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(final MapElement value) {
                            return false;
                        }
                    }, Integer.valueOf(0), asyncManager);
            fromOMBMapSpec.getDataStreams().add(emergenciesMapDataStream);
            // This is the stream the annotation layer is bound to later, and its name matches that
            // layer's id.
            final FilterMapDataStream<MapElement, Annotation> normalPointsMapDataStream =
                    new FilterMapDataStream<>("mapObjectService_normal", mapObjectStream, new FilterMapDataStream.Filter<MapElement>() {
                        @Override
                        public boolean canIncludeValue(final MapElement value) {
                            return true;
                        }
                    }, Integer.valueOf(0), asyncManager);
            fromOMBMapSpec.getDataStreams().add(normalPointsMapDataStream);
            // The default point styles are built once for each call from the spec's base zoom and
            // are given to the layer in both callback branches.
            final List availableStyles = mapObjectService.newDefaultLocalPointMapObjectStyles(mapSpec.getBaseOSMZoom());

            // The list is created before the asynchronous load so the success branch can fill it.
            // It stays empty when the service returns null or an empty list.
            final List<StylePredicate> normalStylePredicates = new ArrayList<StylePredicate>();

            // The normal layer is added only inside these callbacks, so the spec's layer list is
            // complete only once the module callback has fired.
            formService.loadFormStylePredicates("stylePredicates", new BaseOndagoAPIService.ReadCallback<List<StylePredicate>>() {
                @Override
                public void handleSuccess(final List<StylePredicate> result) {
                    if (result != null && !result.isEmpty()) {
                        normalStylePredicates.addAll(result);
                    }
                    final AnnotationLayer normalLayer =
                            new AnnotationLayer("mapObjectService_normal",
                                                normalPointsMapDataStream, null,
                                                AnnotationLayer.NORMAL_STYLE,
                                                mapSpec.getProjectionProxy(),
                                                null, normalStylePredicates, null, null,
                                                availableStyles, null, asyncManager, true);
                    fromOMBMapSpec.getLayers().add(normalLayer);
                    callback.handleSuccess();
                }

                @Override
                public void handleFailure(final OndagoError ondagoError) {
                    // On failure the layer is still built, with null in place of the predicate
                    // list rather than an empty list, and success is still reported, so a failed
                    // predicate load never stops the spec from loading.
                    final AnnotationLayer normalLayer =
                            new AnnotationLayer("mapObjectService_normal",
                                                normalPointsMapDataStream, null,
                                                AnnotationLayer.NORMAL_STYLE,
                                                mapSpec.getProjectionProxy(),
                                                null, null, null, null, availableStyles, null, asyncManager, true);
                    fromOMBMapSpec.getLayers().add(normalLayer);
                    callback.handleSuccess();
                }
            });
        } else {
            // Any spec that is not a FromOMBMapSpec is passed through unchanged.
            callback.handleSuccess();
        }
    }
}
