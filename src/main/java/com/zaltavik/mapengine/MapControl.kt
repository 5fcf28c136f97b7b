/*
 * Keeps a map engine's sources and layers in step with the layers of a plugged adapter. Adapter
 * and layer callbacks become tasks: startTaskWhenReady counts them, holds each back while a sync
 * has the mutex, and runs it directly or serializes it on a channel, and every dispatched task
 * must end in taskDone. When the dispatched count drops to zero, updateWorkStatus runs a stacked
 * plug, pushes pending changes through syncWithMapbox, or runs a stacked unload. Each MapLayer
 * gets a MapboxLayerCollection that splits it into per-zoom fill, line and symbol sublayers, whose
 * NEW, LIVE or WAITING_FOR_DELETION status tells the sync what to insert or delete. Engine work
 * goes through MapController on the main thread, with results handed back in Ref.ObjectRef holders
 * that are read only after the job is joined.
 */
package com.zaltavik.mapengine

import com.zaltavik.mapengine.factory.ExpressionFactory
import com.zaltavik.mapengine.factory.PropertyFactory
import com.zaltavik.mapengine.source.VectorSource
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.engine.Source
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import com.zaltavik.mapengine.style.FillMapStyleTailor
import com.zaltavik.mapengine.style.LineMapStyleTailor
import com.zaltavik.mapengine.style.SymbolMapStyleTailor
import com.zaltavik.models.Predicate
import com.zaltavik.models.map.OSMZoom
import com.zaltavik.models.map.StylePredicate
import com.zaltavik.models.map.engine.ContentUpdatableSource
import com.zaltavik.models.map.engine.MapStyleCollection
import com.zaltavik.models.map.engine.MapStyleTailor
import com.zaltavik.models.utils.MultiValuedMap
import com.zaltavik.models.utils.createChannel
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.models.utils.executeOnce
import com.zaltavik.models.utils.indexedMultiValuedMapOf
import com.zaltavik.models.utils.multiValuedMapOf
import com.zaltavik.models.utils.sendOnChannel
import io.github.dellisd.spatialk.geojson.Feature
import korlibs.io.concurrent.atomic.KorAtomicInt
import korlibs.io.concurrent.atomic.incrementAndGet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

