/*
 * Drives a MapLibre MapView as a NewMapControl. The map arrives asynchronously. All style work
 * goes through getMapStyle, which queues it until the map exists and then hands it the style once
 * that style has loaded. Caller layers are recorded in layersById and become sources and layers
 * placed below a hidden reference layer. The map engine created by startupMapLoaderFromKMM edits
 * the same style through engineMapController. Callers speak in map locations and OSM zoom levels,
 * while the MapView uses world locations and zoom levels one lower; projectionProxy and
 * OSM_ZOOM_OFFSET convert between them, and cached camera values answer queries when no map
 * exists.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.geometry.LatLngQuad
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.engine.LocationEngineDefault
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider
import com.mapbox.mapboxsdk.style.sources.ImageSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.mapbox.mapboxsdk.style.sources.VectorSource
import com.raldelio.ondagocommon.map.model.MapElement
import com.raldelio.ondagocommon.map.stream.MapDataStream
import com.raldelio.ondagocommon.gps.GPSManager
import com.raldelio.ondagocommon.model.Location
import com.raldelio.ondagocommon.model.Point
import com.raldelio.ondagocommon.promise.Promise
import com.raldelio.ondagocommon.ui.control.newmap.AnnotationLayer
import com.raldelio.ondagocommon.ui.control.newmap.ImageLayer
import com.raldelio.ondagocommon.ui.control.newmap.MapSnapshotProvider
import com.raldelio.ondagocommon.ui.control.newmap.MapboxStyleLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlLayer
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy
import com.raldelio.ondagocommon.ui.control.newmap.RasterTileLayer
import com.raldelio.ondagocommon.ui.control.newmap.ShapeLayer
import com.raldelio.ondagocommon.ui.control.newmap.WMSLayer
import com.raldelio.ondagocommon.ui.tile.TileProvider
import com.zaltavik.mapengine.MapControl
import com.zaltavik.mapengine.factory.ExpressionFactory
import com.zaltavik.mapengine.style.SymbolMapStyleTailor
import com.zaltavik.models.map.MapLayer
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl
import com.zaltavik.ondago.engine.ui.control.BaseNativeControl
import com.zaltavik.ondago.engine.ui.control.mapbox.ExpressionFactoryImpl.Companion.toMapboxExpression
import com.zaltavik.ondago.engine.ui.control.mapbox.PropertyFactoryImpl.Companion.toMapboxProperties
import com.zaltavik.shared.map.MapLoader
import kotlin.jvm.internal.Ref

/**
 * NewMapControl on a MapLibre (com.mapbox.mapboxsdk) MapView. Map layers become style sources and
 * layers through the style actions of this package; markers and shapes are GeoJSON features whose
 * "id" property names the map element. The map engine (MapControl of com.zaltavik.mapengine) draws
 * on it through engineMapController.
 *
 * The map renderer is native code that cannot run on the JVM (unit tests). When its library cannot
 * be loaded, the map is never created: the ready callback is called at once as a stand-in, its
 * empty style counts as loaded, style work is kept waiting, camera and query calls answer from the
 * last known state, and the user location is the last fix of the app's GPS.
 */
class MapboxMapControlImpl(val mapView: MapView) : BaseNativeControl(mapView), NewMapControl {

    /**
     * A style to load on a map.
     */
    class CustomStyle(val mapboxMap: MapboxMap, val builder: Style.Builder) {
        /**
         * Set once the hidden reference layer has been written into builder, so loading the same
         * CustomStyle again (for example after it waited as pendingStyle) does not add that layer
         * a second time.
         */
        internal var referenceLayerAdded = false
    }

    /**
     * Engine layer handed to the map engine: the style layer, inserted and removed by id.
     */
    internal open class LayerEngineImpl<T : Layer>(val layer: T) : MapControl.LayerEngine {
        override val id: String
            get() = layer.id
    }

    /**
     * The fill, line and symbol wrappers differ only in layer type. Each converts the engine's
     * filter and property groups to MapLibre form on the wrapped layer.
     */
    internal class FillLayerEngineImpl(layer: FillLayer) : LayerEngineImpl<FillLayer>(layer), MapControl.FillLayerEngine {
        override fun setFilter(filter: ExpressionFactory.Expression) {
            layer.setFilter(filter.toMapboxExpression())
        }

        override fun setProperties(vararg properties: com.zaltavik.mapengine.factory.PropertyFactory.Properties) {
            // Each Properties group is converted and applied in order, so when two groups set the
            // same property, the later one wins.
            properties.forEach { layer.setProperties(*it.toMapboxProperties()) }
        }
    }

    internal class LineLayerEngineImpl(layer: LineLayer) : LayerEngineImpl<LineLayer>(layer), MapControl.LineLayerEngine {
        override fun setFilter(filter: ExpressionFactory.Expression) {
            layer.setFilter(filter.toMapboxExpression())
        }

        override fun setProperties(vararg properties: com.zaltavik.mapengine.factory.PropertyFactory.Properties) {
            properties.forEach { layer.setProperties(*it.toMapboxProperties()) }
        }
    }

    internal class SymbolLayerEngineImpl(layer: SymbolLayer) : LayerEngineImpl<SymbolLayer>(layer), MapControl.SymbolLayerEngine {
        override fun setFilter(filter: ExpressionFactory.Expression) {
            layer.setFilter(filter.toMapboxExpression())
        }

        override fun setProperties(vararg properties: com.zaltavik.mapengine.factory.PropertyFactory.Properties) {
            properties.forEach { layer.setProperties(*it.toMapboxProperties()) }
        }
    }

    /**
     * Engine source handed to the map engine.
     */
    internal class SourceEngineImpl<T : Source>(val source: T) : MapControl.SourceEngine {
        override val id: String
            get() = source.id
    }

