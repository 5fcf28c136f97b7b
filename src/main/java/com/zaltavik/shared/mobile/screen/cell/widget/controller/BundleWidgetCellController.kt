/*
 * Drives a bundle widget cell, a list of nested widgets fed by the package's main data stream.
 * init starts that stream. update configures the cell and wires a stream listener that rebuilds
 * the package list on each refresh into its list widget. It also adds an end-of-list listener that
 * calls upload on the stream, and providers that choose a controller and a layout for each
 * package. The widgetPackages field holds the packages currently shown and is replaced on every
 * refresh, with the old packages' streams zombified first. Nested bundles get a new controller of
 * this same class that shares rootPage, dataStreams and dimens.
 */
package com.zaltavik.shared.mobile.screen.cell.widget.controller

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.cell.header.controller.HeaderCellController
import com.zaltavik.shared.mobile.screen.cell.widget.BundleWidgetCell
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CustomScreenPackageBuilder
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.datastream.CustomScreenDataStream
import com.zaltavik.shared.screen.page.ScrollablePage
import com.zaltavik.shared.screen.widget.BlankWidget
import com.zaltavik.shared.screen.widget.BundleWidget
import com.zaltavik.shared.screen.widget.FlexBoxWidget
import com.zaltavik.shared.screen.widget.LoadingWidget
import com.zaltavik.shared.screen.widget.ScrollableWidget
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.ui.control.RecyclableElement

