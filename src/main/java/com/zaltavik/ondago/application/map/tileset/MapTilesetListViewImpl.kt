/*
 * Builds the tileset list screen. init inflates the layout, registers its labels, buttons, loading
 * indicator and list with controlManager, and creates a MapTilesetListController fed with this
 * view and with services from the application engine. The controller then reaches the widgets
 * through the accessor overrides, each of which returns the control stored under one layout id.
 * setup hands a listener to that controller and needs the controller that init has already built.
 */
package com.zaltavik.ondago.application.map.tileset

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.raldelio.ondagocommon.application.map.tileset.MapTilesetListController
import com.raldelio.ondagocommon.model.MapTileset
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.ListControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager
import com.zaltavik.ondago.engine.ui.control.RecyclerViewListControlImpl

class MapTilesetListViewImpl : FrameLayout, MapTilesetListController.MapTilesetListView {
    private val controlManager = NativeControlImplManager()
    private var listener: MapTilesetListController.MapTilesetListListener? = null
    /**
     * Set in init by every constructor, so the !! in setup does not fail once an instance exists.
     */
    private var controller: MapTilesetListController? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * The listener is stored here before init, but only setup passes a listener on to the
     * controller.
     */
    constructor(context: Context, listener: MapTilesetListController.MapTilesetListListener) : super(context) {
        this.listener = listener
        init()
    }

    fun setup(listener: MapTilesetListController.MapTilesetListListener) {
        this.listener = listener

        controller!!.setup(listener)
    }

    private fun init() {
        inflate(context, R.layout.view_map_tileset_list, this)

        controlManager.addControl(R.id.downloaded_tileset_label, findViewById(R.id.downloaded_tileset_label))
        controlManager.addControl(R.id.close_button, findViewById(R.id.close_button))
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator))
        controlManager.addControl(R.id.empty_list_label, findViewById(R.id.empty_list_label))
        controlManager.addControl(R.id.download_new_tileset_button, findViewById(R.id.download_new_tileset_button))

        val mapTilesetListRecyclerView: RecyclerView = findViewById(R.id.map_tileset_list)
        // A RecyclerView lays out no rows without a layout manager; this one stacks the rows
        // vertically.
        mapTilesetListRecyclerView.layoutManager = LinearLayoutManager(context)
        controlManager.addListControl(R.id.map_tileset_list, mapTilesetListRecyclerView)
        // Rows are built from list_item_map_tileset under the key "map_tileset". MapTileset
        // matches the element type that mapTilesetList casts to.
        controlManager.listControl(R.id.map_tileset_list).addCellDefinition(
            RecyclerViewListControlImpl.ListControlCellDefinitionImpl<MapTileset>(
                context, R.layout.list_item_map_tileset, "map_tileset")
        )

        val engine = OndagoApplication.sharedInstance().engine
        // Built last, after every control is registered, so the controls are already in place when
        // the controller calls the accessors.
        controller = MapTilesetListController(
            this,
            engine.resourceManager(),
            engine.mapService(),
            engine.alertManager(),
            engine.mapTilesetInstaller()
        )
    }

    override fun downloadedTilesetsLabel(): LabelControl {
        return controlManager.labelControl(R.id.downloaded_tileset_label)
    }

    override fun closeButton(): ButtonControl {
        return controlManager.buttonControl(R.id.close_button)
    }

    override fun mapTilesetList(): ListControl<MapTileset> {
        return controlManager.listControl(R.id.map_tileset_list) as ListControl<MapTileset>
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator)
    }

    /**
     * The label shown when no tileset has been downloaded is the one registered as
     * empty_list_label.
     */
    override fun noTilesetDownloadedLabel(): LabelControl {
        return controlManager.labelControl(R.id.empty_list_label)
    }

    override fun downloadNewTilesetButton(): ButtonControl {
        return controlManager.buttonControl(R.id.download_new_tileset_button)
    }
}
