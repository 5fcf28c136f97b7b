/*
 * Builds a JSON page description that lists the downloaded map bundles.
 * loadDownloadedMapBundlesPage reads the downloads from the engine's datasource bridge and sorts
 * them by localized name. Each bundle becomes a touchable widget item, or a single text item is
 * used when there are none. The items are wrapped in one flex-box widget, and the page gets a
 * "navigate_to" workflow that every item's interaction names by id.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.system.Engine

class MapBundleService {

    /**
     * The whole body runs inside the Promise's block, and its only exit shown is the single
     * resolve call at the end; the resolver is not used anywhere else.
     */
    fun loadDownloadedMapBundlesPage(): Promise<JSONMap> {
        return Promise<JSONMap> { resolver ->

            //load list of downloads
            val mapBundleJSONList: List<JSONMap> = Engine.instance().mapBundleDatasourceBridge()
                .loadDownloadedMapBundlesAsJSON()
            // toMutableList makes a new list, so the in-place sort below leaves the bridge's
            // returned list untouched.
            val mapBundleJSONListObs: MutableList<JSONMap> = mapBundleJSONList.toMutableList()

            //Sort the list
            if (mapBundleJSONListObs.size > 1)
                // The sort key is the name in the locale language, falling back to "fr" when the
                // locale is "en" and to "en" otherwise. For example, locale "de" with name
                // {"en":"Alps"} sorts as "Alps". Null keys sort before all others, and equal keys
                // keep their order.
                mapBundleJSONListObs.sortBy {
                    var name = it.getMap("name")?.getString(Engine.instance().environment.localeLanguage)
                    if(name.isNullOrEmpty()){
                        if(Engine.instance().environment.localeLanguage == "en"){
                            name = it.getMap("name")?.getString("fr")
                        }else{
                            name = it.getMap("name")?.getString("en")
                        }
                    }
                    name
                }

            val mapBundleWidgetItemsList = mutableListOf<JSONMap>()

            //Create widget items for all downloads
            mapBundleJSONListObs.forEach {
                // "title" receives the whole name map rather than one string. "workflowId" must
                // equal the workflow id declared below. For example, id 42 yields navigationUrl
                // prefix + "bundles/42", which fills the workflow's "[navigationUrl]" placeholder.
                mapBundleWidgetItemsList.add(SimpleJSONMap("id", it.get("id"),
                    "type", "smallFullHorizontalWidgetItem",
                    "title", it.get("name"),
                    "imageUrl", it.get("imageUrl"),
                    "providerType", "widget_item",
                    "interactions", SimpleJSONList(
                        SimpleJSONMap(
                            "id", "main",
                            "type", "on_touch",
                            "workflowId", "navigate_to",
                            "params", SimpleJSONMap(
                                "navigationUrl", Engine.instance().applicationConfiguration.baseAppDeepLinkPrefixe + "bundles/" + it.get("id")
                            )
                        )
                    )
                ))
            }

            //If not bundle downloaded, display a text message
            if(mapBundleWidgetItemsList.isEmpty()){
                // This is added only when no downloads exist, so the flex-box data stream always
                // holds at least one item; the text is keyed by the language codes "fr" and "en".
                val textEmptyWidgetItem = SimpleJSONMap(
                    "id", "textEmptyPage",
                    "type", "textWidgetItem",
                    "text", SimpleJSONMap(
                        "fr", "<h3 style=\"text-align:center\">Aucune carte téléchargée !</h3>",
                        "en", "<h3 style=\"text-align:center\">No maps downloaded!</h3>"
                    )
                )
                mapBundleWidgetItemsList.add(textEmptyWidgetItem)
            }

            //Create flexbox widget of downloads
            val widgetFlexBox = SimpleJSONMap(
                "id", "downloads_widget",
                "type", "flexBoxWidget",
                "style", "default",
                "dataStreams", SimpleJSONList(
                    SimpleJSONMap(
                        "id", "downloads_data_stream",
                        "providerType", "widget_item",
                        "zoneId", "main",
                        "type", "static",
                        "widgetItems", mapBundleWidgetItemsList
                    )
                )
            )

            //Workflow of interactions
            val workflowFlexBoxElement = SimpleJSONMap(
                "id", "navigate_to",
                "formatVersion", 1,
                "actions", SimpleJSONList(
                    SimpleJSONMap(
                        "id", "navigate",
                        "type", "navigate",
                        "params", SimpleJSONMap(
                            "url", "[navigationUrl]"
                        )
                    )
                ),
                "executionFlow", SimpleJSONList(
                    SimpleJSONMap(
                        "actionId", "navigate"
                    )
                )
            )

            //Final page
            val jsonMapPage = SimpleJSONMap(
                "id", "downloads",
                "cachePolicy", "no_cache",
                "type", "scrollablePage",
                "scrollType", "vertical",
                "widgets", SimpleJSONList(
                    widgetFlexBox
                ),
                "workflows", SimpleJSONList(
                    workflowFlexBoxElement
                )
            )

            // Only the widget items depend on the downloads; the page id, its no_cache policy, and
            // the single widget and workflow are the same on every call.
            resolver.resolve(jsonMapPage)
        }
   }
}