    companion object {
        /** Invisible layer kept on top of every loaded style: app layers go below it. */
        const val REFERENCE_LAYER_ID = "ondago_reference_layer"

        /** OSM zoom levels count 256 px tiles, MapLibre zoom levels 512 px tiles. */
        private const val OSM_ZOOM_OFFSET = 1.0

        /**
         * A minimal style document (version 8, no sources, no layers). It is the base each map
         * starts from.
         */
        private const val EMPTY_STYLE_JSON = "{\"version\":8,\"sources\":{},\"layers\":[]}"

        /**
         * Evaluated once per process, on first use. Throwable is caught because a missing native
         * library raises a linking Error rather than an Exception. A failed load therefore yields
         * false instead of ending the app.
         */
        private val rendererAvailable: Boolean by lazy {
            try {
                System.loadLibrary("mapbox-gl")
                true
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * False on the JVM, where the native map renderer cannot be loaded.
         */
        @JvmStatic
        fun isRendererAvailable(): Boolean = rendererAvailable
    }

    // region state used by the style actions of this package

    var mapboxReferenceLayerId: String? = REFERENCE_LAYER_ID
    /**
     * Only changed through changeDraggedElementId, and only while touchOnDraggableElement is true.
     */
    var draggedMapElementId: String? = null
    var touchOnDraggableElement = false
    /**
     * Dispatch code iterates a copy (toList), so a listener may add or remove listeners while it
     * is being called.
     */
    val listeners: MutableList<NewMapControl.NewMapControlListener> = mutableListOf()
    /**
     * The setter gets another JVM name because a generated setProjectionProxy would clash with the
     * interface method of the same signature overridden below.
     */
    @set:JvmName("assignProjectionProxy")
    var projectionProxy: ProjectionProxy? = null
    var readyCallback: NewMapControl.NewMapControlReadyCallback? = null
    var currentMapboxMap: MapboxMap? = null
    /**
     * currentStyle is the style being loaded or already loaded, and didFinishLoadingStyle tells
     * which. pendingStyle holds at most one style waiting behind it, and a newer request
     * overwrites an older waiting one.
     */
    var currentStyle: CustomStyle? = null
    var pendingStyle: CustomStyle? = null
    var didFinishLoadingStyle = false
    /**
     * Ids of styles whose icon was given to the map as an image. Cleared by reset, and one id at a
     * time by unregisterStyle.
     */
    val imagesFromStyles: MutableSet<String> = mutableSetOf()
    val layersStash: MutableList<NewMapControlLayer<*>> = mutableListOf()
    /**
     * The origin offset of each registered style, keyed by style id. The value is null when the
     * style has none.
     */
    val originOffsetsByStyleId: MutableMap<String, Point?> = mutableMapOf()

    // endregion

    private var id: String? = null
    /**
     * Keeps insertion order, so registerAlreadyExistingLayers and removeAllLayers visit layers in
     * the order they were added. Holds only the caller's layers, not those of the map engine.
     */
    private val layersById: LinkedHashMap<String, NewMapControlLayer<*>> = LinkedHashMap()
    /**
     * Style work asked for before the map exists. onMapReady drains it; when the renderer is
     * missing, it is never drained.
     */
    private val waitingStyleCallbacks: MutableList<(Style) -> Unit> = mutableListOf()
    private var userLocationVisible = false
    private var compassVisible = true
    private var scaleVisible = false
    private var tileProvider: TileProvider? = null
    private var calloutView: View? = null
    private var centerZoneListener: NewMapControl.MapElementsInScreenCenterZoneListener? = null
    private var centerZoneSize = 0
    private var followingUserLocation = false
    private var driveModeCameraActive = false
    /**
     * lastCameraTarget (a world location) and lastOSMZoom cache the camera. They are updated by
     * idle events and by centerOnLocation and zoomToOSMZoom, so getters and
     * getLocationFromScreenPoint can answer without a map.
     */
    private var lastCameraTarget: Location? = null
    private var lastOSMZoom = 0.0
    private var mapLoader: MapLoader? = null
    private var mapEngine: MapControl? = null
    /**
     * World location of the last GPS fix. Only filled when the renderer is missing.
     */
    private var rendererlessUserLocation: Location? = null

    /** Without the renderer there is no location component: it takes the app's GPS fixes instead. */
    private val rendererlessLocationListener = object : GPSManager.GPSManagerLocationListener {
        override fun handleNewLocationReceived(location: Location?, bearing: Double, accuracy: Double, lastKnownLocationFromGPS: Boolean) {
            // A null fix clears the cache. A non-null fix is converted to a world location, so
            // getUserCurrentLocation returns the same space as it does with the renderer.
            rendererlessUserLocation = location?.let { toWorldLocation(it) }
        }

        override fun handleGPSAvailability(gpsAvailable: Boolean) {}
    }

    init {
        // Only reached when the native library loaded. Otherwise currentMapboxMap stays null for
        // the life of the control, and the methods take their null-map branches.
        if (rendererAvailable) {
            mapView.getMapAsync { mapboxMap -> onMapReady(mapboxMap) }
        }
    }

    private fun onMapReady(mapboxMap: MapboxMap) {
        // Set first, so getMapStyle calls made from the listeners and callbacks below go straight
        // to the map instead of the queue.
        currentMapboxMap = mapboxMap
        // Applies a compass setting made before the map existed.
        mapboxMap.uiSettings.isCompassEnabled = compassVisible

        mapboxMap.addOnMapClickListener { latLng -> handleMapClick(mapboxMap, latLng) }
        // Only gesture-driven moves count as user scrolling. Camera moves started through the API
        // are not reported.
        mapboxMap.addOnCameraMoveStartedListener { reason ->
            if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                listeners.toList().forEach { it.onUserScrolledMap() }
            }
        }
        // Runs each time camera movement settles. The visible bounds go out as map locations,
        // south-west corner first and north-east second. lastOSMZoom becomes the camera zoom plus
        // the offset, so 13.5 becomes 14.5.
        mapboxMap.addOnCameraIdleListener {
            val bounds = mapboxMap.projection.visibleRegion.latLngBounds
            lastCameraTarget = mapboxMap.cameraPosition.target?.let { Location(it.latitude, it.longitude) }
            lastOSMZoom = mapboxMap.cameraPosition.zoom + OSM_ZOOM_OFFSET
            listeners.toList().forEach {
                it.onVisibleBoundsChanged(
                    toMapLocation(Location(bounds.latitudeSouth, bounds.longitudeWest)),
                    toMapLocation(Location(bounds.latitudeNorth, bounds.longitudeEast))
                )
            }
            // The center zone is checked on the same settle, after the bounds listeners have run.
            notifyCenterZoneListener(mapboxMap)
        }

        // The base style is empty; map layers, raster base maps and Mapbox styles are added to it.
        implementStyle(CustomStyle(mapboxMap, Style.Builder().fromJson(EMPTY_STYLE_JSON)))

        // The queue is copied and cleared before the callbacks run, so it is not changed while
        // iterated. implementStyle has just started loading the base style, and getStyle delivers
        // a style only once it has loaded, so queued work waits for it.
        val callbacks = waitingStyleCallbacks.toList()
        waitingStyleCallbacks.clear()
        callbacks.forEach { callback -> mapboxMap.getStyle { callback(it) } }

        // Fires the ready callbacks only when one was set before the map came. setOnReadyCallback
        // handles the opposite order.
        readyCallback?.let {
            it.onReadyForRegisteringStyles()
            it.onReady()
        }
    }

    // region helpers for the style actions

    /**
     * Runs the callback with the current style once it is loaded.
     */
    fun getMapStyle(callback: (Style) -> Unit) {
        // The map is read once into a local, so the check and the use see the same value. Queued
        // callbacks run in onMapReady, in the order they were added.
        val mapboxMap = currentMapboxMap
        if (mapboxMap == null) {
            waitingStyleCallbacks.add(callback)
        } else {
            mapboxMap.getStyle { callback(it) }
        }
    }

    fun addLayer(layer: Layer, style: Style) {
        // Adding is skipped when the style already has a layer with this id, so repeated calls
        // leave the first layer, with its position and properties, in place.
        if (style.getLayer(layer.id) == null) {
            style.addLayer(layer)
        }
    }

    fun addLayerBelow(layer: Layer, belowLayerId: String, style: Style) {
        if (style.getLayer(layer.id) == null) {
            // When belowLayerId is not in the style, the layer goes on top instead.
            if (style.getLayer(belowLayerId) != null) {
                style.addLayerBelow(layer, belowLayerId)
            } else {
                style.addLayer(layer)
            }
        }
    }

    fun addLayerAbove(layer: Layer, aboveLayerId: String, style: Style) {
        if (style.getLayer(layer.id) == null) {
            // Same rules as addLayerBelow, with the reference layer above instead of below.
            if (style.getLayer(aboveLayerId) != null) {
                style.addLayerAbove(layer, aboveLayerId)
            } else {
                style.addLayer(layer)
            }
        }
    }

    /**
     * Loads a style on the map. A style asked for while another is still loading waits in
     * pendingStyle; StyleLoadedHandler loads it once the current one is done.
     */
    fun implementStyle(style: CustomStyle) {
        // While a style is still loading, a new one only replaces pendingStyle, and nothing
        // reaches the map. The first style ever (currentStyle null) loads at once.
        if (currentStyle != null && !didFinishLoadingStyle) {
            pendingStyle = style
            return
        }
        // Cleared before setStyle, so implementStyle calls made during loading take the pending
        // branch until loading is marked finished.
        didFinishLoadingStyle = false
        currentStyle = style

        // Written into the builder before loading, so the reference layer exists as soon as the
        // style does. The flag limits it to one per builder.
        if (!style.referenceLayerAdded) {
            style.builder.withLayer(BackgroundLayer(REFERENCE_LAYER_ID).withProperties(PropertyFactory.visibility(Property.NONE)))
            style.referenceLayerAdded = true
        }
        // Each style load installs a fresh touch handler with new, empty holders for its touch
        // state, replacing the handler of the previous style.
        mapView.setOnTouchListener(ImplementStyleTouchListener(Ref.BooleanRef(), Ref.ObjectRef(), Ref.ObjectRef(), style, this))
        // setStyle calls back once the new style has loaded, and StyleLoadedHandler takes over
        // from there.
        style.mapboxMap.setStyle(style.builder) { loadedStyle -> StyleLoadedHandler(this).invoke(loadedStyle) }
    }

    /**
     * World (map view) location to map location, through the projection of the map.
     */
    fun toMapLocation(location: Location): Location {
        // Without a projection proxy the two spaces are the same, and the location passes through
        // unchanged.
        return projectionProxy?.toMapLocation(location) ?: location
    }

    private fun toWorldLocation(location: Location): Location {
        // The inverse of toMapLocation: a map location becomes a world location, again unchanged
        // when there is no proxy.
        return projectionProxy?.toWorldLocation(location) ?: location
    }

    fun enableLocationComponent(style: Style) {
        // Returns early without a map or without location permission. The component then stays
        // inactive, and the camera-follow methods check for that.
        val mapboxMap = currentMapboxMap ?: return
        if (!hasLocationPermission()) {
            return
        }
        val context = mapView.context
        // With a projection proxy, fixes come through ProjectionProxyLocationEngine. Otherwise the
        // platform default engine is used, built on the application context.
        // useDefaultLocationEngine(false) keeps the component on the engine chosen here.
        val locationEngine = projectionProxy?.let { ProjectionProxyLocationEngine(it) }
            ?: LocationEngineDefault.getDefaultLocationEngine(context.applicationContext)
        val options = LocationComponentActivationOptions.Builder(context, style)
            .locationEngine(locationEngine)
            .useDefaultLocationEngine(false)
            .build()
        mapboxMap.locationComponent.activateLocationComponent(options)
        // The proxy-based compass engine is installed only when a proxy is set.
        projectionProxy?.let { mapboxMap.locationComponent.setCompassEngine(MapboxCompassEngine(it)) }
        mapboxMap.locationComponent.renderMode = RenderMode.COMPASS
        // Applies the visibility asked for through setUserLocationVisible, which may have been set
        // before activation.
        setUserLocationVisible(mapboxMap, userLocationVisible)
    }

    fun putMarkerLayerOnTopOfLocationLayer() {
        getMapStyle { PutMarkerLayerOnTopAction.invoke(it) }
    }

    fun updateCameraForDriveMode(mapboxMap: MapboxMap) {
        com.zaltavik.ondago.engine.ui.control.mapbox.updateCameraForDriveMode(mapboxMap)
    }

    /**
     * Layout properties every symbol of a layer shares: overlap and padding.
     */
    fun getAdditionalPureLayoutPropertiesFromMapControlLayer(layer: NewMapControlLayer<*>): Array<PropertyValue<*>> {
        // isAllowOverlap drives both icon overlap and text overlap, so a label and its icon follow
        // the same rule.
        return arrayOf(
            PropertyFactory.iconAllowOverlap(layer.isAllowOverlap),
            PropertyFactory.textAllowOverlap(layer.isAllowOverlap),
            PropertyFactory.iconPadding(layer.padding)
        )
    }

    /**
     * The source holding the features of a layer: a GeoJSON source filled by the layer's data
     * listener, or, for layers giving their content on demand, a custom geometry source asking the
     * layer for the features of each tile.
     */
    fun getOrCreateSource(dataStream: MapDataStream<*>?, style: Style, layer: NewMapControlLayer<*>): Source {
        // The source id is the layer id plus "_source", so layer "poi" uses "poi_source";
        // removeLayer finds sources by the same rule. An existing source is returned as it is.
        val sourceId = layer.id + "_source"
        style.getSource(sourceId)?.let { return it }

        val source: Source = if (layer.isSupportingOnDemandContent) {
            CustomGeometrySource(sourceId, object : GeometryTileProvider {
                // The renderer calls this once per tile. The north-west corner becomes topLeft and
                // the south-east corner bottomRight, both as map locations. The tile zoom is
                // raised by the offset, so tile zoom 12 asks the layer for OSM zoom 13.
                override fun getFeaturesForBounds(bounds: LatLngBounds, zoom: Int): FeatureCollection {
                    val topLeft = toMapLocation(Location(bounds.latitudeNorth, bounds.longitudeWest))
                    val bottomRight = toMapLocation(Location(bounds.latitudeSouth, bounds.longitudeEast))
                    // Features that are not BaseFeature are dropped, and a null answer becomes an
                    // empty collection, so the tile renders empty.
                    val features = layer.getFeaturesForLatLongBounds(topLeft, bottomRight, zoom + OSM_ZOOM_OFFSET.toInt())
                        ?.mapNotNull { (it as? BaseFeature)?.feature }
                        ?: listOf()
                    return FeatureCollection.fromFeatures(features)
                }
            })
        } else {
            GeoJsonSource(sourceId)
        }
        // Added to the style at once. The layer that reads it is created by the caller afterwards.
        style.addSource(source)
        return source
    }

    // endregion

    // region NativeControl

    override fun setId(id: String?) {
        this.id = id
    }

    override fun getId(): String? = id

    override fun show(animated: Boolean) {
        // The animated flag is not used by show or hide: visibility changes at once.
        mapView.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        mapView.visibility = View.GONE
    }

    /**
     * Removes the layers, the style images and the listeners; the map itself stays.
     */
    override fun reset() {
        // removeAllLayers queues its removals through getMapStyle first. The engine reset is
        // queued after them and runs once the style is available.
        removeAllLayers()
        getMapStyle { ResetNewMapEngineAction(this).invoke(it) }
        // The local records are cleared at once, without waiting for the style.
        imagesFromStyles.clear()
        originOffsetsByStyleId.clear()
        // After a reset, a listener hears nothing until it is added again.
        listeners.clear()
        hideCallout()
    }

    // endregion

    // region setup API

    override fun setProjectionProxy(projectionProxy: ProjectionProxy?) {
        // Takes effect on the next conversion. A location component activated earlier keeps the
        // engine chosen when it was activated.
        this.projectionProxy = projectionProxy
    }

    override fun setOnReadyCallback(callback: NewMapControl.NewMapControlReadyCallback?) {
        // Stored so onMapReady can fire it later. The branches below cover a callback set after
        // the map already exists, or when no map will come.
        readyCallback = callback
        if (callback == null) {
            return
        }
        val mapboxMap = currentMapboxMap
        if (mapboxMap != null) {
            // The map was ready before the callback came.
            callback.onReadyForRegisteringStyles()
            callback.onReady()
            // onStyleFullyloaded is repeated here only when loading has already finished.
            // Otherwise this method does not call it.
            if (didFinishLoadingStyle) {
                callback.onStyleFullyloaded()
            }
        } else if (!rendererAvailable) {
            // Stand-in for the native renderer: the map is "ready" at once and its empty style is
            // loaded, with the user location (as the location component) when it is allowed.
            callback.onReadyForRegisteringStyles()
            callback.onReady()
            // GPS fixes are taken only with location permission. Without it,
            // getUserCurrentLocation keeps returning null.
            if (hasLocationPermission()) {
                GPSManager.getInstance()?.addLocationListener(rendererlessLocationListener, GPSManager.GPSAccuracy.HIGH)
            }
            // Marked as loaded before onStyleFullyloaded, so code that reacts to that call already
            // sees the flag set.
            didFinishLoadingStyle = true
            callback.onStyleFullyloaded()
        }
    }

    override fun takeSnapshot(callback: MapSnapshotProvider.MapSnapshotCallback) {
        val mapboxMap = currentMapboxMap
        // Without a map the callback gets null at once.
        if (mapboxMap == null) {
            callback.handleSnapshotDone(null)
            return
        }
        // The bitmap is wrapped under the fixed name "map_snapshot".
        mapboxMap.snapshot { bitmap -> callback.handleSnapshotDone(GenericBitmapImpl("map_snapshot", bitmap)) }
    }

    // endregion

    // region styles API

    override fun registerAlreadyExistingLayers() {
        // Iterates a copy, so the layer record may change during the calls.
        layersById.values.toList().forEach { it.registerCurrentlyActiveStyles() }
    }

    /**
     * Adds the style icon (drawn at the style radius when it has one) as a style image named after
     * the style id, and keeps its origin offset.
     */
    override fun registerStyle(customStyle: NewMapControlStyle, callback: NewMapControl.StyleRegisteredCallback?) {
        // The offset is stored even when the style has no usable icon.
        originOffsetsByStyleId[customStyle.id] = customStyle.originOffset
        val icon = customStyle.icon
        var bitmap: Bitmap? = null
        // Only a GenericBitmapImpl icon gives a bitmap. Any other icon type leaves bitmap null,
        // and the style is registered without an image.
        if (icon is GenericBitmapImpl) {
            bitmap = icon.bitmap
            if (bitmap != null && customStyle.radius > 0) {
                val density = mapView.resources.displayMetrics.density
                // The width is the diameter in pixels, and the height keeps the aspect ratio. For
                // example, radius 10 at density 2 gives 40 px, so a 20 x 30 icon (ratio 1.5)
                // becomes 40 x 60. Each side is at least 1 px.
                val size = Math.max(1, (customStyle.radius * 2 * density).toInt())
                val ratio = bitmap.height.toFloat() / Math.max(1, bitmap.width)
                bitmap = Bitmap.createScaledBitmap(bitmap, size, Math.max(1, (size * ratio).toInt()), true)
            }
        }
        // imagesFromStyles records only styles that came with a bitmap.
        if (bitmap != null) {
            imagesFromStyles.add(customStyle.id)
        }
        RegisterStyleAction(this, bitmap, customStyle).run()
        // The callback is queued behind the style, so it fires once the style is available.
        getMapStyle { callback?.handleStyleRegistered() }
    }

    override fun unregisterStyle(customStyle: NewMapControlStyle) {
        // The id leaves the record at once; the style-side removal waits for the style.
        imagesFromStyles.remove(customStyle.id)
        getMapStyle { UnregisterStyleAction(customStyle, this).invoke(it) }
    }

    // endregion

    // region layers API

    override fun addLayer(layer: NewMapControlLayer<*>) {
        // Recorded before any style work, so show, hide and remove find the layer even while its
        // style work is still queued. An id already present is replaced.
        layersById[layer.id] = layer
        // The layer type decides the handler. A type not listed here is recorded but not drawn.
        getMapStyle { style ->
            when (layer) {
                is ShapeLayer -> AddShapeLayerStyleAction(layer, this).invoke(style)
                is AnnotationLayer -> addAnnotationLayer(layer, style)
                is WMSLayer -> AddWmsLayerStyleAction(layer, this).invoke(style)
                is RasterTileLayer -> RasterTileLayerStyleHandler(layer, this).invoke(style)
                is ImageLayer -> addImageLayer(layer, style)
                is MapboxStyleLayer -> {
                    // This layer works on the map itself. Its data listener is attached, and when
                    // visible it loads the style at its url through implementStyle, which replaces
                    // the current style or waits as pendingStyle.
                    val mapboxMap = currentMapboxMap
                    if (mapboxMap != null) {
                        layer.setDataListener(MapboxStyleLayerDataListener(this, mapboxMap, layer))
                        if (layer.isVisible) {
                            implementStyle(CustomStyle(mapboxMap, Style.Builder().fromUri(layer.url)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Markers: one symbol layer showing each feature's style image, with an optional label.
     */
    private fun addAnnotationLayer(annotationLayer: AnnotationLayer, style: Style) {
        // The control's projection proxy takes precedence; the layer's own proxy is used only when
        // the control has none.
        val proxy = projectionProxy ?: annotationLayer.projectionProxy
        val source = getOrCreateSource(annotationLayer.dataStream, style, annotationLayer)

        // Icon image, size and offset are data expressions, so each feature picks its own style
        // image, scale and offset.
        val properties = mutableListOf<PropertyValue<*>>(
            PropertyFactory.iconImage(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.getStyleIdExpression(proxy))),
            PropertyFactory.iconSize(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.getIconScaleExpression(true, proxy))),
            PropertyFactory.iconOffset(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.getIconOffsetArrayExpression(true, proxy))),
            PropertyFactory.iconOpacity(annotationLayer.opacity),
            PropertyFactory.visibility(if (annotationLayer.isVisible) Property.VISIBLE else Property.NONE)
        )
        properties.addAll(getAdditionalPureLayoutPropertiesFromMapControlLayer(annotationLayer))
        // Text properties are added only for layers with visible labels. Without them, the symbols
        // carry no text field.
        if (annotationLayer.labelVisible) {
            properties.add(PropertyFactory.textField(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelExpression)))
            properties.add(PropertyFactory.textColor(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelColorExpression)))
            properties.add(PropertyFactory.textSize(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelTextSizeExpression)))
            properties.add(PropertyFactory.textOffset(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelTextOffsetArrayExpression)))
            properties.add(PropertyFactory.textHaloColor(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelTextOutlineColor)))
            properties.add(PropertyFactory.textHaloWidth(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.labelTextOutlineWidth)))
            properties.add(PropertyFactory.textAnchor(MapboxExpressionBuilder.toMapBoxExpression(annotationLayer.textAnchor)))
        }

        val symbolLayer = SymbolLayer(annotationLayer.id, source.id).withProperties(*properties.toTypedArray())
        // OSM zoom limits convert by subtracting the offset, so minOSMZoom 10 becomes minZoom 9. A
        // value of 0 or less leaves the limit unset.
        annotationLayer.minOSMZoom?.let { if (it > 0f) symbolLayer.minZoom = (it - OSM_ZOOM_OFFSET).toFloat() }
        annotationLayer.maxOSMZoom?.let { if (it > 0f) symbolLayer.maxZoom = (it - OSM_ZOOM_OFFSET).toFloat() }

        // Placed below the reference layer so that it stays under it. With no reference id, the
        // layer goes on top.
        mapboxReferenceLayerId?.let { addLayerBelow(symbolLayer, it, style) } ?: addLayer(symbolLayer, style)
        // Attached last, once the source and the layer exist. The listener gets the source to put
        // features into.
        annotationLayer.setDataListener(AnnotationLayerDataListener(source, this, annotationLayer))
    }

