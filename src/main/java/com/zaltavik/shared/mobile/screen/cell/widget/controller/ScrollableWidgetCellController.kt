/*
 * Shows the items of a widget's main data stream inside a scrollable list cell. init only starts
 * the stream. update wires the cell's inner list in three ways: reaching the end of the list calls
 * upload on the stream, one provider picks an item controller by model type, and another picks a
 * cell definition by fixed index. A stream listener then turns every refresh into item packages
 * and pushes them into the cell. release does nothing, so whatever update installed stays in
 * place.
 */
package com.zaltavik.shared.mobile.screen.cell.widget.controller

import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.cell.widget.ScrollableWidgetCell
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CustomScreenPackageBuilder
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.BannerCarouselWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.CategoryCardItemWidgetCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.CompactWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.FullHorizontalCardWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.LoadingWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.NormalCardWidgetItemController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.SmallFullHorizontalWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.SquareCardWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.TextWidgetItemCellController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.WildCardWidgetItemController
import com.zaltavik.shared.mobile.screen.cell.widgetItem.controller.WildFullHorizontalCardWidgetItemCellController
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.datastream.CustomScreenDataStream
import com.zaltavik.shared.screen.item.BannerCarouselWidgetItem
import com.zaltavik.shared.screen.item.CategoryCardWidgetItem
import com.zaltavik.shared.screen.item.CompactWidgetItem
import com.zaltavik.shared.screen.item.FullHorizontalCardWidgetItem
import com.zaltavik.shared.screen.item.LoadingWidgetItem
import com.zaltavik.shared.screen.item.NormalCardWidgetItem
import com.zaltavik.shared.screen.item.SmallFullHorizontalWidgetItem
import com.zaltavik.shared.screen.item.SquareCardWidgetItem
import com.zaltavik.shared.screen.item.TextWidgetItem
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.item.WildCardWidgetItem
import com.zaltavik.shared.screen.item.WildFullHorizontalCardWidgetItem
import com.zaltavik.shared.screen.widget.ScrollableWidget
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.settings.SettingsManager
import korlibs.io.util.UUID

/**
 * The three constructor values are passed on to the item controllers that chooseController
 * creates, with a different dimens entry for each card type.
 */
