/*
 * Binds a flex-box widget to its cell by subscribing to the widget's main data stream and
 * refilling the cell's nested item list on every refresh. It only does this when the main stream
 * is a CustomScreenDataStream and the model is a FlexBoxWidget. On refresh, the elements are
 * turned into WidgetItemPackage objects by CustomScreenPackageBuilder. Two providers installed on
 * the nested list pick a controller and a cell definition for each item from its model type. The
 * stream is started only after the listener and both providers are in place, so the first refresh
 * already finds them.
 */
package com.zaltavik.shared.mobile.screen.cell.widget.controller

import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.cell.widget.FlexBoxWidgetCell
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
import com.zaltavik.shared.screen.widget.FlexBoxWidget
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.settings.SettingsManager
import korlibs.io.util.UUID

/**
 * The three constructor dependencies are not used here directly but are handed to the item
 * controllers created in chooseController.
 */
class FlexBoxWidgetCellController(private val settingsManager: SettingsManager,
                                  private val genericBitmapFactory: GenericBitmapMobileFactory,
                                  private val dimens: Dimens
                                  ) : ListControl.ListControlCellController<WidgetPackage, FlexBoxWidgetCell> {

    /**
     * All the work happens here rather than in init, so each rebind re-registers the listener and
     * both providers on the cell it receives.
     */
    override fun update(cell: FlexBoxWidgetCell?, data: WidgetPackage?) {

        // The cell is initialised even when data is null or not a flex box, in which case nothing
        // else is set up.
        cell?.initCell()

        data?.getMainStream()?.let {
            // The cast below relies on this check, and the model check under it keeps other widget
            // kinds from being wired to this cell.
            if (it is CustomScreenDataStream<*>) {
                if(data.model is FlexBoxWidget) {
                    (it as CustomScreenDataStream<WidgetItem>).setDataStreamListener(object :
                        CustomScreenDataStream.DataStreamListener<WidgetItem> {
                        // Elements may be null and are passed on unchanged, so the builder decides
                        // what an empty refresh shows.
                        override fun dataRefresh(elements: List<WidgetItem>?, searchKeywords: String?) {
                            // If we have ads, display a temporary widget item
                            if (it.streamDefinition.nbAds > 0) {
                                // The placeholder is a one-item list with a fresh random id, and
                                // it is swapped out once the packages are built; with zero ads no
                                // placeholder is shown and the old items stay until then.
                                val loadingWidgetItem = WidgetItemPackage(LoadingWidgetItem(UUID.randomUUID().toString()), null, null)
                                cell?.listWidgetItems()?.setData(listOf(loadingWidgetItem))
                            }

                            // The built packages arrive through then and replace the whole list,
                            // so a refresh never appends; numberOfAds and datastreamId come from
                            // the stream's own definition.
                            CustomScreenPackageBuilder.buildWidgetItemPackages(
                                elements,
                                workflows = data?.workflows ?: null,
                                numberOfAds = it.streamDefinition.nbAds,
                                datastreamId = it.streamDefinition.id

                            ).then { widgetItemPackages ->
                                cell?.listWidgetItems()?.setData(widgetItemPackages)
                            }
                        }
                    })

                    // A new controller is created on every call, and each one receives the
                    // dimension set that matches its card type.
                    cell?.listWidgetItems()?.setListControlCellControllerProvider(object : ListControl.ListControlCellControllerProvider<WidgetItemPackage> {
                        override fun <CELL> chooseController(data: WidgetItemPackage): ListControl.ListControlCellController<WidgetItemPackage, CELL> ?{

                            // Each branch maps one model type to its controller; any unlisted
                            // model yields null, so that item gets no controller from this
                            // provider.
                            val controller: ListControl.ListControlCellController<*, *>? =
                                when (data.model) {
                                    is NormalCardWidgetItem ->
                                        NormalCardWidgetItemController(
                                            settingsManager,
                                            genericBitmapFactory,
                                            dimens.normalCard
                                        )
                                    is CompactWidgetItem -> CompactWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.compactCard)
                                    is CategoryCardWidgetItem -> CategoryCardItemWidgetCellController(settingsManager, genericBitmapFactory, dimens.horizontalCard)
                                    is FullHorizontalCardWidgetItem -> FullHorizontalCardWidgetItemCellController(settingsManager, dimens.fullHorizontalCard)
                                    is SquareCardWidgetItem -> SquareCardWidgetItemCellController(settingsManager, dimens.squareCard)
                                    is WildCardWidgetItem -> WildCardWidgetItemController(settingsManager, dimens.wildCard)
                                    is SmallFullHorizontalWidgetItem -> SmallFullHorizontalWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.smallFullHorizontal)
                                    is TextWidgetItem -> TextWidgetItemCellController(settingsManager)
                                    is BannerCarouselWidgetItem -> BannerCarouselWidgetItemCellController()
                                    is LoadingWidgetItem -> LoadingWidgetItemCellController(Widget.ScrollType.VERTICAL)
                                    is WildFullHorizontalCardWidgetItem -> WildFullHorizontalCardWidgetItemCellController(settingsManager, genericBitmapFactory, dimens.wildFullHorizontalCard)
                                    else -> null
                                }

                            // Generic arguments are erased, so the as? check only confirms the
                            // ListControlCellController type, and a null controller simply stays
                            // null.
                            return controller as? ListControl.ListControlCellController<WidgetItemPackage, CELL>
                        }
                    })

                    // The definitions are chosen by position, so the indexes below must match the
                    // order of the nested list's cell definitions.
                    cell?.listWidgetItems()?.setListControlCellDefinitionProvider(object :
                        ListControl.ListControlCellDefinitionProvider<WidgetItemPackage> {
                        override fun chooseCellDefinition(
                            data: WidgetItemPackage?,
                            definitions: List<ListControl.ListControlCellDefinition>?
                        ): ListControl.ListControlCellDefinition? {
                            // For example, CompactWidgetItem takes index 9 even though it is
                            // second in the controller mapping, and an item of unknown type or a
                            // null package gets no definition.
                            return when(data?.model) {
                                is NormalCardWidgetItem -> definitions?.get(0)
                                is CategoryCardWidgetItem -> definitions?.get(1)
                                is FullHorizontalCardWidgetItem -> definitions?.get(2)
                                is SquareCardWidgetItem -> definitions?.get(3)
                                is WildCardWidgetItem -> definitions?.get(4)
                                is SmallFullHorizontalWidgetItem -> definitions?.get(5)
                                is TextWidgetItem -> definitions?.get(6)
                                is BannerCarouselWidgetItem -> definitions?.get(7)
                                is LoadingWidgetItem -> definitions?.get(8)
                                is CompactWidgetItem -> definitions?.get(9)
                                is WildFullHorizontalCardWidgetItem -> definitions?.get(10)
                                else -> null
                            }
                        }
                    })

                    // The stream is started last so that its refreshes reach the listener and
                    // providers registered above.
                    it.init()
                }
            }
        }
    }
    /**
     * Intentionally empty: setup is done in update instead.
     */
    override fun init(cell: FlexBoxWidgetCell?, data: WidgetPackage?) {
    }

    /**
     * Nothing is released here; the stream listener set in update remains on the stream.
     */
    override fun release(cell: FlexBoxWidgetCell?, data: WidgetPackage?) {
    }
}
