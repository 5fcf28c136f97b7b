/*
 * Converts a map object section to and from JSON, including its id, type, title, expanded and
 * showTitle flags, HTML text and a list of content items. Content items go through the section
 * content converter held in a field. On reading, the JSON content is a list of lists whose inner
 * lists are flattened, in order, into one list. On writing, the flat list is regrouped into inner
 * lists of at most two items. Absent expanded and showTitle flags read as true, and both are
 * always written.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapObjectSection;
import com.raldelio.ondagocommon.model.MapObjectSectionContent;

import java.util.ArrayList;
import java.util.List;

public class V2MapObjectSectionConverter extends BaseConverter<MapObjectSection> {

    public static final String FIELD_ID = "uid";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_SHOW_TITLE = "showTitle";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_EXPANDED = "expanded";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_HTML_TEXT = "htmlText";

    /**
     * Created once in the constructor and used by both directions of conversion for every content
     * item.
     */
    private V2MapObjectSectionContentConverter contentConverter;


    public V2MapObjectSectionConverter() {
        super();
        contentConverter = new V2MapObjectSectionContentConverter();
    }


    @Override
    public MapObjectSection convert(JSONMap src) {
        MapObjectSection dest = new MapObjectSection();

        dest.setId(getString(src, FIELD_ID, null));
        dest.setType(MapObjectSection.Type.fromString(getString(src, FIELD_TYPE, MapObjectSection.Type.TEXT.toString())));
        // Both flags default to true, so a section stored without them is shown expanded and with
        // its title.
        dest.setExpanded(getBoolean(src, FIELD_EXPANDED, true));
        dest.setShowTitle(getBoolean(src, FIELD_SHOW_TITLE, true));
        dest.setTitle(getStringMultiValue(src, FIELD_TITLE, null));

        JSONList contentList = src.getList(FIELD_CONTENT);

        if (contentList != null) {
            List<MapObjectSectionContent> contentListItems = new ArrayList<>();

            // each entry is a list of contents, flattened into a single list
            for (int i=0; i<contentList.size(); i++) {
                JSONList item = contentList.getList(i);
                // The content converter's list overload turns one inner JSON list into a list of
                // contents. For example, [[a,b],[c]] gives [a,b] and then [c], ending as [a,b,c].
                List<MapObjectSectionContent> section = contentConverter.convert(item);

                contentListItems.addAll(section);
            }

            dest.setContent(contentListItems);
        }

        dest.setHtmlText(getStringMultiValue(src, FIELD_HTML_TEXT, null));

        return dest;
    }

    @Override
    public JSONMap convert(MapObjectSection src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getId() != null) {
            dest.put(FIELD_ID, src.getId());
        }

        if (src.getType() != null) {
            dest.put(FIELD_TYPE, src.getType().toString().toLowerCase());
        }

        dest.put(FIELD_SHOW_TITLE, src.isShowTitle());

        if (src.getTitle() != null) {
            dest.put(FIELD_TITLE, src.getTitle().toJSONMap());
        }

        dest.put(FIELD_EXPANDED, src.isExpanded());
        // A null content list writes no content key, which reads back as no content set. An empty
        // list writes an empty content list.
        if (src.getContent() != null) {
            JSONList contentListItems = new SimpleJSONList();

            // contents are written back as pairs
            for (int i=0; i<src.getContent().size(); i+=2) {
                // With an odd number of contents the last pair holds a single content.
                // For example, [a,b,c,d] is written as [[a,b],[c,d]], which reads back as
                // [a,b,c,d].
                MapObjectSectionContent item1 = src.getContent().get(i);

                JSONList item = new SimpleJSONList();
                item.add(contentConverter.convert(item1));
                // Guards the second slot so that the last pair of an odd-length list holds one
                // item instead of reading past the end.
                if (i+1 < src.getContent().size()) {
                    MapObjectSectionContent item2 = src.getContent().get(i+1);
                    item.add(contentConverter.convert(item2));
                }

                contentListItems.add(item);
            }

            dest.put(FIELD_CONTENT, contentListItems);
        }

        if (src.getHtmlText() != null) {
            dest.put(FIELD_HTML_TEXT, src.getHtmlText().toJSONMap());
        }


        return dest;
    }
}