//Since the creation of a layer is a long process and the user might trigger the events even before the first sublayer has been created we will wait until the necessary task have finished executing before syncing again
//All the operations that needs to be synced are placed in a queue and will be processed in order.
internal class MapControl(
    private val mapController: MapController,
    private val propertyFactory: PropertyFactory,
    private val expressionFactory: ExpressionFactory
) : MapAdapter.Map {
    //Add layer
    private inner class PlugAddLayer(
        private val mapLayer: MapLayer,
        private val position: Int,
        private val taskDescription: String
        ) : WorkAlternative {
        /**
         * Builds the collection for the new layer, whose init attaches it as the layer's data
         * listener, and stores it at the requested position. No engine call happens here:
         * sublayers are created by compileSublayers when the styles callback runs, and they reach
         * the map at a later sync. taskDone is required because add runs this inside a dispatched
         * task, and the dispatched count must return to zero.
         */
        override suspend fun doWork() {
            val mapboxLayerCollection = MapboxLayerCollection(mapLayer)
            this@MapControl.mapboxLayerCollections.put(mapLayer, position, mapboxLayerCollection)
            taskDone(this.taskDescription)
        }
    }

    //Move layer
    private inner class PlugMoveLayer(
        private val taskDescription: String
    ) : WorkAlternative{
        override suspend fun doWork() {
            TODO("Not yet implemented")
        }

    }

    /**
     * Runs inside executeOnMainThread. The created engine layer is handed back through the shared
     * Ref, which createFillLayer reads only after joining the job.
     */
    private inner class FillLayerCreation(
        val fillLayer: Ref.ObjectRef<FillLayerEngine>,
        val layerId: String,
        val mapLayer: MapLayer,
        val sourceEngine: SourceEngine
    ) : WorkAlternative {
        override suspend fun doWork() {
            fillLayer.element = mapController.createFillLayer(layerId, mapLayer, sourceEngine)
        }

    }

    /**
     * Same pattern as the fill creation: the symbol engine layer comes back through the Ref, which
     * is read after the main-thread job is joined.
     */
    private inner class SymbolLayerCreation(
        private val symbolLayer: Ref.ObjectRef<SymbolLayerEngine>,
        private val layerId: String,
        private val mapLayer: MapLayer,
        private val sourceEngine: SourceEngine
        ) : WorkAlternative {
        override suspend fun doWork() {
            symbolLayer.element = this@MapControl.mapController.createSymbolLayer(layerId, mapLayer, sourceEngine)
        }
    }

    /**
     * Line counterpart of the fill and symbol creations, which returns its result through the Ref.
     */
    private inner class LineLayerCreation(private val lineLayer: Ref.ObjectRef<LineLayerEngine>,
                                    private val layerId: String,
                                    private val mapLayer: MapLayer,
                                    private val sourceEngine: SourceEngine
                                    ) : WorkAlternative
    {
        override suspend fun doWork() {
            lineLayer.element = mapController.createLineLayer(layerId, mapLayer, sourceEngine)
        }

    }

    /**
     * Not an inner class, so it reaches mapController through the MapControl passed in. It throws
     * for any source that is not a VectorSource, null included, and the exception is raised inside
     * the main-thread job.
     */
    private class VectorSourceCreation(
        private val sourceEngine: Ref.ObjectRef<SourceEngine>,
        private val source: Source?,
        private val thisRun: MapControl) :
            WorkAlternative
    {
        override suspend fun doWork() {
            if (source !is VectorSource) {
                throw Exception("Trying to create a source that is not recognizable.")
            }
            sourceEngine.element = thisRun.mapController.createVectorSource(source.id, source.vectorJsonUri)
        }
    }

    /**
     * Always appends the sublayer's zoom-dependent additional properties after the converted style
     * properties, so each update carries both sets together.
     */
    private class SymbolPropertyUpdate(
        private val sublayer: SymbolMapSublayer,
        private val symbolLayerProperties: PropertyFactory.Properties
    ) : WorkAlternative {
        override suspend fun doWork() {
            sublayer.layer.setProperties(symbolLayerProperties, sublayer.additionalProperties)
        }
    }
    /**
     * Replaces the engine layer's filter with the already combined datasource and style
     * expression.
     */
    private class SymbolFilterUpdate(
        private val sublayer: SymbolMapSublayer,
        private val expression: ExpressionFactory.Expression
    ) : WorkAlternative {
        override suspend fun doWork() {
            sublayer.layer.setFilter(expression)
        }

    }

    companion object {
        private const val VERBOSE = false
        /**
         * These suffixes end the engine layer ids, built as "${layerId}_${compact zoom}_line" and
         * so on, so each layer, zoom and geometry kind gets its own id.
         */
        const val DEFAULT_LINE_LAYER_ID_SUFFIX = "line"
        const val DEFAULT_FILL_LAYER_ID_SUFFIX = "fill"
        const val DEFAULT_SYMBOL_LAYER_ID_SUFFIX = "symbol"
    }

    /**
     * Set by the load task and cleared when the status becomes UNLOADED. Its mapUpdateListener
     * receives every status change.
     */
    private var mapAdapter: MapAdapter? = null

    private fun log(message: String) {}

    /**
     * A plug moves the status from UNLOADED to LOADING and then to IDLE when there are no layers.
     * While tasks run it passes through PREPARING_WORKING_QUEUE, UPDATING_LAYERS and
     * PUSHING_LAYERS back to IDLE, and an unload goes through UNLOADING to UNLOADED.
     */
    internal enum class MapStatus {
        UNLOADING,
        UNLOADED,
        PREPARING_WORKING_QUEUE,
        LOADING,
        UPDATING_LAYERS,
        PUSHING_LAYERS,
        IDLE
    }

    /**
     * Holds at most one stacked plug, and a later plug replaces an earlier one. The unload
     * procedure runs it once it reaches UNLOADED, and updateWorkStatus starts that unload when
     * work reaches zero.
     */
    private var loadTask: (suspend CoroutineScope.() -> Unit)? = null
    /**
     * An unload stored while tasks are still dispatched. Its mere presence makes
     * isNotUnloadingOrPlanningTo false, so no new task is accepted until it has run.
     */
    private var unloadTask: (suspend CoroutineScope.() -> Unit)? = null
    /**
     * Set when a sublayer is constructed or moved to NEW or WAITING_FOR_DELETION, and cleared by a
     * sync or on UNLOADED. At zero work it decides whether a sync is pushed.
     */
    private var needSync = false
    /**
     * Until the first sync has run, reaching zero work with nothing to push leaves the status as
     * it is instead of setting IDLE.
     */
    private var firstSyncExecuted = false
    /**
     * True only while syncWithMapbox holds the sync mutex.
     */
    private var pushingLayers = false

    var mapStatus: MapStatus = MapStatus.UNLOADED
        private set(value) {
            // Rejects UNLOADED when tasks are still dispatched but none is waiting, which the
            // unload sequence must never produce.
            if (value == MapStatus.UNLOADED && numberOfProcessWaitingToBeDispatched.value == 0 && numberOfProcessDispatched.value != 0)
                throw Exception("MapControl: This state should never happen. The controller should not be UNLOADED if it still has work to do and it should never stack work if it is being UNLOADED.")
            if (field == value)
                return
            // Read before the UNLOADED branch clears mapAdapter, so the listener still receives
            // the UNLOADED update itself.
            val mapUpdateListener = mapAdapter?.mapUpdateListener
            if (value == MapStatus.UNLOADED) {
                firstSyncExecuted = false
                needSync = false
                mapAdapter = null
                unloadTask = null
            }
            log("map status changed to $value")
            field = value
            mapUpdateListener?.statusUpdate(value)
        }

    /**
     * False both while an unload runs and while one is stacked. Task scheduling, plugging and
     * unloading all use it as their gate.
     */
    val isNotUnloadingOrPlanningTo get() = mapStatus != MapStatus.UNLOADING && unloadTask == null

    fun plug(mapAdapter: MapAdapter, syncAutomatically: Boolean = true) {
        log("plug map adapter requested")
        // Only a controller that is plugged and settled is unplugged first. During LOADING or
        // UNLOADED, or with an unload already running or stacked, the plug is just queued. Because
        // unplugAdapter either sets UNLOADING or stacks its task, queueLoadTask then stacks this
        // load, and the unload runs it at its end.
        if (mapStatus != MapStatus.LOADING && mapStatus != MapStatus.UNLOADED && isNotUnloadingOrPlanningTo)
            unplugAdapter()
        queueLoadTask {
            this@MapControl.mapAdapter = mapAdapter
            // LOADING is set before pauseSynchronization, so the setter skips its work check while
            // the adapter is still being attached.
            mapStatus = MapStatus.LOADING
            pauseSynchronization = !syncAutomatically
            mapAdapter.map = this@MapControl
            mapAdapter.layerListener = plugLayerListener()
            // With no layers nothing will dispatch work, so the status goes straight to IDLE.
            // Otherwise it stays LOADING until the first task calls incrementWork.
            if (!mapAdapter.hasLayers())
                mapStatus = MapStatus.IDLE
        }
    }

    /**
     * Queues the teardown: all sublayers are marked and deleted, source listeners are removed, the
     * adapter is detached, and any plug stacked meanwhile is run.
     */
    fun unplugAdapter() {
        log("requested to unplug adapter")
        queueUnloadTask {
            //There might be NEW or WAITING_FOR_DELETION Layers that need to be processed.
            mapboxLayerCollections.values().toList()
                .forEach { layerCollection ->
                    layerCollection.destroy()// all sub layers are marked for deletion
                    // A collection never pushed has no engine layers to delete, so it is dropped
                    // here rather than left for the sync.
                    if (!layerCollection.hasBeenPushedAtLeastOnce) {
                        log("layer ${layerCollection.mapLayer.layerId} has been removed from the sync list since it is not pushed yet")
                        //Never reached the map engine. No way to solve a WAITING_FOR_DELETION without knowing if it exists on the engine first
                        mapboxLayerCollections.remove(layerCollection)
                    }
                }
            // The sync deletes every WAITING_FOR_DELETION sublayer, drops the now inactive
            // collections and forgets sources no longer live on the map.
            syncWithMapbox()//this will destroy all sub layers as well
            // Each destroyed collection has released its source during the push, so any engine
            // source left at this point stops the unload with an exception.
            if (engineSources.isNotEmpty())
                throw Exception("MapControl: All sources should have been destroyed during sync process.")//There should be no more layers using the sources
            sourceListeners.forEach {
                (source, listener) ->
                source.removeSourceUpdateListener(listener)
            }
            sourceListeners.clear()
            mapAdapter?.map = null
            mapAdapter?.layerListener = null
            // Setting UNLOADED also clears mapAdapter, unloadTask and the sync flags, so a stacked
            // plug starts from a clean state.
            mapStatus = MapStatus.UNLOADED
            // loadTask is cleared before it runs, so queueLoadTask does not treat this plug as
            // still pending.
            loadTask?.let {
                loadTask = null
                it.invoke(this)
            }
        }
    }

    /**
     * One collection per MapLayer, kept in adapter position order. absolutePosition and
     * insertLayer use that order to stack engine layers.
     */
    val mapboxLayerCollections = indexedMultiValuedMapOf<MapLayer, MapboxLayerCollection>()

    /**
     * Owns the engine sublayers of one MapLayer, rebuilds them from styles, and pushes their
     * pending changes during a sync.
     */
    inner class MapboxLayerCollection(
        val mapLayer: MapLayer
    ) {
        // The last datasource filter received. Sublayers created later get it at creation.
        var datasourceFilterExpression: ExpressionFactory.Expression? = null
        // Set by the first push. unplugAdapter uses it to decide whether the collection can be
        // dropped without touching the engine.
        var hasBeenPushedAtLeastOnce = false
            private set
        // Whether this collection currently counts once towards its source's connected-layers
        // counter, so it never adds or removes more than one.
        private var notifiedAsInserted = false

        // Sublayers keyed by zoom. compileSublayers places fill, then line, then symbol for each
        // zoom, and the last entry is the top-most visible one.
        val sublayersIndexed = indexedMultiValuedMapOf<OSMZoom, MapSublayer<*, *>>()

        // Serializes this layer's filter, style and visibility tasks, separate from the
        // adapter-level layersChannel.
        private val mapboxLayerCollectionUpdateChannel = createChannel()

        init {
            // Attaching the listener is what makes the collection active. destroy clears it again,
            // and isInactive tests exactly that.
            mapLayer.layerDataListener = layerDataListener()
        }

        val size: Int get() = sublayersIndexed.size

        // Recomputed on every read from the outer collection, so it follows removals. It is -1
        // once the collection has been removed.
        val absolutePosition get() = mapboxLayerCollections.indexOf(this)

        val isInactive get() = mapLayer.layerDataListener == null

        fun getSublayerAt(relativePosition: Int) = sublayersIndexed.getOrNull(relativePosition)

        val topMostVisibleSublayer get() = sublayersIndexed.lastOrNull()

        // The bottomMost ones are the ones that are rendered last
        fun getFirstLiveSublayerTowardsLeastVisible(startingIndex: Int? = null): MapSublayer<*, *>? {
            // Walks from startingIndex, or from the top when it is null, down to 0, and returns
            // the first sublayer that is not NEW. Sublayers marked for deletion still count, since
            // they exist on the engine until the push. Example: statuses [LIVE, NEW, NEW] with
            // start 2 return index 0. A start at or beyond the size returns null.
            val tempSublayers = sublayersIndexed.values()
            val position = startingIndex ?: tempSublayers.size - 1
            if (position < tempSublayers.size)
                for (i in position downTo 0) {
                    val sublayer = tempSublayers[i]
                    if (sublayer.status != MapSublayerStatus.NEW)
                        return sublayer
                }
            return null
        }

        //This should only be called by the central sync task since we have atomic operations
        suspend fun destroy() {
            // The listener check makes destroy run only once per collection. A second call does
            // nothing.
            if (mapLayer.layerDataListener != null) {
                mapLayer.layerDataListener = null
                sublayersIndexed.forEach {
                    it.status = MapSublayerStatus.WAITING_FOR_DELETION
                }
                // After marking, the size is unchanged, so the source is deleted here only when
                // this collection had no sublayers and no collection is connected to the source.
                verifyIfSourceIsNeededAnymore(mapLayer.source.numberOfLayersConnectedToThisSourceOnTheMap.value)
            }
        }

        // Reconciles sublayers with the wanted zoom-to-style map: creates the missing kinds, keeps
        // the styled ones, and marks the rest for deletion. It does not apply the styles unless
        // defaults are used.
        suspend fun compileSublayers(unitStylePredicatesFromStyles: MultiValuedMap<OSMZoom, UnitStylePredicate>) {
            var createSymbol = false
            var createLine = false
            var createFill = false
            // The layer type decides which geometry kinds may be created. RECORD and ROUTE allow
            // symbol and line, polygons allow fill, points allow symbol, and lines allow line.
            when (mapLayer.type) {
                MapLayer.LayerType.RASTER -> {
                    throw NotImplementedError()
                }
                MapLayer.LayerType.MULTI_LINE,
                MapLayer.LayerType.LINE -> {
                    createLine = true
                }
                MapLayer.LayerType.RECORD -> {
                    createSymbol = true
                    createLine = true
                }
                MapLayer.LayerType.ROUTE -> {
                    createSymbol = true
                    createLine = true
                }
                MapLayer.LayerType.POLYGON,
                MapLayer.LayerType.MULTI_POLYGON -> {
                    createFill = true
                }
                MapLayer.LayerType.MULTI_POINT,
                MapLayer.LayerType.POINT -> {
                    createSymbol = true
                }
            }
            // Without styles, one entry per allowed kind is placed under a default OSMZoom with an
            // empty Predicate and a default tailor.
            val wantedOsmZooms = if (unitStylePredicatesFromStyles.isEmpty()) {
                multiValuedMapOf<OSMZoom, UnitStylePredicate>().also {
                    if (createSymbol) {
                        //this will show default symbol
                        it.put(
                            OSMZoom(),
                            UnitStylePredicate(Predicate(), SymbolMapStyleTailor())
                        )
                    }
                    if (createLine)
                        it.put(OSMZoom(), UnitStylePredicate(Predicate(), LineMapStyleTailor()))
                    if (createFill)
                        it.put(OSMZoom(), UnitStylePredicate(Predicate(), FillMapStyleTailor()))
                }
            } else unitStylePredicatesFromStyles
            // Zooms that are no longer wanted lose all their sublayers, and this marking happens
            // even when the source step below returns early.
            val layersToBeRemoved = sublayersIndexed[sublayersIndexed.keySet() - wantedOsmZooms.keySet()]
            layersToBeRemoved.toList().forEach { it.status = MapSublayerStatus.WAITING_FOR_DELETION }

            // An inactive collection gets no source and creates no sublayers, which stops a
            // destroyed layer from growing again.
            val sourceEngine = getOrCreateSourceForMap() ?: return
            var index = 0
            // index counts the sublayers kept or created so far and is passed as the insert
            // position, so a new sublayer lands after the earlier zooms and kinds.
            wantedOsmZooms.entrySet().forEach { (zoom, unitStyles) ->
                val currentSublayersOfThisZoom = sublayersIndexed[zoom]?.toList() ?: listOf()
                var existingLineLayer: LineMapSublayer? = null
                var existingSymbolLayer: SymbolMapSublayer? = null
                var existingFillLayer: FillMapSublayer? = null
                // If several sublayers of one kind exist for a zoom, the last one seen is the one
                // checked.
                currentSublayersOfThisZoom.forEach {
                    if (it is SymbolMapSublayer)
                        existingSymbolLayer = it
                    else if (it is LineMapSublayer)
                        existingLineLayer = it
                    else if (it is FillMapSublayer)
                        existingFillLayer = it
                }
                var haveSymbolStyle = false
                var haveLineStyle = false
                var haveFillStyle = false
                unitStyles?.forEach {
                    when (it.mapStyleTailor) {
                        is SymbolMapStyleTailor -> haveSymbolStyle = true
                        is LineMapStyleTailor -> haveLineStyle = true
                        is FillMapStyleTailor -> haveFillStyle = true
                    }
                }
                // A kind is created only when the zoom has a style for it, none exists yet, and
                // the layer type allows it. An existing one with a style is kept whatever the type
                // says, and one without a style is marked for deletion.
                if (haveFillStyle && existingFillLayer == null && createFill) {
                    // Ids are unique per layer, zoom and kind, for example "${layerId}_${compact
                    // zoom}_fill".
                    val layerID = "${mapLayer.layerId}_${zoom.toStringCompact()}_${DEFAULT_FILL_LAYER_ID_SUFFIX}"
                    val createdFillLayerEngineLayer =
                        createFillLayer(
                            layerID,
                            mapLayer,
                            sourceEngine,
                            zoom,
                            this.datasourceFilterExpression
                        )
                    sublayersIndexed.put(zoom, index, createdFillLayerEngineLayer)
                    ++index
                } else if (existingFillLayer != null) {
                    if (haveFillStyle)
                        ++index
                    else
                        existingFillLayer?.status = MapSublayerStatus.WAITING_FOR_DELETION
                }
                // Line goes after fill in the same zoom, so it ends up higher in the stack.
                if (haveLineStyle && existingLineLayer == null && createLine) {
                    val layerID = "${mapLayer.layerId}_${zoom.toStringCompact()}_${DEFAULT_LINE_LAYER_ID_SUFFIX}"
                    val createdLineLayerEngineLayer =
                        createLineLayer(
                            layerID,
                            mapLayer,
                            sourceEngine,
                            zoom,
                            this.datasourceFilterExpression
                        )
                    sublayersIndexed.put(zoom, index, createdLineLayerEngineLayer)
                    ++index
                } else if (existingLineLayer != null) {
                    if (haveLineStyle)
                        ++index
                    else
                        existingLineLayer?.status = MapSublayerStatus.WAITING_FOR_DELETION
                }
                // Symbol is handled last, so it is the most visible kind of each zoom.
                if (haveSymbolStyle && existingSymbolLayer == null && createSymbol) {
                    val layerID = "${mapLayer.layerId}_${zoom.toStringCompact()}_${DEFAULT_SYMBOL_LAYER_ID_SUFFIX}"
                    val createdSymbolEngineLayer =
                        createSymbolLayer(
                            layerID,
                            mapLayer,
                            sourceEngine,
                            zoom,
                            this.datasourceFilterExpression
                        )
                    sublayersIndexed.put(zoom, index, createdSymbolEngineLayer)
                    ++index
                } else if (existingSymbolLayer != null) {
                    if (haveSymbolStyle)
                        ++index
                    else
                        existingSymbolLayer?.status = MapSublayerStatus.WAITING_FOR_DELETION
                }
            }
            // Default tailors are applied here, since the caller only walks the styles it passed.
            if (unitStylePredicatesFromStyles.isEmpty())
                // With styles present, the styles callback applies them afterwards. With defaults,
                // this is the only place that gives the new sublayers their tailors.
                wantedOsmZooms.entrySet().forEach { (zoom, unitStyles) ->
                    sublayersIndexed[zoom]?.toList()?.forEach {
                        it.setUnitStylePredicates(unitStyles?.toList() ?: emptyList())
                    }
                }
        }

        // Waits for the main-thread creation so the Ref is filled before it is read. If the
        // controller left it null, the !! throws.
        private suspend fun createSymbolLayer(
            layerID: String,
            mapLayer: MapLayer,
            sourceEngine: SourceEngine,
            zoom: OSMZoom,
            datasourceFilterExpression: ExpressionFactory.Expression?
        ): SymbolMapSublayer {
            val symbolLayerEngine = Ref.ObjectRef<SymbolLayerEngine>()
            executeOnMainThread(createSymbolLayerTask(symbolLayerEngine, layerID, mapLayer, sourceEngine)).join()
            // Additional layout properties depend only on the zoom and stay with the sublayer for
            // every later property update.
            val properties = propertyFactory.getAdditionalLayoutProperties(zoom)
            val sublayer = SymbolMapSublayer(symbolLayerEngine.element!!, properties)
            // A sublayer's filter starts as null, so passing a null filter changes nothing and no
            // filter call is made.
            sublayer.setDatasourceFilter(datasourceFilterExpression)
            return sublayer
        }

        private suspend fun createLineLayer(
            layerID: String,
            mapLayer: MapLayer,
            sourceEngine: SourceEngine,
            zoom: OSMZoom,
            datasourceFilterExpression: ExpressionFactory.Expression?
        ): LineMapSublayer {
            val lineLayerEngine = Ref.ObjectRef<LineLayerEngine>()
            executeOnMainThread(createLineLayerTask(lineLayerEngine, layerID, mapLayer, sourceEngine)).join()
            val properties = propertyFactory.getAdditionalLayoutProperties(zoom)
            val sublayer = LineMapSublayer(lineLayerEngine.element!!, properties)
            sublayer.setDatasourceFilter(datasourceFilterExpression)
            return sublayer
        }

        private suspend fun createFillLayer(
            layerID: String,
            mapLayer: MapLayer,
            sourceEngine: SourceEngine,
            zoom: OSMZoom,
            datasourceFilterExpression: ExpressionFactory.Expression?
        ): FillMapSublayer {
            val fillLayerEngine = Ref.ObjectRef<FillLayerEngine>()
            executeOnMainThread(createFillLayerTask(fillLayerEngine, layerID, mapLayer, sourceEngine)).join()
            val properties = propertyFactory.getAdditionalLayoutProperties(zoom)
            val sublayer = FillMapSublayer(fillLayerEngine.element!!, properties)
            sublayer.setDatasourceFilter(datasourceFilterExpression)
            return sublayer
        }

        // Applies pending statuses in sublayer order. A NEW sublayer is inserted only once its
        // source has an engine, and one marked for deletion is removed from the engine and from
        // the collection.
        suspend fun pushLayerUpdatesToMap() {
            val tempSublayers = sublayersIndexed.values()
            tempSublayers.forEach {
                if (it.status == MapSublayerStatus.NEW) {
                    // insertSource returns false when no engine source exists, and the sublayer
                    // then stays NEW until a later sync.
                    if (insertSource(mapLayer.source)) {
                        // Earlier sublayers of this loop are already LIVE, so each new one is
                        // placed above the previous ones.
                        insertLayer(it.layer, absolutePosition, tempSublayers.indexOf(it))
                        it.status = MapSublayerStatus.LIVE
                    }
                } else if (it.status == MapSublayerStatus.WAITING_FOR_DELETION) {
                    deleteLayer(it.layer)
                    sublayersIndexed.remove(it)
                }
            }
            // Set even when nothing changed, which tells unplugAdapter that engine state may
            // exist.
            hasBeenPushedAtLeastOnce = true
            // Counts collections, not sublayers, connected to the source. Example: two collections
            // on one source with sublayers give 2. When one empties it gives 1, and the source can
            // go only at 0 while this collection is empty.
            val numberOfLayersConnectedToThisSourceOnTheMap = if (!notifiedAsInserted && size > 0) {
                notifiedAsInserted = true
                mapLayer.source.numberOfLayersConnectedToThisSourceOnTheMap.incrementAndGet()
            } else if (notifiedAsInserted && size == 0) {
                notifiedAsInserted = false
                mapLayer.source.numberOfLayersConnectedToThisSourceOnTheMap.addAndGet(-1)
            } else {
                mapLayer.source.numberOfLayersConnectedToThisSourceOnTheMap.value
            }
            verifyIfSourceIsNeededAnymore(numberOfLayersConnectedToThisSourceOnTheMap)
        }

        // Expands each active predicate into one entry per zoom and geometry kind, all sharing the
        // predicate's filter. A zoom can receive several entries from different predicates.
        fun breakDownIntoUnitStylePredicate(
            styles: Map<String, MapStyleCollection>,
            activeStylePredicates: List<StylePredicate>?
        ): MultiValuedMap<OSMZoom, UnitStylePredicate> {
            val breakdown = multiValuedMapOf<OSMZoom, UnitStylePredicate>()
            // With null active predicates, or a styles map that fails the cast, the result is
            // empty, and compileSublayers then falls back to defaults.
            activeStylePredicates?.let {
                (styles as? MutableMap<String, com.zaltavik.mapengine.style.MapStyleCollection>)?.let { mutableStyles ->
                    activeStylePredicates.forEach { stylePredicate ->
                        mutableStyles[stylePredicate.styleId]?.let { collection ->
                            collection.symbolMapStyleTailorCollection?.forEach {
                                breakdown.put(
                                    it.key,
                                    UnitStylePredicate(
                                        stylePredicate.filterPredicate,
                                        it.value
                                    )
                                )
                                // Each symbol tailor is also passed to the controller while the
                                // breakdown is built, in the task coroutine rather than on the
                                // main thread.
                                mapController.processSymbolStyle(it.value)
                            }
                            collection.lineMapStyleTailorCollection?.forEach {
                                breakdown.put(
                                    it.key,
                                    UnitStylePredicate(
                                        stylePredicate.filterPredicate,
                                        it.value
                                    )
                                )
                            }
                            collection.fillMapStyleTailorCollection?.forEach {
                                breakdown.put(
                                    it.key,
                                    UnitStylePredicate(
                                        stylePredicate.filterPredicate,
                                        it.value
                                    )
                                )
                            }
                        }
                    }
                }
            }
            return breakdown
        }

        // Returns null for a destroyed collection, so compileSublayers stops before creating
        // engine objects.
        private suspend fun getOrCreateSourceForMap(): SourceEngine? {
            return if (!isInactive)
                createOrGetSource(mapLayer.source)
            else null
        }

        // Both conditions are needed: no collection may be connected to the source, and this
        // collection must hold no sublayers.
        private suspend fun verifyIfSourceIsNeededAnymore(numberOfLayersConnectedToThisSourceOnTheMap: Int) {
            if (numberOfLayersConnectedToThisSourceOnTheMap == 0 && size == 0)
                deleteSource(
                    mapLayer.source
                )
        }

        /**
         * Applies the changes of the layer to its sublayers. Each change is queued on this
         * collection's channel, so filter and style changes are applied in order.
         */
        private fun layerDataListener(): MapLayer.LayerDataUpdates = object : MapLayer.LayerDataUpdates {
            // Each callback queues its work on this collection's channel, so it runs only after
            // the earlier changes to the same layer.
            override fun filter(datasourceFilterPredicate: Predicate?) {
                val message = "filter layer ${mapLayer.layerId}"
                startTaskWhenReady(message, mapboxLayerCollectionUpdateChannel) {
                    // Stored for future sublayers before being applied to every current one.
                    // setDatasourceFilter skips sublayers whose filter is unchanged.
                    datasourceFilterExpression = expressionFactory.convertPredicateToExpression(datasourceFilterPredicate)
                    sublayersIndexed.toList().forEach { it.setDatasourceFilter(datasourceFilterExpression) }
                    taskDone(message)
                }
            }

            override fun styles(styles: Map<String, MapStyleCollection>, activeStylePredicates: List<StylePredicate>) {
                val message = "style layer ${mapLayer.layerId}"
                // Building the sublayers first guarantees that each wanted zoom has sublayers to
                // receive the styles below.
                startTaskWhenReady(message, mapboxLayerCollectionUpdateChannel) {
                    // finally makes sure taskDone runs even if compiling throws, so the dispatched
                    // count can still reach zero.
                    try {
                        val unitStylePredicates = breakDownIntoUnitStylePredicate(styles, activeStylePredicates)
                        compileSublayers(unitStylePredicates)
                        // Each sublayer keeps the styles of its own zoom; it ignores the tailors of the
                        // other geometry kinds.
                        unitStylePredicates.entrySet().forEach { (zoom, unitStyles) ->
                            sublayersIndexed[zoom]?.toList()?.forEach {
                                it.setUnitStylePredicates(unitStyles?.toList() ?: emptyList())
                            }
                        }
                    } finally {
                        taskDone(message)
                    }
                }
            }

            override fun visible(visible: Boolean) {
                val message = "visibility of layer ${mapLayer.layerId}"
                startTaskWhenReady(message, mapboxLayerCollectionUpdateChannel) {
                    // The ids are collected in the task coroutine, and only the engine calls move
                    // to the main thread.
                    val layerIds = sublayersIndexed.map { it.layer.id }
                    executeOnMainThread {
                        layerIds.forEach { mapController.setLayerVisiblity(it, visible) }
                    }.join()
                    taskDone(message)
                }
            }
        }

        // Equality and hash use mapLayer only, so removal and lookups in the outer collection go
        // by layer.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as MapboxLayerCollection

            if (mapLayer != other.mapLayer) return false

            return true
        }

        override fun hashCode(): Int {
            return mapLayer.hashCode()
        }
    }

    /**
     * The engine handle of a created source. createOrGetSource caches one per Source.
     */
    internal interface SourceEngine {
        val id: String
    }

    /**
     * getFeaturesFromSource queries only sources whose engine implements this.
     */
    internal interface VectorSourceEngine : SourceEngine {
        fun querySourceFeatures(
            sourceLayerIds: List<String>,
            filter: ExpressionFactory.Expression?
        ): List<Feature>
    }

    /**
     * NEW means not on the engine yet, LIVE means inserted, and WAITING_FOR_DELETION means it will
     * be deleted at the next push and can no longer change.
     */
    internal enum class MapSublayerStatus {
        NEW,
        LIVE,
        WAITING_FOR_DELETION
    }

    interface LayerEngine {
        val id: String
    }

    interface LineLayerEngine : LayerEngine {
        fun setFilter(filter: ExpressionFactory.Expression)
        fun setProperties(vararg properties: PropertyFactory.Properties)
    }

    interface FillLayerEngine : LayerEngine {
        fun setFilter(filter: ExpressionFactory.Expression)
        fun setProperties(vararg properties: PropertyFactory.Properties)
    }

    interface SymbolLayerEngine : LayerEngine {
        fun setFilter(filter: ExpressionFactory.Expression)
        fun setProperties(vararg properties: PropertyFactory.Properties)
    }

    /**
     * One engine layer of one geometry kind for one zoom. It combines the datasource filter with
     * the style filters and pushes the filters and properties to the engine.
     */
    abstract inner class MapSublayer<T: LayerEngine, S: MapStyleTailor>(
        val layer: T,
        val additionalProperties: PropertyFactory.Properties
    ) {
        init {
            // Every new sublayer starts NEW, so the next zero-work check must push it.
            needSync = true
        }
        private var datasourceFilter: ExpressionFactory.Expression? = null
        private var styleFilter: Array<ExpressionFactory.Expression>? = null
        /**
         * Also used as a marker: a style whose filter equals it drops all style filters in
         * setStyleFilters.
         */
        private val defaultFilterTrue = expressionFactory.alwaysTrue()
        private var compiledFilters: ExpressionFactory.Expression = defaultFilterTrue

        var status: MapSublayerStatus = MapSublayerStatus.NEW
            set(value) {
                if(field != MapSublayerStatus.WAITING_FOR_DELETION){
                    if(value != MapSublayerStatus.LIVE)
                        needSync = true
                    field = value
                }
            }

        var unitStylePredicates =  emptyList<UnitStylePredicate>()
            private set

        /**
         * Recompiles only on a change, so repeating the same filter makes no engine call.
         */
        suspend fun setDatasourceFilter(datasourceFilter: ExpressionFactory.Expression?) {
            if (this.datasourceFilter != datasourceFilter) {
                this.datasourceFilter = datasourceFilter
                compileFilters(datasourceFilter, styleFilter)
            }
        }

        /**
         * Keeps only the predicates of this sublayer's kind, and recompiles only when that list
         * differs by UnitStylePredicate equality.
         */
        suspend fun setUnitStylePredicates(unitStylePredicates: List<UnitStylePredicate>) {
            val filtered = filterUnitStylePredicates(unitStylePredicates)
            if (this.unitStylePredicates != filtered) {
                this.unitStylePredicates = filtered
                compileStyles(filtered)
            }
        }

        private fun filterUnitStylePredicates(styles: List<UnitStylePredicate>): List<UnitStylePredicate> =
            styles.filter {
                when (this@MapSublayer) {
                    is SymbolMapSublayer -> it.mapStyleTailor is SymbolMapStyleTailor
                    is LineMapSublayer -> it.mapStyleTailor is LineMapStyleTailor
                    is FillMapSublayer -> it.mapStyleTailor is FillMapStyleTailor
                    else -> true
                }
            }

        /**
         * Maps each predicate's expression to its tailor. Null expressions are skipped, and when
         * two predicates give an equal expression the later tailor wins. Filters are sent before
         * properties.
         */
        internal suspend fun compileStyles(unitStyles: List<UnitStylePredicate>) {
            val unitExpression = mutableMapOf<ExpressionFactory.Expression, S>()
            unitStyles.forEach {
                val filter = expressionFactory.convertPredicateToExpression(
                    it.predicate
                )
                if (filter != null)
                    // The unchecked cast relies on filterUnitStylePredicates having left only
                    // tailors of this sublayer's kind.
                    unitExpression[filter] = it.mapStyleTailor as S
            }
            setStyleFilters(unitExpression.keys)
            updateLayerProperties(unitExpression)
        }

        /**
         * If any filter is the always-true expression, the style filter becomes null, so that
         * predicate shows every feature instead of being narrowed by the others.
         */
        private suspend fun setStyleFilters(unitFilters: MutableSet<ExpressionFactory.Expression>) {
            var temp: Array<ExpressionFactory.Expression>? = unitFilters.toTypedArray()
            //If we have a defaultTrue Value we need to delete all the other filter to avoid the default value overriding it.
            unitFilters.reversed().forEach {
                if (it == defaultFilterTrue) {
                    temp = null
                    return@forEach
                }
            }
            // contentEquals also handles null arrays, so a change from null to filters, or back,
            // triggers a recompile.
            if (!temp.contentEquals(styleFilter)) {
                styleFilter = temp
                compileFilters(datasourceFilter, styleFilter)
            }
        }

        /**
         * Zero style filters give null, one is used as it is, and several are joined with any.
         * With a datasource filter the two are joined with all. Example: datasource D and styles
         * [A, B] give all(D, any(A, B)).
         */
        private suspend fun compileFilters(
            datasourceFilter: ExpressionFactory.Expression?,
            styleFilter: Array<ExpressionFactory.Expression>?
        ) {
            val tempStyleFilter = if (styleFilter.isNullOrEmpty()) null
            else if (styleFilter.size == 1) styleFilter[0]
            else expressionFactory.any(*styleFilter)
            val filters =
                if (datasourceFilter != null && tempStyleFilter != null) expressionFactory.all(
                    datasourceFilter,
                    tempStyleFilter
                )
                else tempStyleFilter ?: datasourceFilter ?: defaultFilterTrue // with no filter at all everything is shown
            compiledFilters = filters
            updateLayerFilters(filters)
        }

        override fun toString(): String {
            return layer.id
        }

        protected abstract suspend fun updateLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, S>)
        protected abstract suspend fun updateLayerFilters(filter: ExpressionFactory.Expression)
    }

    inner class SymbolMapSublayer(layer: SymbolLayerEngine, additionalProperties: PropertyFactory.Properties) :
        MapSublayer<SymbolLayerEngine, SymbolMapStyleTailor>(layer, additionalProperties) {
        /**
         * Converts the expression-to-tailor map and applies it on the main thread, waiting for
         * completion so the updates stay in order.
         */
        override suspend fun updateLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, SymbolMapStyleTailor>) {
            executeOnMainThread(
                symbolLayerPropertiesTask(
                    this,
                    propertyFactory.convertSymbolLayerProperties(expressionToStyleCompilation.toMutableMap())
                )
            ).join()
        }

        /**
         * Waits on the main-thread job, so the next step of the same task sees the filter applied.
         */
        override suspend fun updateLayerFilters(filter: ExpressionFactory.Expression) {
            executeOnMainThread(
                symbolLayerFiltersTask(this, filter)
            ).join()
        }
    }

    inner class LineMapSublayer(layer: LineLayerEngine, additionalProperties: PropertyFactory.Properties) :
        MapSublayer<LineLayerEngine, LineMapStyleTailor>(layer, additionalProperties) {

        /**
         * Line counterpart of the symbol property update, applied with the zoom's additional
         * properties.
         */
        override suspend fun updateLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, LineMapStyleTailor>) {
            executeOnMainThread(
                lineLayerPropertiesTask(
                    this,
                    propertyFactory.convertLineLayerProperties(expressionToStyleCompilation.toMutableMap())
                )
            ).join()
        }

        override suspend fun updateLayerFilters(filter: ExpressionFactory.Expression) {
            executeOnMainThread(
                lineLayerFiltersTask(this, filter)
            ).join()
        }
    }

    inner class FillMapSublayer(layer: FillLayerEngine, additionalProperties: PropertyFactory.Properties) :
        MapSublayer<FillLayerEngine, FillMapStyleTailor>(layer, additionalProperties) {

        /**
         * Fill counterpart of the symbol property update.
         */
        override suspend fun updateLayerProperties(expressionToStyleCompilation: Map<ExpressionFactory.Expression, FillMapStyleTailor>) {
            executeOnMainThread(
                fillLayerPropertiesTask(
                    this,
                    propertyFactory.convertFillLayerProperties(expressionToStyleCompilation.toMutableMap())
                )
            ).join()
        }

        override suspend fun updateLayerFilters(filter: ExpressionFactory.Expression) {
            executeOnMainThread(
                fillLayerFiltersTask(this, filter)
            ).join()
        }
    }

    /**
     * Entries are added by createOrGetSource and removed by deleteSource, or by a sync once the
     * source is no longer live on the map.
     */
    private val engineSources: MutableMap<Source, SourceEngine> = mutableMapOf()// since we have id for the sources we shouldn't lose track of them

    /**
     * Emptied on unload after each listener has been removed from its source.
     */
    private val sourceListeners = mutableMapOf<ContentUpdatableSource<*>, ContentUpdatableSource.SourceUpdate>()

    /**
     * Held for the whole sync. New tasks wait until it is free before they count as dispatched.
     */
    private val mutexForSyncOperation = Mutex()
    /**
     * Tasks accepted but not yet past the mutex and recheck step.
     */
    private var numberOfProcessWaitingToBeDispatched = KorAtomicInt(0)
    /**
     * Tasks started and not yet finished with taskDone. Zero here triggers sync, plug or unload.
     */
    private val numberOfProcessDispatched = KorAtomicInt(0)
    /**
     * Serializes add, remove and move tasks in the order the adapter reported them.
     */
    private val layersChannel = createChannel()

    /**
     * Runs at once only when nothing is loading, unloading, stacked or dispatched. Otherwise the
     * procedure replaces any stacked one, to run after the pending unload.
     */
    private fun queueLoadTask(loadProcedure: suspend CoroutineScope.() -> Unit) {
        if (loadTask != null || mapStatus == MapStatus.LOADING || !isNotUnloadingOrPlanningTo || numberOfProcessDispatched.value != 0) {
            log("stacking load task")
            this.loadTask = loadProcedure
        } else {
            log("launching load task immediately")
            executeOnce(CoroutineStart.UNDISPATCHED, loadProcedure)
        }
    }

    /**
     * A second unload and an unload of an UNLOADED controller are ignored. With dispatched tasks
     * it is stored and started by updateWorkStatus at zero.
     */
    private fun queueUnloadTask(unloadProcedure: suspend CoroutineScope.() -> Unit) {
        if (!isNotUnloadingOrPlanningTo) {
            log("ignoring UNLOAD request since one is already planned or in progress")
        } else if (mapStatus == MapStatus.UNLOADED) {
            log("ignoring UNLOAD request since it is already UNLOADED")
        } else if (numberOfProcessDispatched.value > 0) {
            log("delaying UNLOAD task")
            this.unloadTask = unloadProcedure// no new work gets stacked once an unload is planned
        } else {
            log("executing UNLOAD task now")
            executeUnloadTask(unloadProcedure)
        }
    }

    /**
     * Counts the task as dispatched and marks the status UPDATING_LAYERS.
     */
    private suspend fun incrementWork() {
        updateWorkStatus(numberOfProcessDispatched.incrementAndGet())
        mapStatus = MapStatus.UPDATING_LAYERS
    }

    private suspend fun decrementWork() {
        updateWorkStatus(numberOfProcessDispatched.addAndGet(-1))
    }

    /**
     * Only the transition to zero dispatched tasks acts. A stacked plug goes first, then a pending
     * unpaused sync, then IDLE, except before the first sync, when the status is left unchanged.
     */
    private suspend fun updateWorkStatus(numberOfProcess: Int) {
        log("current number of work $numberOfProcess")
        if (numberOfProcess == 0) {
            if (isNotUnloadingOrPlanningTo) {
                if (loadTask != null) {
                    // Unplugging first makes the stacked plug start on a torn-down controller,
                    // since the unload procedure runs loadTask at its end.
                    unplugAdapter()
                    return
                } else if (needSync && !pauseSynchronization) {
                    mapStatus = MapStatus.PUSHING_LAYERS
                    syncWithMapbox()
                    return
                } else if (!firstSyncExecuted && !pauseSynchronization) {
                    return
                }
                mapStatus = MapStatus.IDLE
            } else if (mapStatus != MapStatus.UNLOADING)
                // Starts the stored unload unless one is already UNLOADING.
                executeUnloadTask(unloadTask!!)
        }
    }

    /**
     * UNLOADING is set before the procedure is launched, which closes the gate for new tasks at
     * once.
     */
    private fun executeUnloadTask(unloadProcedure: suspend CoroutineScope.() -> Unit) {
        mapStatus = MapStatus.UNLOADING
        executeOnce(runningBlock = unloadProcedure)
    }

    //Cannot schedule task when is being unloaded or when its unloaded.
    private fun startTaskWhenReady(
        message: String,
        channel: Channel<Job>? = null,
        task: suspend CoroutineScope.() -> Unit
    ) {
        log("new task {$message}")
        if (!isNotUnloadingOrPlanningTo)
            log("ignored task {$message}")
        else {
            // Counted as waiting right away, so the zero-work logic does not fire while this task
            // is still on its way in.
            numberOfProcessWaitingToBeDispatched.incrementAndGet()
            if (mapStatus == MapStatus.IDLE)
                mapStatus = MapStatus.PREPARING_WORKING_QUEUE
            // With a channel, this launcher runs through that channel, so tasks sharing it keep
            // their order.
            executeOnce(channel) {
                val waiting = mutexForSyncOperation.isLocked
                if (waiting)
                    log("waiting to execute task {$message}")
                // Locks and unlocks at once: the task only waits for a running sync to finish and
                // does not hold the lock while it works.
                mutexForSyncOperation.withLock {
                    if (waiting)
                        log("stopped waiting to execute task {$message}")
                }
                //recheck if it can be executed
                if (!isNotUnloadingOrPlanningTo || mapStatus == MapStatus.UNLOADED || loadTask != null)
                    log("ignored task {$message}")
                else {
                    // Counted before the task starts, so the task's own taskDone balances it.
                    incrementWork()
                    if (channel == null) {
                        log("starting task {$message}")
                        executeOnce(runningBlock = task)
                    } else {
                        log("sending task to channel {$message}")
                        sendOnChannel(channel, task)
                    }
                }
                val waitingCount =
                    numberOfProcessWaitingToBeDispatched.addAndGet(-1)
                // With a plug stacked, the last waiting task re-evaluates the work count so the
                // plug can proceed once nothing is dispatched.
                if (loadTask != null && waitingCount == 0) {
                    updateWorkStatus(numberOfProcessDispatched.value)
                }
            }
        }
    }

    /**
     * Every dispatched task must call this once. Otherwise the count never reaches zero and no
     * sync, plug or unload follows.
     */
    private suspend fun taskDone(message: String) {
        log("task done {$message}")
        decrementWork()
    }

    // Pushes the pending sublayer changes of every layer collection to the map while holding the sync lock,
    // then forgets the sources that are no longer live on the map.
    private suspend fun syncWithMapbox() {
        mutexForSyncOperation.withLock {
            pushingLayers = true
            // Collections are pushed in position order, and each is removed only after its own
            // push has deleted its sublayers.
            mapboxLayerCollections.getSortedValues().forEach{
                it.pushLayerUpdatesToMap()
                if(it.isInactive)
                    mapboxLayerCollections.remove(it)
            }
            // Sources released during the push are no longer live and are forgotten here.
            engineSources.keys.toList().forEach{
                if(!it.isLiveOnMap)
                    engineSources.remove(it)
            }
            firstSyncExecuted = true
            needSync = false
            pushingLayers = false
        }
        // Tasks already waiting keep the busy status, and they lead to another zero-work check
        // later.
        if(isNotUnloadingOrPlanningTo && numberOfProcessWaitingToBeDispatched.value == 0)
            mapStatus = MapStatus.IDLE
    }

    fun getMapboxLayerCollectionAt(absolutePosition: Int) = mapboxLayerCollections.getOrNull(absolutePosition)

    /**
     * Returns an empty list unless the source has an engine implementing VectorSourceEngine and at
     * least one source layer id is given.
     */
    override fun getFeaturesFromSource(
        source: Source,
        sourceLayerIds: List<String>?,
        filter: Predicate?
    ): List<Feature> {
        val sourceEngine = engineSources[source]
        return if (sourceEngine != null && sourceEngine is VectorSourceEngine && !sourceLayerIds.isNullOrEmpty()) {
            sourceEngine.querySourceFeatures(
                sourceLayerIds,
                expressionFactory.convertPredicateToExpression(filter)
            )
        } else
            emptyList()
    }

    /**
     * Turning it off outside LOADING re-checks the work count in a new coroutine, so a sync held
     * back while paused runs when nothing is dispatched.
     */
    var pauseSynchronization = false
        set(value) {
            if (field != value) {
                field = value
                if (!value && mapStatus != MapStatus.LOADING)
                    executeOnce {
                        updateWorkStatus(numberOfProcessDispatched.value)
                    }
            }
        }

    /**
     * Engines are created once per Source. A new engine is only created here and is put on the map
     * later by insertSource.
     */
    private suspend fun createOrGetSource(source: Source): SourceEngine {
        engineSources[source]?.let { return it }
        val sourceEngine = Ref.ObjectRef<SourceEngine>()
        executeOnMainThread(createSourceEngineTask(sourceEngine, source)).join()
        engineSources[source] = sourceEngine.element!!
        return engineSources[source]!!
    }

    /**
     * Returns false when no engine exists. A source already live on the map is not inserted again.
     */
    private suspend fun insertSource(source: Source): Boolean {
        engineSources[source]?.let {
            if (!source.isLiveOnMap)
                executeOnMainThread {
                    log("insert source ${source.id}")
                    mapController.insertSource(it)
                    source.isLiveOnMap = true
                    log("source ${source.id} inserted")
                }.join()
            return true
        }
        return false
    }

    /**
     * The cache entry is dropped even when the source was never live, so the next use creates a
     * fresh engine.
     */
    private suspend fun deleteSource(source: Source) {
        if(source.isLiveOnMap){
            val sourceEngine = this@MapControl.engineSources[source]
            sourceEngine?.let {
                executeOnMainThread {
                    log("delete source ${sourceEngine.id}")
                    mapController.deleteSource(it)
                    log("source ${sourceEngine.id} deleted")
                }.join()
            }
            source.isLiveOnMap = false
        }
        this@MapControl.engineSources.remove(source)
    }

    /**
     * Finds the nearest existing engine layer below the new one, looking first in lower sublayers
     * of the same collection and then in lower collections, and places the new layer directly
     * above it.
     */
    private suspend fun insertLayer(
        newLayerEngine: LayerEngine,
        absoluteLayerPosition: Int,
        layerPositionInsideTheAbsoluteLayer: Int
    ) {
        // I start by trying to put it above the first live sublayer below the one I am inserting.
        // If there is none, then I put it relative to the reference layer of the map.
        val insertAbove = Ref.ObjectRef<String>()// objectref for synchronization with io threads.
        val insertBelow = Ref.ObjectRef<String>()
        // For the own collection the search starts at the new sublayer's index, which is NEW and
        // so skipped. Lower collections are searched from their top.
        for (i in absoluteLayerPosition downTo 0) {
            val sublayers = getMapboxLayerCollectionAt(i)
            val liveSublayer = sublayers?.getFirstLiveSublayerTowardsLeastVisible(
                if (i == absoluteLayerPosition) layerPositionInsideTheAbsoluteLayer else null
            )
            if (liveSublayer != null) {
                insertBelow.element = liveSublayer.layer.id
                break
            }
        }
        // When nothing below exists, the map's reference layer id is used instead.
        if (insertBelow.element == null) {
            insertAbove.element = mapController.getMapboxReferenceLayerId()// if the previous ref is still null.
        }
        executeOnMainThread {
            log("insert layer ${newLayerEngine.id}")
            // With the reference layer, insertLayer is called with above set to false. Otherwise
            // the default true puts the new layer above the found sublayer.
            insertAbove.element?.let {
                mapController.insertLayer(newLayerEngine, insertAbove.element, false)
                log("layer ${newLayerEngine.id} inserted below $it")
            }
                ?: mapController.insertLayer(newLayerEngine, insertBelow.element)
                    .also { log("layer ${newLayerEngine.id} inserted above ${insertBelow.element}") }
        }.join()


    }

    /**
     * Deletes the engine layer on the main thread and waits, so the sync continues only after it
     * is gone.
     */
    private suspend fun deleteLayer(layerEngine: LayerEngine) {
        executeOnMainThread {
            log("delete layer ${layerEngine.id}")
            mapController.deleteLayer(layerEngine)
            log("layer ${layerEngine.id} deleted")
        }.join()
    }

    /**
     * One predicate paired with one tailor. Equality covers both fields, which lets
     * setUnitStylePredicates skip unchanged lists.
     */
    class UnitStylePredicate(val predicate: Predicate, val mapStyleTailor: MapStyleTailor) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as UnitStylePredicate

            if (predicate != other.predicate) return false
            if (mapStyleTailor != other.mapStyleTailor) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines both fields the same way equals does, so equal instances hash alike.
            return predicate.hashCode() * 31 + mapStyleTailor.hashCode()
        }
    }

    /**
     * Runs a unit of map work on the main thread, where the map engine must be called.
     */
    private fun executeOnMainThread(work: WorkAlternative): Job =
        executeOnMainThread { work.doWork() }

    /**
     * Creation tasks only build the work object. The caller passes it to executeOnMainThread and
     * joins.
     */
    private fun createSourceEngineTask(sourceEngine: Ref.ObjectRef<SourceEngine>, source: Source): WorkAlternative =
        VectorSourceCreation(sourceEngine, source, this)

    private fun createFillLayerTask(
        fillLayer: Ref.ObjectRef<FillLayerEngine>,
        layerId: String,
        mapLayer: MapLayer,
        sourceEngine: SourceEngine
    ): WorkAlternative = FillLayerCreation(fillLayer, layerId, mapLayer, sourceEngine)

    private fun createLineLayerTask(
        lineLayer: Ref.ObjectRef<LineLayerEngine>,
        layerId: String,
        mapLayer: MapLayer,
        sourceEngine: SourceEngine
    ): WorkAlternative = LineLayerCreation(lineLayer, layerId, mapLayer, sourceEngine)

    private fun createSymbolLayerTask(
        symbolLayer: Ref.ObjectRef<SymbolLayerEngine>,
        layerId: String,
        mapLayer: MapLayer,
        sourceEngine: SourceEngine
    ): WorkAlternative = SymbolLayerCreation(symbolLayer, layerId, mapLayer, sourceEngine)

    private fun symbolLayerPropertiesTask(sublayer: SymbolMapSublayer, properties: PropertyFactory.Properties): WorkAlternative =
        SymbolPropertyUpdate(sublayer, properties)

    private fun symbolLayerFiltersTask(sublayer: SymbolMapSublayer, filter: ExpressionFactory.Expression): WorkAlternative =
        SymbolFilterUpdate(sublayer, filter)

    /**
     * Same behavior as the symbol property class, written as an anonymous object.
     */
    private fun lineLayerPropertiesTask(sublayer: LineMapSublayer, properties: PropertyFactory.Properties): WorkAlternative =
        object : WorkAlternative {
            override suspend fun doWork() {
                sublayer.layer.setProperties(properties, sublayer.additionalProperties)
            }
        }

    private fun lineLayerFiltersTask(sublayer: LineMapSublayer, filter: ExpressionFactory.Expression): WorkAlternative =
        object : WorkAlternative {
            override suspend fun doWork() {
                sublayer.layer.setFilter(filter)
            }
        }

    private fun fillLayerPropertiesTask(sublayer: FillMapSublayer, properties: PropertyFactory.Properties): WorkAlternative =
        object : WorkAlternative {
            override suspend fun doWork() {
                sublayer.layer.setProperties(properties, sublayer.additionalProperties)
            }
        }

    /**
     * Fill filter counterpart of the symbol filter update.
     */
    private fun fillLayerFiltersTask(sublayer: FillMapSublayer, filter: ExpressionFactory.Expression): WorkAlternative =
        object : WorkAlternative {
            override suspend fun doWork() {
                sublayer.layer.setFilter(filter)
            }
        }

    /**
     * Listens to the layers of the plugged adapter. Each change is queued on the layers channel, so
     * changes are applied in the order the adapter made them.
     */
    private fun plugLayerListener(): MapAdapter.LayerUpdates = object : MapAdapter.LayerUpdates {
        // The collection is created in order on layersChannel. Its sublayers follow from later
        // style tasks.
        override fun add(position: Int, mapLayer: MapLayer) {
            val message = "add layer ${mapLayer.layerId} at $position"
            startTaskWhenReady(message, layersChannel) {
                PlugAddLayer(mapLayer, position, message).doWork()
            }
        }

        // If no collection matches the layer, the task only calls taskDone.
        override fun remove(mapLayer: MapLayer) {
            val message = "remove layer ${mapLayer.layerId}"
            startTaskWhenReady(message, layersChannel) {
                // Sublayers are only marked for deletion here; the next sync deletes them and then
                // drops the collection.
                mapboxLayerCollections.firstOrNull { it.mapLayer == mapLayer }?.destroy()
                taskDone(message)
            }
        }

        override fun move(position: Int, mapLayer: MapLayer) {
            val message = "move layer ${mapLayer.layerId} to $position"
            startTaskWhenReady(message, layersChannel) {
                PlugMoveLayer(message).doWork()
            }
        }

        override fun setVisibility(mapLayer: MapLayer, visible: Boolean) {
            // This sets the flag on the layer directly instead of queueing a task. Any engine
            // change depends on the layer reporting visibility to its data listener.
            mapLayer.visible = visible
        }
    }

    /**
     * Most calls here are made inside executeOnMainThread. getMapboxReferenceLayerId and
     * processSymbolStyle are called from the task coroutine instead.
     */
    internal interface MapController {
        fun createVectorSource(id: String, uri: String): MapControl.SourceEngine
        fun insertSource(newSourceEngine: MapControl.SourceEngine)
        fun deleteSource(sourceEngine: MapControl.SourceEngine)

        /**
         * above defaults to true. insertLayer passes false only when placing against the reference
         * layer.
         */
        fun insertLayer(newLayerEngine: MapControl.LayerEngine, referenceLayer: String?, above: Boolean = true)

        fun deleteLayer(layerEngine: MapControl.LayerEngine)
        fun getMapboxReferenceLayerId(): String

        fun createFillLayer(
            layerId: String,
            mapLayer: MapLayer,
            sourceEngine: MapControl.SourceEngine
        ): MapControl.FillLayerEngine

        fun createSymbolLayer(
            layerId: String,
            mapLayer: MapLayer,
            sourceEngine: MapControl.SourceEngine
        ): MapControl.SymbolLayerEngine

        fun createLineLayer(
            layerId: String,
            mapLayer: MapLayer,
            sourceEngine: MapControl.SourceEngine
        ): MapControl.LineLayerEngine

        fun processSymbolStyle(style: SymbolMapStyleTailor)
        fun setLayerVisiblity(layerId: String, visible: Boolean)
    }
}
