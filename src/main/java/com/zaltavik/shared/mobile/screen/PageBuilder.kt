/*
 * Turns a navigation tab into a page controller asynchronously. build parses the tab's page URL as
 * a deep link and routes it three ways: a local page link goes to loadLocalPage, a custom page
 * link with a provider goes to a LOCAL provider, and anything else is loaded online. Both loaders
 * pass the Page to buildPageController, which pairs it with a view from the engine's page view
 * builder. A null from any step ends as a rejection in build.
 */
package com.zaltavik.shared.mobile.screen

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.navigation.DeepLinkInfo
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CustomScreenPackageBuilder
import com.zaltavik.shared.mobile.screen.controller.LocalPageController
import com.zaltavik.shared.mobile.screen.controller.PageController
import com.zaltavik.shared.mobile.screen.controller.ScrollablePageController
import com.zaltavik.shared.navigation.DeepLinkingParser
import com.zaltavik.shared.screen.NavigationTab
import com.zaltavik.shared.screen.converter.PageConverter
import com.zaltavik.shared.screen.page.LocalPage
import com.zaltavik.shared.screen.page.Page
import com.zaltavik.shared.screen.page.ScrollablePage
import com.zaltavik.shared.service.ScreenService

class PageBuilder {

    /**
     * For LOCAL, url is a provider key matched in loadPageFromProvider; for ONLINE, it is the
     * tab's page URL passed to the screen service.
     */
    data class PageProvider(val type: Type, val url: String)

    enum class Type {
        LOCAL, ONLINE
    }


    /**
     * Resolves with a controller or rejects with an OndagoError; forceReload reaches only the
     * online path, and defaultSearch matters only for scrollable pages.
     */
    fun build(navigationTab: NavigationTab, dimens: Dimens, defaultSearch: String?, forceReload: Boolean): Promise<PageController> =
        Promise { promise ->
            val deepLinkInfo = DeepLinkingParser.parse(navigationTab.pageUrl,
                EngineMobile.applicationConfiguration.supportedDeepLinkPrefixes)

            if (deepLinkInfo.isForLocalPage) {
                loadLocalPage(navigationTab.id, deepLinkInfo, dimens, defaultSearch)
            } else {
                val provider = when {
                    // A custom page link without a provider gives null here, so the whole chain
                    // below is null and the final elvis rejects with page_config_error.
                    deepLinkInfo.isForCustomPage -> deepLinkInfo.provider?.let { PageProvider(Type.LOCAL, it) }
                    else -> PageProvider(Type.ONLINE, navigationTab.pageUrl)
                }
                provider?.let { loadPageFromProvider(it,dimens, defaultSearch, forceReload) }
            }
                ?.then { pageController ->
                    when {
                        // The loaders resolve null when JSON, conversion or controller building
                        // comes up empty; this turns that null into a rejection.
                        pageController != null -> promise.resolve(pageController)
                        else -> promise.reject(OndagoError("page_config_error", ("Page controller could not be built.")))
                    }
                }
                ?.error { error -> promise.reject(error) }
                ?: promise.reject(OndagoError("page_config_error", ("Deep link could not be decrypted.")))
        }

    /**
     * Only a world map link maps to a local page; any other local link rejects with
     * local_page_not_found naming the tab id, and a found page can still resolve null.
     */
    private fun loadLocalPage(id: String, deepLinkInfo: DeepLinkInfo, dimens: Dimens, defaultSearch: String?): Promise<PageController?> =
        Promise { promise ->
            val localPage = when {
                deepLinkInfo.isForWorldMap -> LocalPage.Page.MAP
                else -> null
            }

            localPage?.let {
                promise.resolve(buildPageController(LocalPage(id, it), dimens, defaultSearch))
            } ?: promise.reject(OndagoError("local_page_not_found", ("Unable to find local page $id.")))
        }

    private fun loadPageFromProvider(pageProvider: PageProvider, dimens: Dimens, defaultSearch: String?, forceReload: Boolean): Promise<PageController?> =
        Promise { promise ->
            val pageProviderPromise: Promise<out JSONMap?>? = when (pageProvider.type) {
                Type.LOCAL ->
                    when {
                        // Only the key downloadedMapBundles is recognised; any other LOCAL key
                        // leaves the promise null and ends in provider_page_not_found below.
                        pageProvider.url == "downloadedMapBundles" -> EngineMobile.mapBundleService.loadDownloadedMapBundlesPage()
                        else -> null
                    }
                Type.ONLINE -> ScreenService.loadPageForCustomScreen(pageProvider.url,forceReload)
            }
            
            pageProviderPromise
                ?.then { json ->
                    when {
                        json != null -> {
                            // JSON the converter cannot turn into a Page resolves null rather than
                            // rejecting, leaving build to report it.
                            val page = PageConverter().convert(json)
                            when {
                                page != null -> promise.resolve(buildPageController(page,dimens, defaultSearch))
                                else -> promise.resolve(null)
                            }
                        }
                        else -> promise.resolve(null)
                    }
                }
                ?.error { error -> promise.reject(error) }
                ?: promise.reject(OndagoError("provider_page_not_found", ("Page provider url led nowhere: ${pageProvider.url}.")))
        }

    /**
     * Returns null when no view exists for the page or no widget package can be built.
     */
    private fun buildPageController(page: Page,dimens: Dimens, defaultSearch: String?): PageController? {
        // The casts below rely on the view builder returning, for each page kind, a view of the
        // matching controller's view type.
        val pageView = EngineMobile.pageViewBuilder().createPageView(page)
        return when {
            pageView == null -> null
            else -> when (page) {
                is LocalPage -> {
                    LocalPageController(page, pageView as LocalPageController.LocalPageView)
                }
                is ScrollablePage -> {
                    // A scrollable page needs a widget package built from its widgets, workflows
                    // and the default search; if none is built, no controller is made.
                    val wp = CustomScreenPackageBuilder.buildCompressedWidgetPackage(page.widgets,page.workflows, defaultSearch)
                    if (wp!=null) {
                        ScrollablePageController(page, pageView as ScrollablePageController.ScrollablePageView,wp,dimens)
                    } else
                        null
                }
                else -> null
            }
        }
    }
}