    /**
     * A georeferenced image between its top left and bottom right corners (map coordinates).
     */
    private fun addImageLayer(imageLayer: ImageLayer, style: Style) {
        // Returns without adding anything unless the image is a GenericBitmapImpl with a bitmap.
        val bitmap = (imageLayer.image as? GenericBitmapImpl)?.bitmap ?: return
        // A Point holds x = longitude and y = latitude. The corners become world locations before
        // the quad is built.
        val topLeft = toWorldLocation(Location(imageLayer.topLeft.y, imageLayer.topLeft.x))
        val bottomRight = toWorldLocation(Location(imageLayer.bottomRight.y, imageLayer.bottomRight.x))
        // The corners run top-left, top-right, bottom-right, bottom-left. The two missing corners
        // are composed from the given ones, so the image covers an axis-aligned rectangle in world
        // coordinates.
        val quad = LatLngQuad(
            LatLng(topLeft.latitude, topLeft.longitude),
            LatLng(topLeft.latitude, bottomRight.longitude),
            LatLng(bottomRight.latitude, bottomRight.longitude),
            LatLng(bottomRight.latitude, topLeft.longitude)
        )
        val sourceId = imageLayer.id + "_source"
        // An existing source is kept, so adding the same layer id again keeps the first image and
        // corners.
        if (style.getSource(sourceId) == null) {
            style.addSource(ImageSource(sourceId, quad, bitmap))
        }
        val rasterLayer = RasterLayer(imageLayer.id, sourceId).withProperties(
            PropertyFactory.rasterOpacity(imageLayer.opacity),
            PropertyFactory.visibility(if (imageLayer.isVisible) Property.VISIBLE else Property.NONE)
        )
        // Placed by the same rule as the marker layer.
        mapboxReferenceLayerId?.let { addLayerBelow(rasterLayer, it, style) } ?: addLayer(rasterLayer, style)
    }

