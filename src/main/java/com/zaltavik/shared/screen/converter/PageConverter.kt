/*
 * Builds a Page from a JSON map by choosing a concrete page class from "type", then applying
 * settings that every page shares. Only "scrollablePage" is recognised, and it needs a widgets
 * list that is passed through WidgetConverter. Any other type, a missing id or a missing widgets
 * list gives null. After that, the cache policy is set, and interactions and workflows are
 * converted by their own converters onto the page.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.datasource.converter.WorkflowConverter
import com.zaltavik.shared.screen.page.Page
import com.zaltavik.shared.screen.page.ScrollablePage

class PageConverter : BaseConverter<Page>() {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_INTERACTIONS = "interactions"
        const val FIELD_WORKFLOWS = "workflows"
        const val FIELD_SCROLL_TYPE = "scrollType"
        const val FIELD_TYPE = "type"
        const val FIELD_WIDGETS = "widgets"
        const val FIELD_SEARCHABLE = "searchable"
        const val FIELD_CACHE_POLICY = "cachePolicy"
    }

    override fun convert(jsonObject: JSONMap): Page? {
        // Without an id, nothing else is read.
        val id = jsonObject.getString(FIELD_ID) ?: return null

        val page = when(jsonObject.getString(FIELD_TYPE)) {
            "scrollablePage" -> {
                // With no widgets list, no ScrollablePage is created, so the whole result is null.
                jsonObject.getList("widgets")?.let {
                    WidgetConverter().convert(it)
                }?.let { widgets ->
                    ScrollablePage(id, widgets).also { scrollPage ->
                        getString(jsonObject, FIELD_SCROLL_TYPE, null)?.let {
                            // The input is upper-cased before the enum lookup, so "paged" is
                            // looked up as "PAGED". An unknown name throws, is caught and leaves
                            // scrollType unchanged.
                            try {
                                ScrollablePage.ScrollType.valueOf(it.uppercase())
                            } catch (e: Exception) {
                                null
                            }
                        }?.let {
                            scrollPage.scrollType = it
                        }
                        // searchable is overwritten only when getBoolean yields a value.
                        jsonObject.getBoolean(FIELD_SEARCHABLE)?.let {
                            scrollPage.searchable = it
                        }
                    }
                }
            }

            else -> null
        }

        return page?.apply {
            getString(jsonObject, FIELD_CACHE_POLICY, null)?.let {
                // This uses the same upper-case lookup as the scroll type, and an unrecognised
                // policy leaves the page's cachePolicy unchanged.
                try {
                    Page.CachePolicyType.valueOf(it.uppercase())
                } catch (e: Exception) {
                    null
                }
            }?.let {
                cachePolicy = it
            }
            jsonObject.getList(FIELD_INTERACTIONS)?.let {
                interactions =InteractionsConverter().convert(it)
            }
            jsonObject.getList(FIELD_WORKFLOWS)?.let {
                workflows = WorkflowConverter().convert(it)
            }
        }
    }

    override fun convert(obj: Page): JSONMap {
        TODO("Not yet implemented")
    }
}
