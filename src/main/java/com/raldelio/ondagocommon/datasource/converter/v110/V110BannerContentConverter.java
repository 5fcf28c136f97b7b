/*
 * Reads a banner content entry's pixel width, pixel height and content URL from JSON. The sizes
 * default to 0, and the URL, a multi-value read through getUrlMultiValue, defaults to null.
 * Converting back to JSON throws UnsupportedOperationException, so only the reading direction is
 * usable.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BannerContent;

public class V110BannerContentConverter extends BaseConverter<BannerContent> {
    public static final String FIELD_WIDTH_IN_PIXELS = "widthInPixels";
    public static final String FIELD_HEIGHT_IN_PIXELS = "heightInPixels";
    public static final String FIELD_CONTENT_URL = "contentUrl";


    @Override
    public BannerContent convert(JSONMap jsonMap) {
        BannerContent content = new BannerContent();

        content.setWidthInPixels(getInt(jsonMap, FIELD_WIDTH_IN_PIXELS, 0));
        content.setHeightInPixels(getInt(jsonMap, FIELD_HEIGHT_IN_PIXELS, 0));
        content.setContentUrl(getUrlMultiValue(jsonMap, FIELD_CONTENT_URL, null));

        return content;
    }

    @Override
    public JSONMap convert(BannerContent object) {
        throw new UnsupportedOperationException();
    }
}
