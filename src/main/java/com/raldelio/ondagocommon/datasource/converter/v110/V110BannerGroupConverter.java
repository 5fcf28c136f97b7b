/*
 * Builds a BannerGroup from JSON. One V110BannerConverter converts the public and private banner
 * lists, and V110BannerSequenceItemConverter converts the sequence items. Display settings are
 * then read from the map. Both banner lists end up in a single list on the group, and the
 * JSON-writing direction throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerGroup;

import java.util.ArrayList;
import java.util.List;

public class V110BannerGroupConverter extends BaseConverter<BannerGroup> {

    public static final String FIELD_BANNERS = "banners";
    public static final String FIELD_PRIVATE_BANNERS = "privateBanners";
    public static final String FIELD_SEQUENCE_ITEMS = "sequenceItems";
    public static final String FIELD_AUTO_LOOP = "autoLoop";
    public static final String FIELD_AUTO_SCROLL = "autoScroll";
    public static final String FIELD_NB_MAX_VISIBLE_BANNERS = "nbMaxVisibleBanners";
    public static final String FIELD_HEIGHT_IN_DPI = "heightInDPI";

    private V110BannerConverter bannerConverter;
    private V110BannerSequenceItemConverter sequenceItemConverter;

    public V110BannerGroupConverter(Environment environment) {
        // The Environment is passed on to the banner converter, where it selects each banner's ad
        // unit id.
        bannerConverter = new V110BannerConverter(environment);
        sequenceItemConverter = new V110BannerSequenceItemConverter();
    }

    @Override
    public BannerGroup convert(JSONMap jsonMap) {
        BannerGroup group = new BannerGroup();

        // Public banners are added first, then private ones. With 2 banners and 1 private banner,
        // the group holds 3, and the private one is last. When both keys are missing, the group
        // gets an empty list, never null.
        List<Banner> allBanners = new ArrayList<Banner>();
        JSONList bannersJson = getList(jsonMap, FIELD_BANNERS, null);
        if (bannersJson != null) {
            allBanners.addAll(bannerConverter.convert(bannersJson));
        }
        JSONList privateBannersJson = getList(jsonMap, FIELD_PRIVATE_BANNERS, null);
        if (privateBannersJson != null) {
            allBanners.addAll(bannerConverter.convert(privateBannersJson));
        }
        group.setBanners(allBanners);

        JSONList sequenceItemsJson = getList(jsonMap, FIELD_SEQUENCE_ITEMS, null);
        if (sequenceItemsJson != null) {
            // Sequence items are set only when the key exists; otherwise the group keeps its
            // default.
            group.setSequenceItems(sequenceItemConverter.convert(sequenceItemsJson));
        }

        // default is autoloop = TRUE
        group.setAutoLoop(getBoolean(jsonMap, FIELD_AUTO_LOOP, true));

        // default is autoscroll = TRUE
        group.setAutoScroll(getBoolean(jsonMap, FIELD_AUTO_SCROLL, true));

        // A missing maximum visible count reads as 0.
        group.setNbMaxVisibleBanners(getInt(jsonMap, FIELD_NB_MAX_VISIBLE_BANNERS, 0));

        // Height defaults to -1, so a missing key stays distinguishable from an explicit 0 in the
        // data.
        group.setHeightInDPI(getInt(jsonMap, FIELD_HEIGHT_IN_DPI, -1));


        return group;
    }

    @Override
    public JSONMap convert(BannerGroup object) {
        throw new UnsupportedOperationException();
    }

}