    override fun removeLayer(id: String) {
        // The record entry and the data listener go at once; style cleanup waits for the style.
        val layer = layersById.remove(id)
        layer?.setDataListener(null)
        // Removes each style layer whose id starts with the given id, so "roads" also removes
        // "roads_labels". Then removes the source named id + "_source", and a source named just id
        // if there is one.
        getMapStyle { style ->
            style.layers.filter { it.id.startsWith(id) }.forEach { RemoveLayerAction(it.id).invoke(style) }
            style.getSource(id + "_source")?.let { style.removeSource(it) }
            style.getSource(id)?.let { style.removeSource(it) }
        }
    }

    override fun removeAllLayers() {
        // Iterates a copy of the keys because removeLayer edits layersById. The stash is cleared
        // at once.
        layersById.keys.toList().forEach { removeLayer(it) }
        layersStash.clear()
    }

    override fun showLayer(id: String) {
        // A recorded layer changes through its own setVisible. An unknown id, such as a map-engine
        // layer, is switched directly in the style.
        layersById[id]?.setVisible(true) ?: setLayerVisibility(id, true)
    }

    override fun hideLayer(id: String) {
        layersById[id]?.setVisible(false) ?: setLayerVisibility(id, false)
    }

    /**
     * Plugs the map engine on this map so the layers it holds are drawn, then lets the caller add
     * its own layers above them.
     */
    override fun addLayersFromMapEngineInKmm(doneCallback: NewMapControl.DoneCallback?) {
        val loader = mapLoader
        val engine = mapEngine
        // Needs startupMapLoaderFromKMM to have run first; otherwise only the done callback fires.
        // The callback fires as soon as plug returns.
        if (loader != null && engine != null) {
            engine.plug(loader.getAdapterForTheMap())
        }
        doneCallback?.handleDone()
    }

