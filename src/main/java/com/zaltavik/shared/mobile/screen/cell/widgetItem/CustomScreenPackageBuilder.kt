/*
 * Turns widget definitions into a flat list of WidgetPackage entries for a screen, and widget
 * items into WidgetItemPackage entries with native ads attached. buildWidgetPackages walks each
 * widget's stream definitions and makes one CustomScreenDataStream per WIDGET or WIDGET_ITEM
 * definition. It can also record each stream in the caller's savedStreams list, and it recurses
 * into nested static main-zone widgets. buildCompressedWidgetPackage wraps a list in a synthetic
 * root bundle so that the recursion yields a single package. buildWidgetItemPackages resolves its
 * Promise after an optional fetch of loaded ads, and fallbackToNoAds is the shared path that drops
 * NATIVE_AD items.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.screen.datastream.CustomScreenDataStream
import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.widget.BundleWidget
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.workflow.Workflow

object CustomScreenPackageBuilder {

    /**
     * A widget whose WIDGET stream is STATIC, in zone "main" and not the root stream is replaced
     * by packages for its elements, built recursively; any other widget becomes one BODY package
     * carrying all its streams. Null widgets give an empty list. Example: widget A with such a
     * stream holding B and C yields A's header package (if any), then packages for B and C; A gets
     * no BODY package, and its streams survive only in savedStreams.
     */
    fun buildWidgetPackages(widgets: List<Widget>?, workflows: List<Workflow>?, savedStreams: MutableList<CustomScreenDataStream<*>>?, defaultSearch: String?): List<WidgetPackage> {
        val packages = mutableListOf<WidgetPackage>()

        if(widgets == null) return packages

        for(widget in widgets) {
            val streamsToProcess = mutableListOf<CustomScreenDataStream<*>>()
            // If several definitions qualify, the last one seen wins.
            var widgetElements: List<Widget>? = null

            for(definition in widget.streamDefinition){
                when(definition.providerType) {
                    DataStreamDefinition.ProviderType.WIDGET -> {
                        val stream = CustomScreenDataStream<Widget>(definition as DataStreamDefinition<Widget>, defaultSearch)
                        streamsToProcess.add(stream)
                        savedStreams?.add(stream)

                        // Excluding the root id keeps buildCompressedWidgetPackage's synthetic
                        // root from being unwrapped into its children.
                        if (definition.type == DataStreamDefinition.DataStreamType.STATIC && definition.zoneId == "main" && definition.id != "root_data_stream") {
                            widgetElements = definition.elements
                        }
                    }
                    DataStreamDefinition.ProviderType.WIDGET_ITEM -> {
                        val stream = CustomScreenDataStream<WidgetItem>(definition as DataStreamDefinition<WidgetItem>, defaultSearch)
                        streamsToProcess.add(stream)
                        savedStreams?.add(stream)
                    }
                    else -> {
                    }
                }
            }

            // The header package is added before the body or the flattened children.
            if (widget.header != null) {
                packages.add(WidgetPackage(widget, WidgetPackage.PackageType.HEADER, null, workflows))
            }

            if(widgetElements != null) {
                // The same savedStreams list is passed down, so streams from every nesting level
                // collect in one list.
                packages.addAll(buildWidgetPackages(widgetElements, workflows, savedStreams, defaultSearch))
            } else {
                packages.add(WidgetPackage(widget, WidgetPackage.PackageType.BODY, streamsToProcess, workflows))
            }
        }

        return packages
    }

    fun buildCompressedWidgetPackage(widgets: List<Widget>?, workflows: List<Workflow>?, defaultSearch: String?): WidgetPackage? {
        val rootElements = DataStreamDefinition<Widget>(
            "root_data_stream",
            "main",
            DataStreamDefinition.ProviderType.WIDGET
        )
        rootElements.elements = widgets
        val bundleWidget = BundleWidget(
            "root",
            listOf(rootElements)
        )
        // Passing null savedStreams means the created streams are not recorded anywhere.
        val rootPackages = buildWidgetPackages(listOf(bundleWidget), workflows, null, defaultSearch)

        // A package is returned only when exactly one came out; a header on the root bundle would
        // make two packages, and the result would be null.
        return if (rootPackages.size == 1) {
            rootPackages[0]
        } else null
    }

    /**
     * Resolves with items in input order, and each NATIVE_AD item takes the next loaded ad.
     * NATIVE_AD items beyond the ad count are dropped. Example: [text, ad, ad, text] with one ad
     * loaded gives [text, ad0, text]. A null or empty list resolves to an empty list.
     */
    fun buildWidgetItemPackages(widgetItems: List<WidgetItem>?, workflows: List<Workflow>?, numberOfAds: Int, datastreamId: String): Promise<List<WidgetItemPackage>> {
        return Promise { callback ->
            val packages = mutableListOf<WidgetItemPackage>()

            if(widgetItems.isNullOrEmpty()) {
                callback.resolve(packages)
                return@Promise
            }

            if (numberOfAds > 0) {
                // A non-null result means resolution happens later inside the then callback. A
                // null result from getLoadedAds falls through to the else branch, which resolves
                // at once without ads.
                if(EngineMobile.adMobService().getLoadedAds(datastreamId)?.then { ads ->
                        if(!ads.isNullOrEmpty()) {
                            var adIndex = 0
                            widgetItems.forEach { widgetItem ->
                                if(widgetItem.style == WidgetItem.Style.NATIVE_AD && adIndex < ads.size) {
                                    packages.add(WidgetItemPackage(widgetItem, workflows, ads[adIndex]))
                                    adIndex++
                                } else if(widgetItem.style != WidgetItem.Style.NATIVE_AD) {
                                    packages.add(WidgetItemPackage(widgetItem, workflows, null))
                                }
                            }
                            callback.resolve(packages)
                        } else {
                            fallbackToNoAds(widgetItems, packages, workflows, callback)
                        }
                    } != null) {
                    // do nothing
                } else {
                    fallbackToNoAds(widgetItems, packages, workflows, callback)
                }
            } else {
                fallbackToNoAds(widgetItems, packages, workflows, callback)
            }
        }
    }

    /**
     * Keeps only non-ad items, in order, then resolves the shared callback.
     */
    private fun fallbackToNoAds(widgetItems: List<WidgetItem>?, packages: MutableList<WidgetItemPackage>, workflows: List<Workflow>?, callback: Promise.PromiseCallback<List<WidgetItemPackage>>) {
        widgetItems?.forEach { widgetItem ->
            if (widgetItem.style != WidgetItem.Style.NATIVE_AD) {
                packages.add(WidgetItemPackage(widgetItem, workflows, null))
            }
        }
        callback.resolve(packages)
    }
}