class BundleWidgetCellController(
    private val rootPage: ScrollablePage,
    private val dataStreams: MutableList<CustomScreenDataStream<*>>,
    private val dimens: Dimens
) :
    ListControl.ListControlCellController<WidgetPackage, BundleWidgetCell> {
    /**
     * Owned by this controller instance and shared by every listener set in update; it holds the
     * packages from the latest refresh.
     */
    private val widgetPackages: MutableList<WidgetPackage> = mutableListOf()

    override fun init(cell: BundleWidgetCell?, data: WidgetPackage?) {
        // Only starts the stream; the listeners and the cell setup are attached in update, not
        // here.
        data?.getMainStream()?.init()
    }

    override fun update(cell: BundleWidgetCell?, data: WidgetPackage?) {
        val mainStream: CustomScreenDataStream<Widget>? =
            data?.getMainStream() as? CustomScreenDataStream<Widget>

        // Nothing is configured unless the package carries a main stream and its model is a
        // BundleWidget. The null check on mainStream also lets data be used below without its own
        // null check.
        if (mainStream != null && data.model is BundleWidget) {
            //for search view
            cell?.init(data.model.id == "root")
            cell?.setupScrollDirection(data.model.scrollType)

            mainStream.setDataStreamListener(object :
                CustomScreenDataStream.DataStreamListener<Widget> {
                override fun dataRefresh(
                    streamData: List<Widget>?,
                    streamSearchKeywords: String?
                ) {
                    // Built fresh on each refresh. With a null or empty refresh, pockets stays
                    // empty, so the old packages are still cleared and the cell is given an empty
                    // list.
                    val pockets = mutableListOf<WidgetPackage>()
                    if (!streamData.isNullOrEmpty()) { //only add new pocket when data is not null/empty

                        //for search view
                        if (data?.model?.id == "root" && rootPage.searchable) {
                            BlankWidget("root_blank_for_search_view", emptyList()).let {
                                it.usedToFillSearchSpace = true

                                if (it.usedToFillSearchSpace) {
                                    pockets.add(
                                        WidgetPackage(
                                            it,
                                            WidgetPackage.PackageType.BODY,
                                            null,
                                            null
                                        )
                                    )
                                }
                            }
                        }

                        // Builds packages for the stream widgets using this package's workflows,
                        // the shared data streams and the current search keywords.
                        pockets.addAll(
                            CustomScreenPackageBuilder.buildWidgetPackages(
                                streamData,
                                data?.workflows,
                                dataStreams,
                                streamSearchKeywords
                            )
                        )

                        // Receives both the previous packages and the new ones, so it has to run
                        // before emptyWidgetPackages clears the previous list below.
                        RecyclableElement.diffRecyclableDataForSameEntity(widgetPackages, pockets)
                    }

                    // Runs on every refresh, whether or not it brought data, so the old packages'
                    // streams are zombified and the old packages are replaced by the new ones.
                    emptyWidgetPackages()
                    widgetPackages.addAll(pockets)

                    // The cast holds because update attaches this listener only after checking
                    // that the model is a BundleWidget.
                    cell?.setData(data?.model as BundleWidget, widgetPackages)
                }
            })
            /**
             * Listener when list widget reaches end of the scroll
             */
            cell?.listWidget()?.setOnPositionReachedListener(object :
                ListControl.OnPositionReachedListener {
                override fun handleEndOfListReached() {
                    // Reaching the end of the nested list calls upload on the same main stream
                    // whose refreshes arrive through dataRefresh above.
                    mainStream.upload()
                }
            })
            /**
             * Cell controller (view renderer) provider
             */
            cell?.listWidget()?.setListControlCellControllerProvider(object :
                ListControl.ListControlCellControllerProvider<WidgetPackage> {
                // Returns a new controller on every call. Headers get a HeaderCellController;
                // bodies are matched on model type, and a body of any other type gets null.
                override fun <CELL> chooseController(data: WidgetPackage): ListControl.ListControlCellController<WidgetPackage, CELL>? {
                    val cellController: ListControl.ListControlCellController<WidgetPackage, *>? =
                        when (data.type) {
                            WidgetPackage.PackageType.HEADER -> HeaderCellController(
                                EngineMobile.settingsManager,
                                EngineMobile.genericBitmapFactory
                            )
                            WidgetPackage.PackageType.BODY -> {
                                when (data.model) {
                                    is FlexBoxWidget -> FlexBoxWidgetCellController(
                                        EngineMobile.settingsManager,
                                        EngineMobile.genericBitmapFactory,
                                        dimens
                                    )

                                    is ScrollableWidget -> ScrollableWidgetCellController(
                                        EngineMobile.settingsManager,
                                        EngineMobile.genericBitmapFactory,
                                        dimens
                                    )

                                    is BundleWidget -> BundleWidgetCellController(
                                        rootPage,
                                        dataStreams,
                                        dimens
                                    )

                                    is BlankWidget -> BlankWidgetCellController()
                                    is LoadingWidget -> LoadingWidgetCellController()
                                    else -> null
                                }
                            }
                        }
                    // The unchecked cast adapts the controller to whatever cell type the list
                    // widget asks for.
                    return cellController as? ListControl.ListControlCellController<WidgetPackage, CELL>?
                }
            })
            /**
             * Cell definition (layout) provider, indexed in the order the definitions were added
             */
            cell?.listWidget()?.setListControlCellDefinitionProvider(object :
                ListControl.ListControlCellDefinitionProvider<WidgetPackage> {
                override fun chooseCellDefinition(
                    data: WidgetPackage?,
                    definitions: List<ListControl.ListControlCellDefinition>?
                ): ListControl.ListControlCellDefinition? {
                    // Each index here relies on the bundle cell's definitions having been added in
                    // this order: header, flex box, scrollable, bundle, blank, loading. A null
                    // package, or a body model of any other type, gets no definition.
                    return when (data?.type) {
                        WidgetPackage.PackageType.HEADER -> definitions?.get(0)
                        WidgetPackage.PackageType.BODY -> {
                            when (data.model) {
                                is FlexBoxWidget -> definitions?.get(1)
                                is ScrollableWidget -> definitions?.get(2)
                                is BundleWidget -> definitions?.get(3)
                                is BlankWidget -> definitions?.get(4)
                                is LoadingWidget -> definitions?.get(5)

                                else -> null
                            }
                        }
                        else -> null
                    }
                }
            })
        }
    }

    /**
     * Zombifies each stream of each current package, skipping packages without streams, and then
     * clears the list.
     */
    private fun emptyWidgetPackages() {
        widgetPackages.forEach {
            it.streams?.forEach { stream ->
                stream.zombify()
            }
        }
        widgetPackages.clear()
    }

    /**
     * Does nothing: the listeners set in update are not removed here, and widgetPackages keeps its
     * packages.
     */
    override fun release(cell: BundleWidgetCell?, data: WidgetPackage?) {
    }
}