    override fun startupMapLoaderFromKMM() {
        // Any previous engine is unplugged and its loader destroyed before the new ones are
        // created.
        mapEngine?.unplugAdapter()
        mapLoader?.destroy()
        mapLoader = MapLoader()
        mapEngine = MapControl(engineMapController, PropertyFactoryImpl(), ExpressionFactoryImpl())
    }

    // endregion

    // region MapController (map engine)

    /**
     * What the map engine draws through: sources and layers of the current style.
     */
    private val engineMapController = object : MapControl.MapController {
        override fun createVectorSource(id: String, uri: String): MapControl.SourceEngine {
            // Only creates the wrapper. The source reaches the style through insertSource.
            return SourceEngineImpl(VectorSource(id, uri))
        }

        override fun insertSource(newSourceEngine: MapControl.SourceEngine) {
            // Each insert and delete here is queued through getMapStyle, so engine calls made
            // before the style is ready wait and then run in call order.
            getMapStyle { InsertSourceStyleAction(newSourceEngine, this@MapboxMapControlImpl).invoke(it) }
        }

        override fun deleteSource(sourceEngine: MapControl.SourceEngine) {
            getMapStyle { DeleteSourceStyleAction(sourceEngine).invoke(it) }
        }

        override fun insertLayer(newLayerEngine: MapControl.LayerEngine, referenceLayer: String?, above: Boolean) {
            getMapStyle { InsertLayerStyleAction(newLayerEngine, referenceLayer, above).invoke(it) }
        }

        override fun deleteLayer(layerEngine: MapControl.LayerEngine) {
            getMapStyle { DeleteLayerStyleAction(layerEngine).invoke(it) }
        }

        override fun getMapboxReferenceLayerId(): String {
            // Falls back to the constant when the field is null, because the engine expects a
            // non-null id.
            return mapboxReferenceLayerId ?: REFERENCE_LAYER_ID
        }

        override fun createFillLayer(layerId: String, mapLayer: MapLayer, sourceEngine: MapControl.SourceEngine): MapControl.FillLayerEngine {
            val layer = FillLayer(layerId, sourceEngine.id)
            // sourceLayer is set only when the MapLayer names one, as layers over vector sources
            // need. The layer is not in the style until insertLayer.
            mapLayer.sourceLayer?.let { layer.sourceLayer = it }
            return FillLayerEngineImpl(layer)
        }

        override fun createSymbolLayer(layerId: String, mapLayer: MapLayer, sourceEngine: MapControl.SourceEngine): MapControl.SymbolLayerEngine {
            val layer = SymbolLayer(layerId, sourceEngine.id)
            mapLayer.sourceLayer?.let { layer.sourceLayer = it }
            return SymbolLayerEngineImpl(layer)
        }

        override fun createLineLayer(layerId: String, mapLayer: MapLayer, sourceEngine: MapControl.SourceEngine): MapControl.LineLayerEngine {
            val layer = LineLayer(layerId, sourceEngine.id)
            mapLayer.sourceLayer?.let { layer.sourceLayer = it }
            return LineLayerEngineImpl(layer)
        }

        override fun processSymbolStyle(style: SymbolMapStyleTailor) {
            // The normal icon image and the selected one are each handled on the style separately,
            // when present.
            style.iconImage?.let { image -> getMapStyle { ProcessSymbolStyleAction(image).invoke(it) } }
            style.iconSelectedImage?.let { image -> getMapStyle { ProcessSymbolStyleAction(image).invoke(it) } }
        }

        override fun setLayerVisiblity(layerId: String, visible: Boolean) {
            setLayerVisibility(layerId, visible)
        }
    }

    private fun setLayerVisibility(layerId: String, visible: Boolean) {
        getMapStyle { LayerVisibilityAction(layerId, visible).invoke(it) }
    }

    // endregion

    // region zoom and bounds API

    override fun setOSMZoomBounds(min: Int, max: Int) {
        currentMapboxMap?.let {
            // Converted by the offset and clamped at 0, so min 0 and max 18 become 0 and 17.
            // Without a map, the bounds are not stored.
            it.setMinZoomPreference(Math.max(0.0, min - OSM_ZOOM_OFFSET))
            it.setMaxZoomPreference(Math.max(0.0, max - OSM_ZOOM_OFFSET))
        }
    }