class ScrollableWidgetCellController(private val settingsManager: SettingsManager,
                                     private val genericBitmapFactory: GenericBitmapMobileFactory,
                                     private val dimens: Dimens) : ListControl.ListControlCellController<WidgetPackage, ScrollableWidgetCell> {

    /**
     * Only the stream is touched here; the cell is ignored, and a null data or a null main stream
     * skips the call.
     */
    override fun init(cell: ScrollableWidgetCell?, data: WidgetPackage?) {
        data?.getMainStream()?.init()
    }

    override fun update(cell: ScrollableWidgetCell?, data: WidgetPackage?) {
        if (data == null) return
        // A main stream that is not a CustomScreenDataStream, or a model that is not a
        // ScrollableWidget, makes update return before any wiring.
        val mainStream = data.getMainStream() as? CustomScreenDataStream<WidgetItem> ?: return
        val widget = data.model as? ScrollableWidget ?: return
        // Every cell call is null-checked, so a null cell still gets the stream listener below but
        // shows nothing.
        cell?.initCell()
        // Each time the list reports its end, upload is called on the same main stream captured
        // here.
        cell?.listWidgetItems()?.setOnPositionReachedListener(object : ListControl.OnPositionReachedListener {
            override fun handleEndOfListReached() {
                mainStream.upload()
            }
        })
        // The same scrollType is later passed to LoadingWidgetItemCellController, so loading items
        // follow the list's direction.
        cell?.setupScrollDirection(widget.scrollType)
        cell?.listWidgetItems()?.setListControlCellControllerProvider(object : ListControl.ListControlCellControllerProvider<WidgetItemPackage> {
            // A new controller is built on every call rather than reused.
            override fun <CELL : Any?> chooseController(data: WidgetItemPackage): ListControl.ListControlCellController<WidgetItemPackage, CELL>? {
                // A model of any type not listed here gets no controller.
                val controller = when (data.model) {
                    is NormalCardWidgetItem -> NormalCardWidgetItemController(settingsManager, genericBitmapFactory, dimens.normalCard)
                    is CompactWidgetItem -> CompactWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.compactCard)
                    is CategoryCardWidgetItem -> CategoryCardItemWidgetCellController(settingsManager, genericBitmapFactory, dimens.horizontalCard)
                    is FullHorizontalCardWidgetItem -> FullHorizontalCardWidgetItemCellController(settingsManager, dimens.fullHorizontalCard)
                    is SquareCardWidgetItem -> SquareCardWidgetItemCellController(settingsManager, dimens.squareCard)
                    is WildCardWidgetItem -> WildCardWidgetItemController(settingsManager, dimens.wildCard)
                    is SmallFullHorizontalWidgetItem -> SmallFullHorizontalWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.smallFullHorizontal)
                    is TextWidgetItem -> TextWidgetItemCellController(settingsManager)
                    is BannerCarouselWidgetItem -> BannerCarouselWidgetItemCellController()
                    is LoadingWidgetItem -> LoadingWidgetItemCellController(widget.scrollType)
                    is WildFullHorizontalCardWidgetItem -> WildFullHorizontalCardWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.wildFullHorizontalCard)
                    else -> null
                }
                // The cast is unchecked on CELL because of type erasure; a null controller stays
                // null.
                return controller as? ListControl.ListControlCellController<WidgetItemPackage, CELL>
            }
        })
        cell?.listWidgetItems()?.setListControlCellDefinitionProvider(object : ListControl.ListControlCellDefinitionProvider<WidgetItemPackage> {
            // The index for each model type is fixed, so the definitions list must hold at least
            // 11 entries in this order. A shorter list makes get throw instead of returning null.
            // The order also differs from chooseController: CompactWidgetItem is second there but
            // maps to index 9 here.
            override fun chooseCellDefinition(data: WidgetItemPackage?, definitions: List<ListControl.ListControlCellDefinition>?): ListControl.ListControlCellDefinition? {
                val model = data?.model
                return if (model is NormalCardWidgetItem)
                    definitions?.get(0)
                else if (model is CategoryCardWidgetItem)
                    definitions?.get(1)
                else if (model is FullHorizontalCardWidgetItem)
                    definitions?.get(2)
                else if (model is SquareCardWidgetItem)
                    definitions?.get(3)
                else if (model is WildCardWidgetItem)
                    definitions?.get(4)
                else if (model is SmallFullHorizontalWidgetItem)
                    definitions?.get(5)
                else if (model is TextWidgetItem)
                    definitions?.get(6)
                else if (model is BannerCarouselWidgetItem)
                    definitions?.get(7)
                else if (model is LoadingWidgetItem)
                    definitions?.get(8)
                else if (model is CompactWidgetItem)
                    definitions?.get(9)
                else if (model is WildFullHorizontalCardWidgetItem)
                    definitions?.get(10)
                else
                    null
            }
        })
        // Calling update again replaces this listener, and the new one captures the new cell and
        // data.
        mainStream.setDataStreamListener(object : CustomScreenDataStream.DataStreamListener<WidgetItem> {
            // searchKeywords is not used.
            override fun dataRefresh(elements: List<WidgetItem>?, searchKeywords: String?) {
                // With nbAds of 1 or more, the cell first shows one loading item with a random id.
                // It is replaced once the packages below are built; with nbAds of 0 the old
                // content stays until then.
                if (mainStream.streamDefinition.nbAds > 0) {
                    val item = LoadingWidgetItem(UUID.randomUUID().toString())
                    cell?.setData(data.model, listOf(WidgetItemPackage(item, null, null)))
                }
                // The packages are built from the refreshed elements, the widget's workflows, the
                // ad count and the stream id. The result arrives through then, so it may land
                // after a later refresh has started.
                CustomScreenPackageBuilder.buildWidgetItemPackages(elements, data.workflows, mainStream.streamDefinition.nbAds, mainStream.streamDefinition.id)
                        .then {
                            // setData replaces the list with the built packages, including the
                            // loading item shown above.
                            cell?.setData(data.model, it)
                        }
            }
        })
    }

    /**
     * Listeners set on the list and the stream in update are not removed here.
     */
    override fun release(cell: ScrollableWidgetCell?, data: WidgetPackage?) {

    }
}
