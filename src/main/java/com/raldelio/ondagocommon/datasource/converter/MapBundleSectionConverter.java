/*
 * Reads one section of map bundles from JSON into a MapBundleSection; the reverse direction is not
 * supported and throws.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapBundleSection;

import java.util.ArrayList;
import java.util.List;

public class MapBundleSectionConverter extends BaseConverter<MapBundleSection> {

	public static final String FIELD_ID = "uniqueIdentifier";
	public static final String FIELD_ORDER = "order";
	public static final String FIELD_BUNDLE_RENDERER_TYPE = "bundleRendererType";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_BUNDLES = "bundles";
	public static final String FIELD_CONTENT_URL = "contentUrl";
	public static final String FIELD_HEIGHT = "height";
	public static final String FIELD_LINK_TO_SECTION_ID = "linkedToSectionId";
	public static final String FIELD_SORTABLE = "sortable";
	
	@Override
	public MapBundleSection convert(JSONMap jsonMap) {
		MapBundleSection section = new MapBundleSection();
		section.setId(getString(jsonMap, FIELD_ID, null));
		// An absent order reads as 0, an absent renderer type as icon, an absent height as -1 and
		// an absent sortable flag as true.
		section.setOrder(getNumber(jsonMap, FIELD_ORDER, 0).intValue());
		section.setBundleRendererType(getString(jsonMap, FIELD_BUNDLE_RENDERER_TYPE, "icon"));
		section.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
		List<String> bundles = new ArrayList<String>();
		// The bundles key holds a list of bundle ids, read as strings in order; without it, the
		// section's bundle list is left as initialized rather than set to an empty list.
		JSONList ids = jsonMap.getList(FIELD_BUNDLES);
		if (ids != null) {
			for (int j= 0 ; j < ids.size() ; j++) {
				bundles.add(ids.getString(j));
			}
			section.setBundles(bundles);
		}
		section.setContentUrl(getStringMultiValue(jsonMap, FIELD_CONTENT_URL, null));
		section.setHeight(getInt(jsonMap, FIELD_HEIGHT, -1));
		section.setLinkedToSectionId(getString(jsonMap, FIELD_LINK_TO_SECTION_ID, null));
		section.setSortable(getBoolean(jsonMap, FIELD_SORTABLE, true));
		return section;
	}

	/**
	 * Callers must not export sections, because this throws UnsupportedOperationException on every
	 * call.
	 */
	@Override
	public SimpleJSONMap convert(MapBundleSection obj) {
		// No data is exported through a JSONMap
		throw new UnsupportedOperationException();
	}

}
