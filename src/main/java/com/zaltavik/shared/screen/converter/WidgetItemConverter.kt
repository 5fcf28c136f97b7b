/*
 * Builds one of several WidgetItem subclasses from a JSON map, choosing the subclass from the
 * exact "type" string and returning null when the id is missing or the type is not recognised.
 * Each branch of the `when` constructs the item with its id and fills its type-specific properties
 * inside `apply`, reading text through getStringMultiValue, plain strings through getString and
 * lists through getStringList. Every branch except the banner, text and wildFullHorizontalCard
 * ones shares the same style parsing. After a branch produces an item, any "interactions" list is
 * parsed by InteractionsConverter and attached to it. The companion object holds the JSON keys
 * that all branches read.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.BannerCarouselWidgetItem
import com.zaltavik.shared.screen.item.CategoryCardWidgetItem
import com.zaltavik.shared.screen.item.CompactWidgetItem
import com.zaltavik.shared.screen.item.FullHorizontalCardWidgetItem
import com.zaltavik.shared.screen.item.NormalCardWidgetItem
import com.zaltavik.shared.screen.item.SmallFullHorizontalWidgetItem
import com.zaltavik.shared.screen.item.SquareCardWidgetItem
import com.zaltavik.shared.screen.item.TextWidgetItem
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.item.WildCardWidgetItem
import com.zaltavik.shared.screen.item.WildFullHorizontalCardWidgetItem

class WidgetItemConverter : BaseConverter<WidgetItem>() {

    /**
     * Example: {"id":"a1","type":"textWidgetItem","text":…} yields TextWidgetItem("a1") with its
     * text set, while the same map with "type":"foo" or no "type" yields null.
     */
    override fun convert(jsonObject: JSONMap): WidgetItem? {
        // The id is required and is checked before the type, so a map without "id" returns null
        // even when its type is known.
        val id: String = jsonObject.getString(FIELD_ID) ?: return null
        // A missing type is null here, which only the else branch matches, so no item is built.
        val type: String? = jsonObject.getString(FIELD_TYPE)
        // Matching is exact and case-sensitive: "TextWidgetItem" with a capital T falls through to
        // else and produces null.
        val item: WidgetItem? = when (type) {
            "squareCardWidgetItem" -> SquareCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                // The raw style is uppercased before the enum lookup, so "default" becomes
                // "DEFAULT" and maps to Style.DEFAULT. A name with no matching constant makes
                // valueOf throw, the catch turns that into null, and the elvis then falls back to
                // DEFAULT, as it does when "style" is absent; style is therefore never null after
                // this line.
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "bannerCarouselWidgetItem" -> BannerCarouselWidgetItem(id).apply {
                // The banner reads only "url"; it takes no title, summary, image or style from the
                // map.
                url = jsonObject.getString(FIELD_URL)
            }
            "smallFullHorizontalWidgetItem" -> SmallFullHorizontalWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                // The property is filled from the "pictogramUrls" key, which is a list rather than
                // a single string.
                pictogramsUrl = getStringList(jsonObject, FIELD_PICTOGRAM_URLS)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "textWidgetItem" -> TextWidgetItem(id).apply {
                text = getStringMultiValue(jsonObject, FIELD_TEXT)
            }
            "wildCardWidgetItem" -> WildCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                buttonLabel = getStringMultiValue(jsonObject, FIELD_BUTTON_LABEL)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "fullHorizontalCardWidgetItem" -> FullHorizontalCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "compactWidgetItem" -> CompactWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "categoryCardWidgetItem" -> CategoryCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "normalCardWidgetItem" -> NormalCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                extra = getStringMultiValue(jsonObject, FIELD_EXTRA)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                iconAttachedToImageUrl = jsonObject.getString(FIELD_ICON_ATTACHED_TO_IMAGE_URL)
                pictogramsUrl = getStringList(jsonObject, FIELD_PICTOGRAM_URLS)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            "wildFullHorizontalCardWidgetItem" -> WildFullHorizontalCardWidgetItem(id).apply {
                title = getStringMultiValue(jsonObject, FIELD_TITLE)
                summary = getStringMultiValue(jsonObject, FIELD_SUMMARY)
                // The shared "extra" key fills extraLeft here, while NormalCard puts it in extra,
                // so one JSON key feeds differently named properties.
                extraLeft = getStringMultiValue(jsonObject, FIELD_EXTRA)
                imageUrl = jsonObject.getString(FIELD_IMAGE_URL)
                // "edgeIconUrl" fills edgeIconUrlLeft; the key and the property name differ.
                edgeIconUrlLeft = jsonObject.getString(FIELD_EDGE_ICON_URL)
                style = jsonObject.getString(FIELD_STYLE)
                    ?.let { try { WidgetItem.Style.valueOf(it.uppercase()) } catch (e: Exception) { null } }
                    ?: WidgetItem.Style.DEFAULT
            }
            else -> null
        }

        // Interactions are parsed only when a branch built an item, so an unknown type never
        // reaches InteractionsConverter.
        if (item != null) {
            val interactionsJSONList: JSONList? = jsonObject.getList(FIELD_INTERACTIONS)
            if (interactionsJSONList != null) {
                // A new InteractionsConverter is created on each call. When it returns null,
                // nothing is added and the item keeps whatever interactions its constructor gave
                // it.
                val listInteractions : List<Interaction>?= InteractionsConverter().convert(interactionsJSONList)
                if (listInteractions != null)
                    item.addInteractions(listInteractions)
            }
        }

        return item
    }


    override fun convert(obj: WidgetItem): JSONMap {
        TODO("Not yet implemented")
    }

    /**
     * These are the JSON keys read by the branches above. Renaming one changes which input field
     * each property reads, across every item type that uses it.
     */
    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_TYPE: String = "type"
        const val FIELD_SUMMARY: String = "summary"
        const val FIELD_EXTRA: String = "extra"
        const val FIELD_STYLE: String = "style"
        const val FIELD_TITLE: String = "title"
        const val FIELD_TEXT: String = "text"
        const val FIELD_IMAGE_URL: String = "imageUrl"
        const val FIELD_BUTTON_LABEL: String = "buttonLabel"
        const val FIELD_URL: String = "url"
        const val FIELD_PICTOGRAM_URLS: String = "pictogramUrls"
        const val FIELD_ICON_ATTACHED_TO_IMAGE_URL: String = "iconAttachedToImageUrl"
        const val FIELD_EDGE_ICON_URL: String = "edgeIconUrl"
        const val FIELD_INTERACTIONS: String = "interactions"

    }
}