    override fun getCurrentOSMZoom(): Double {
        // The live camera zoom plus the offset (14 gives 15), or the cached lastOSMZoom when there
        // is no map.
        return currentMapboxMap?.cameraPosition?.zoom?.plus(OSM_ZOOM_OFFSET) ?: lastOSMZoom
    }

    /**
     * Both corners are world locations.
     */
    override fun setWorldScrollBounds(bottomLeft: Location?, topRight: Location?) {
        // If either corner is missing, the bounds stay unchanged.
        if (bottomLeft == null || topRight == null) {
            return
        }
        // min and max accept the corners in any order. For example, bottomLeft (10, 20) and
        // topRight (5, 25) give south 5, north 10, west 20, east 25.
        val south = Math.min(bottomLeft.latitude, topRight.latitude)
        val north = Math.max(bottomLeft.latitude, topRight.latitude)
        val west = Math.min(bottomLeft.longitude, topRight.longitude)
        val east = Math.max(bottomLeft.longitude, topRight.longitude)
        currentMapboxMap?.setLatLngBoundsForCameraTarget(LatLngBounds.from(north, east, south, west))
    }

    override fun zoomIn(factor: Double) {
        // factor counts zoom levels and means the same in OSM and MapLibre terms, since the offset
        // is constant. The result is not clamped here.
        currentMapboxMap?.let { it.animateCamera(CameraUpdateFactory.zoomTo(it.cameraPosition.zoom + factor)) }
    }

    override fun zoomOut(factor: Double) {
        currentMapboxMap?.let { it.animateCamera(CameraUpdateFactory.zoomTo(it.cameraPosition.zoom - factor)) }
    }

    override fun zoomToOSMZoom(zoom: Double, animated: Boolean) {
        // Cached even without a map, so queries made without a renderer use the new zoom.
        lastOSMZoom = zoom
        currentMapboxMap?.let {
            val update = CameraUpdateFactory.zoomTo(zoom - OSM_ZOOM_OFFSET)
            if (animated) it.animateCamera(update) else it.moveCamera(update)
        }
    }

    /**
     * The point is in map coordinates (x = longitude, y = latitude).
     */
    override fun centerOnPoint(point: Point?, osmZoom: Float, scaleToFit: Boolean, doneCallback: NewMapControl.DoneCallback?) {
        // A null point is passed on as a null location.
        centerOnLocation(point?.let { Location(it.y, it.x) }, osmZoom, scaleToFit, doneCallback)
    }

    override fun centerOnLocation(location: Location?, osmZoom: Float, scaleToFit: Boolean, doneCallback: NewMapControl.DoneCallback?) {
        // Every path ends by calling doneCallback: null location, missing map, cancelled animation
        // and finished animation.
        if (location == null) {
            doneCallback?.handleDone()
            return
        }
        val world = toWorldLocation(location)
        // The cache is updated before the map check, so without a renderer only the cached camera
        // moves.
        lastCameraTarget = world
        // An osmZoom of 0 or less keeps the current zoom. A positive one is converted, so 15 moves
        // the camera to zoom 14.
        if (osmZoom > 0) {
            lastOSMZoom = osmZoom.toDouble()
        }
        val mapboxMap = currentMapboxMap
        if (mapboxMap == null) {
            doneCallback?.handleDone()
            return
        }
        val target = LatLng(world.latitude, world.longitude)
        val update = if (osmZoom > 0) {
            CameraUpdateFactory.newLatLngZoom(target, osmZoom - OSM_ZOOM_OFFSET)
        } else {
            CameraUpdateFactory.newLatLng(target)
        }
        // Animates over 500 ms.
        mapboxMap.animateCamera(update, 500, object : MapboxMap.CancelableCallback {
            override fun onCancel() {
                doneCallback?.handleDone()
            }

            override fun onFinish() {
                doneCallback?.handleDone()
            }
        })
    }

    override fun centerOnBounds(southWest: Location?, northEast: Location?, animated: Boolean, resetPitchAndRotation: Boolean, doneCallback: NewMapControl.DoneCallback?) {
        val mapboxMap = currentMapboxMap
        // Any missing input still ends with doneCallback.
        if (mapboxMap == null || southWest == null || northEast == null) {
            doneCallback?.handleDone()
            return
        }
        // The corners may come in either order; worldBounds sorts them.
        val bounds = worldBounds(southWest, northEast)
        // 40 dp of padding around the bounds, which is 80 px at density 2.
        val padding = (40 * mapView.resources.displayMetrics.density).toInt()
        // The camera is first turned north and flattened instantly, so the bounds fit below starts
        // from bearing 0 and tilt 0.
        if (resetPitchAndRotation) {
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(mapboxMap.cameraPosition).bearing(0.0).tilt(0.0).build()))
        }
        val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        if (animated) {
            // CenterOnBoundsCallback gets doneCallback in both the animated path and the instant
            // path.
            mapboxMap.animateCamera(update, 500, CenterOnBoundsCallback(mapboxMap, doneCallback))
        } else {
            mapboxMap.moveCamera(update, CenterOnBoundsCallback(mapboxMap, doneCallback))
        }
    }

    override fun setUserLocationVisible(visible: Boolean) {
        // The wish is stored first, so it survives until activation. An active component is
        // switched directly. An inactive one is activated only when showing is asked; hiding an
        // inactive one needs no work.
        userLocationVisible = visible
        currentMapboxMap?.let { mapboxMap ->
            if (mapboxMap.locationComponent.isLocationComponentActivated) {
                setUserLocationVisible(mapboxMap, visible)
            } else if (visible) {
                getMapStyle { enableLocationComponent(it) }
            }
        }
    }

    private fun setUserLocationVisible(mapboxMap: MapboxMap, visible: Boolean) {
        com.zaltavik.ondago.engine.ui.control.mapbox.setUserLocationVisible(this, mapboxMap, visible)
    }

    override fun setCompassVisible(visible: Boolean) {
        // Stored so onMapReady can apply it, and applied now when the map exists.
        compassVisible = visible
        currentMapboxMap?.uiSettings?.isCompassEnabled = visible
    }

    /**
     * The renderer has no scale bar of its own; the setting is kept for the view.
     */
    override fun setScaleVisible(visible: Boolean) {
        scaleVisible = visible
    }

    override fun toggleDriveModeCamera() {
        // Drive mode needs an active location component. Without one, the call changes nothing,
        // not even the flag.
        val mapboxMap = currentMapboxMap ?: return
        if (!mapboxMap.locationComponent.isLocationComponentActivated) {
            return
        }
        driveModeCameraActive = !driveModeCameraActive
        if (driveModeCameraActive) {
            com.zaltavik.ondago.engine.ui.control.mapbox.toggleDriveModeCamera(this, mapboxMap)
        } else {
            // Leaving drive mode animates back to zero padding and zero tilt over 500 ms, keeping
            // target, zoom and bearing.
            val resetCamera = CameraPosition.Builder(mapboxMap.cameraPosition).padding(0.0, 0.0, 0.0, 0.0).tilt(0.0).build()
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(resetCamera), 500, ResetCameraCallback(mapboxMap))
        }
    }

    override fun toggleFollowUserLocation(resetRotation: Boolean, zoom: Int) {
        // Same precondition as drive mode. resetRotation picks TRACKING with bearing 0 (north up)
        // instead of TRACKING_COMPASS, which turns with the heading. zoom is an OSM level, so 17
        // becomes 16, and the null tilt leaves the tilt as it is.
        val mapboxMap = currentMapboxMap ?: return
        if (!mapboxMap.locationComponent.isLocationComponentActivated) {
            return
        }
        followingUserLocation = !followingUserLocation
        if (followingUserLocation) {
            val cameraMode = if (resetRotation) CameraMode.TRACKING else CameraMode.TRACKING_COMPASS
            mapboxMap.locationComponent.setCameraMode(cameraMode, 500, zoom - OSM_ZOOM_OFFSET, if (resetRotation) 0.0 else null, null, null)
        } else {
            mapboxMap.locationComponent.cameraMode = CameraMode.NONE
        }
    }

    override fun stopFollowUserLocation() {
        // Clears the flag even when the component is inactive, so the next toggle starts
        // following.
        followingUserLocation = false
        currentMapboxMap?.let {
            if (it.locationComponent.isLocationComponentActivated) {
                it.locationComponent.cameraMode = CameraMode.NONE
            }
        }
    }

    override fun stopFollowUserLocationAndResetNorth() {
        stopFollowUserLocation()
        currentMapboxMap?.resetNorth()
    }

    override fun stopFollowUserHeading() {
        // Drops only the heading: TRACKING_COMPASS becomes TRACKING, which still follows the
        // position. Other camera modes are left alone.
        currentMapboxMap?.let {
            if (it.locationComponent.isLocationComponentActivated && it.locationComponent.cameraMode == CameraMode.TRACKING_COMPASS) {
                it.locationComponent.cameraMode = CameraMode.TRACKING
            }
        }
    }

    override fun resetCameraSettings(zoom: Int) {
        val mapboxMap = currentMapboxMap ?: return
        // Clears the drive-mode flag without the animation toggleDriveModeCamera uses. The new
        // position keeps the target, sets the converted zoom (OSM 16 becomes 15), and puts
        // bearing, tilt and padding at 0.
        driveModeCameraActive = false
        val newCamera = CameraPosition.Builder(mapboxMap.cameraPosition)
            .zoom(zoom - OSM_ZOOM_OFFSET)
            .bearing(0.0)
            .tilt(0.0)
            .padding(0.0, 0.0, 0.0, 0.0)
            .build()
        ResetCameraSettingsAction(mapboxMap, newCamera).run()
    }

    // endregion

    // region rotation API

    override fun setAllowMapRotation(allowed: Boolean) {
        // Has no effect before the map exists, and the setting is not stored.
        currentMapboxMap?.uiSettings?.isRotateGesturesEnabled = allowed
    }

    // endregion

    // region callout API

    override fun showCalloutForMapElement(coordinate: Location?, title: String?, subtitle: String?, imageUrl: String?) {
        // A map is needed to project the coordinate to screen pixels. imageUrl is not shown.
        val mapboxMap = currentMapboxMap ?: return
        if (coordinate == null) {
            return
        }
        val world = toWorldLocation(coordinate)
        val screen = mapboxMap.projection.toScreenLocation(LatLng(world.latitude, world.longitude))
        showCallout(screen.x, screen.y, title, subtitle)
    }

    override fun showCalloutForMapElement(topLeft: Point?, title: String?, subtitle: String?, imageUrl: String?) {
        // The point is read as x = longitude, y = latitude.
        showCalloutForMapElement(topLeft?.let { Location(it.y, it.x) }, title, subtitle, imageUrl)
    }

    /**
     * A small bubble with the title and subtitle, centered above the given screen point.
     */
    private fun showCallout(x: Float, y: Float, title: String?, subtitle: String?) {
        // Any previous bubble is removed first, so at most one is shown. With both texts empty,
        // the old bubble goes and no new one appears.
        hideCallout()
        if (title.isNullOrEmpty() && subtitle.isNullOrEmpty()) {
            return
        }
        val context = mapView.context
        val density = context.resources.displayMetrics.density
        val bubble = LinearLayout(context)
        bubble.orientation = LinearLayout.VERTICAL
        bubble.setBackgroundColor(android.graphics.Color.WHITE)
        val padding = (8 * density).toInt()
        bubble.setPadding(padding, padding, padding, padding)
        bubble.elevation = 4 * density
        if (!title.isNullOrEmpty()) {
            val titleView = TextView(context)
            titleView.text = title
            titleView.setTypeface(null, android.graphics.Typeface.BOLD)
            bubble.addView(titleView)
        }
        if (!subtitle.isNullOrEmpty()) {
            val subtitleView = TextView(context)
            subtitleView.text = subtitle
            bubble.addView(subtitleView)
        }
        // Measured without limits to get its natural size before it is placed.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        // Centered horizontally on x and lifted 24 dp above y, clamped to the left and top edges.
        // For example, x 200, y 300, a 100 x 60 px bubble and density 2 give a left margin of 150
        // and a top margin of 300 - 60 - 48 = 192.
        params.leftMargin = Math.max(0, (x - bubble.measuredWidth / 2f).toInt())
        params.topMargin = Math.max(0, (y - bubble.measuredHeight - 24 * density).toInt())
        // The bubble is a child of the MapView at a fixed screen position; nothing here moves it
        // when the camera moves.
        mapView.addView(bubble, params)
        calloutView = bubble
    }

    override fun hideCallout() {
        calloutView?.let { mapView.removeView(it) }
        calloutView = null
    }

    // endregion

    // region utility API

    override fun addListener(newMapControlListener: NewMapControl.NewMapControlListener) {
        // Duplicates are ignored, so each listener is called once per event.
        if (!listeners.contains(newMapControlListener)) {
            listeners.add(newMapControlListener)
        }
    }

    override fun removeListener(newMapControlListener: NewMapControl.NewMapControlListener) {
        listeners.remove(newMapControlListener)
    }

    /**
     * Ids of the map elements drawn at the (map) location.
     */
    override fun findMapElementIdsUnderLocation(coordinate: Location?): Promise<List<String>> {
        return Promise<List<String>> { callback ->
            val mapboxMap = currentMapboxMap
            // Resolves an empty list without a map or a coordinate. Otherwise the location is
            // projected to the screen, and a 30 x 30 px box around it is queried.
            if (mapboxMap == null || coordinate == null) {
                callback.resolve(listOf())
            } else {
                val world = toWorldLocation(coordinate)
                val screen = mapboxMap.projection.toScreenLocation(LatLng(world.latitude, world.longitude))
                callback.resolve(elementIdsAround(mapboxMap, screen, 15f))
            }
        }
    }

    private fun elementIdsAround(mapboxMap: MapboxMap, screen: PointF, radius: Float): List<String> {
        // A square with sides of 2 x radius screen pixels around the point, so radius 15 spans 30
        // px. Only features with an "id" property count. distinct removes repeats, since one
        // element can come back from several rendered features.
        val rect = RectF(screen.x - radius, screen.y - radius, screen.x + radius, screen.y + radius)
        return mapboxMap.queryRenderedFeatures(rect)
            .mapNotNull { feature -> if (feature.hasProperty("id")) feature.getStringProperty("id") else null }
            .distinct()
    }

    override fun getLocationFromScreenPoint(point: Point?): Location? {
        if (point == null) {
            return null
        }
        val mapboxMap = currentMapboxMap
        if (mapboxMap == null) {
            // No renderer: the point is placed from the last camera target and OSM zoom (256 px
            // Web Mercator tiles), the target sitting at the centre of the view.
            val center = lastCameraTarget ?: return null
            // The world width in pixels at the cached zoom (256 at zoom 0). The center's projected
            // position is shifted by the point's offset from the view center, then projected back.
            // For example, center (0, 0), zoom 0, a 400 px wide view and point.x 200 give x = 128
            // + 200 - 200 = 128, which is longitude 0.
            val worldSize = 256.0 * Math.pow(2.0, lastOSMZoom)
            val sinLatitude = Math.sin(Math.toRadians(center.latitude))
            val x = (center.longitude + 180.0) / 360.0 * worldSize + point.x - mapView.width / 2.0
            val y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize + point.y - mapView.height / 2.0
            // The inverse Mercator formula for latitude: y at half the world size gives 0 degrees.
            val latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))))
            return toMapLocation(Location(latitude, x / worldSize * 360.0 - 180.0))
        }
        // With a map, MapLibre's projection does the conversion. Both paths return a map location.
        val latLng = mapboxMap.projection.fromScreenLocation(PointF(point.x.toFloat(), point.y.toFloat()))
        return toMapLocation(Location(latLng.latitude, latLng.longitude))
    }

    /**
     * The selection indicator sits at the screen center.
     */
    override fun getSelectorIndicatorLocation(): Location? {
        return getScreenCenterLocation()?.let { toMapLocation(it) }
    }

    /**
     * World location at the screen center.
     */
    override fun getScreenCenterLocation(): Location? {
        // Falls back to the cached target, which is null before any camera activity.
        val target = currentMapboxMap?.cameraPosition?.target ?: return lastCameraTarget
        return Location(target.latitude, target.longitude)
    }

    /**
     * Last world location of the user shown on the map, or null when the location is not shown.
     */
    override fun getUserCurrentLocation(): Location? {
        // Without a map, returns the cached GPS fix. With a map, only an active location component
        // gives a location.
        val mapboxMap = currentMapboxMap ?: return rendererlessUserLocation
        if (!mapboxMap.locationComponent.isLocationComponentActivated) {
            return null
        }
        val lastKnownLocation = mapboxMap.locationComponent.lastKnownLocation ?: return null
        return Location(lastKnownLocation.latitude, lastKnownLocation.longitude)
    }

    override fun setMapElementsInScreenCenterZoneListener(listener: NewMapControl.MapElementsInScreenCenterZoneListener?, zoneSize: Int) {
        centerZoneListener = listener
        centerZoneSize = zoneSize
    }

    private fun notifyCenterZoneListener(mapboxMap: MapboxMap) {
        val listener = centerZoneListener ?: return
        // zoneSize is the full side, so half of it is the radius: 100 gives a 100 x 100 px square
        // around the view center.
        val center = PointF(mapView.width / 2f, mapView.height / 2f)
        listener.handleMapElementsInScreenCenterZone(elementIdsAround(mapboxMap, center, centerZoneSize / 2f))
    }

    /**
     * Moves the camera so the element bounds are visible, keeping the padding (pixels) free. Unless
     * any zoom level is allowed, the camera zooms in no further than it is.
     */
    override fun displayElementOnCameraBounds(topLeft: Location?, bottomRight: Location?, center: Location?, padding: Point?, anyZoomLevel: Boolean, animated: Boolean) {
        val mapboxMap = currentMapboxMap ?: return
        if (topLeft == null || bottomRight == null) {
            return
        }
        val bounds = worldBounds(topLeft, bottomRight)
        // padding.x applies to left and right and padding.y to top and bottom, in the left, top,
        // right, bottom order the array takes.
        val horizontalPadding = padding?.x?.toInt() ?: 0
        val verticalPadding = padding?.y?.toInt() ?: 0
        var cameraPosition = mapboxMap.getCameraForLatLngBounds(bounds, intArrayOf(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding))
            ?: return
        // Only zooming in is capped. If the fit needs zoom 16 and the camera is at 12, the zoom
        // stays 12, and the camera centers on the given center, or on the fit's target when no
        // center is given. Zooming out is not limited.
        if (!anyZoomLevel && cameraPosition.zoom > mapboxMap.cameraPosition.zoom) {
            val target = center?.let { toWorldLocation(it) }?.let { LatLng(it.latitude, it.longitude) } ?: cameraPosition.target
            cameraPosition = CameraPosition.Builder(cameraPosition).zoom(mapboxMap.cameraPosition.zoom).target(target).build()
        }
        val update = CameraUpdateFactory.newCameraPosition(cameraPosition)
        if (animated) mapboxMap.animateCamera(update, 500) else mapboxMap.moveCamera(update)
    }

    /**
     * Shapes get no callout: the one of the previous selection is removed.
     */
    override fun selectBackupElementIfNeeded(element: MapElement?) {
        // The element itself is not used.
        hideCallout()
    }

    override fun changeDraggedElementId(id: String?) {
        // Updates only while a touch started on a draggable element; at other times the id stays
        // as it is.
        if (touchOnDraggableElement) {
            draggedMapElementId = id
        }
    }

    override fun setTileProvider(tileProvider: TileProvider?) {
        this.tileProvider = tileProvider
    }

    // endregion

    /**
     * World bounds holding both (map) corners, whichever corners they are.
     */
    private fun worldBounds(corner: Location, oppositeCorner: Location): LatLngBounds {
        // Both corners are converted first, then sorted, since LatLngBounds.from takes north,
        // east, south, west in that order.
        val first = toWorldLocation(corner)
        val second = toWorldLocation(oppositeCorner)
        return LatLngBounds.from(
            Math.max(first.latitude, second.latitude),
            Math.max(first.longitude, second.longitude),
            Math.min(first.latitude, second.latitude),
            Math.min(first.longitude, second.longitude)
        )
    }

    private fun hasLocationPermission(): Boolean {
        val context = mapView.context
        // Either fine or coarse location permission is enough.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A tap first goes to the elements drawn under it; when no listener takes it, it is reported
     * as a plain map tap with the camera state.
     */
    private fun handleMapClick(mapboxMap: MapboxMap, latLng: LatLng): Boolean {
        // Checks in order: user location, then elements, then a plain tap. The Boolean tells
        // MapLibre whether the click was consumed.
        val mapLocation = toMapLocation(Location(latLng.latitude, latLng.longitude))
        val screen = mapboxMap.projection.toScreenLocation(latLng)

        val userLocation = getUserCurrentLocation()
        if (userLocation != null) {
            val userScreen = mapboxMap.projection.toScreenLocation(LatLng(userLocation.latitude, userLocation.longitude))
            // A tap within 20 dp of the user location (40 px at density 2) counts as touching it
            // and ends here. getUserCurrentLocation gives a world location, which the projection
            // expects.
            if (Math.hypot((userScreen.x - screen.x).toDouble(), (userScreen.y - screen.y).toDouble()) < 20 * mapView.resources.displayMetrics.density) {
                listeners.toList().forEach { it.onUserLocationTouched(toMapLocation(userLocation)) }
                return true
            }
        }

        val ids = elementIdsAround(mapboxMap, screen, 15f)
        if (ids.isNotEmpty()) {
            var handled = false
            // Each listener is called even after one has handled the tap. The tap stops here if
            // any of them did.
            listeners.toList().forEach { if (it.onMapElementsTouched(ids, mapLocation)) handled = true }
            if (handled) {
                return true
            }
        }

        val camera = mapboxMap.cameraPosition
        // A 15 px search radius, expressed in meters at the tapped latitude.
        val radius = 15.0 * mapboxMap.projection.getMetersPerPixelAtLatitude(latLng.latitude)
        var handled = false
        listeners.toList().forEach {
            // Zoom goes out in OSM terms, and the element list is empty.
            if (it.onMapTapped(mapLocation, camera.zoom + OSM_ZOOM_OFFSET, camera.bearing, camera.tilt, radius, screen.x, screen.y, listOf<MapElement>())) {
                handled = true
            }
        }
        return handled
    }
}
