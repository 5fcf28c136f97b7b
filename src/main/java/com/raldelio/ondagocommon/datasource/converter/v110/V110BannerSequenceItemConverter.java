/*
 * Reads one banner sequence step from JSON: its kind, transition, target banner id and delay, loop
 * count, nested steps, and a pool of banner ids for random choice. Steps under loopThroughItems
 * are converted by this same converter, so a sequence forms a tree whose every level gets the same
 * defaults. Private helpers parse the type and transition names, turning unknown names into a
 * default instead of failing. Writing back to JSON throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BannerSequenceItem;

import java.util.List;

public class V110BannerSequenceItemConverter extends BaseConverter<BannerSequenceItem> {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TRANSITION = "transition";
    public static final String FIELD_SHOW_BANNER_ID = "showBannerId";
    public static final String FIELD_SHOW_BANNER_DELAY_IN_SECONDS = "showBannerDelayInSeconds";
    public static final String FIELD_LOOP_COUNT = "loopCount";
    public static final String FIELD_LOOP_THROUGH_ITEMS = "loopThroughItems";
    public static final String FIELD_CHOOSE_RANDOM_BANNERS_IN_IDS = "chooseRandomBannersInIds";


    @Override
    public BannerSequenceItem convert(JSONMap jsonMap) {

        BannerSequenceItem sequenceItem = new BannerSequenceItem();

        sequenceItem.setType(getItemType(jsonMap));
        sequenceItem.setTransition(getTransition(jsonMap));
        sequenceItem.setShowBannerId(getString(jsonMap, FIELD_SHOW_BANNER_ID, null));
        // Defaults: a 5 second delay and a loop count of 0 when the keys are absent. showBannerId
        // stays null.
        sequenceItem.setShowBannerDelayInSeconds(getInt(jsonMap, FIELD_SHOW_BANNER_DELAY_IN_SECONDS, 5));
        sequenceItem.setLoopCount(getInt(jsonMap, FIELD_LOOP_COUNT, 0));

        // nested sequence items are converted recursively
        JSONList loopThroughItemsJson = jsonMap.getList(FIELD_LOOP_THROUGH_ITEMS);
        if (loopThroughItemsJson != null) {
            // Nesting depth follows the input JSON, and each nested step is built exactly like a
            // top-level one.
            List<BannerSequenceItem> sequenceItems = convert(loopThroughItemsJson);
            sequenceItem.setLoopThroughItems(sequenceItems);
        }

        JSONList chooseRandomBannersInIdsJson = jsonMap.getList(FIELD_CHOOSE_RANDOM_BANNERS_IN_IDS);
        if (chooseRandomBannersInIdsJson != null) {
            // The ids are kept as strings for the random pick.
            sequenceItem.setChooseRandomBannerInIds(chooseRandomBannersInIdsJson.toStringList());
        }

        return sequenceItem;
    }

    @Override
    public JSONMap convert(BannerSequenceItem object) {
        throw new UnsupportedOperationException();
    }

    /**
     * The transition name must match a constant exactly, case included. A missing key, or any name
     * that valueOf rejects, yields SCROLL_FROM_RIGHT.
     */
    private BannerSequenceItem.BannerTransition getTransition(JSONMap jsonMap) {

        BannerSequenceItem.BannerTransition defaultTransition = BannerSequenceItem.BannerTransition.SCROLL_FROM_RIGHT;

        String typeStr = getString(jsonMap, FIELD_TRANSITION, null);
        // The null check keeps valueOf from being called with null, which would throw
        // NullPointerException rather than the IllegalArgumentException caught below.
        if (typeStr != null) {
            try {
                defaultTransition = BannerSequenceItem.BannerTransition.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                defaultTransition = BannerSequenceItem.BannerTransition.SCROLL_FROM_RIGHT;
            }
        }

        return defaultTransition;

    }


    /**
     * Input names are upper-cased before matching, so show_banner and Show_Banner both give
     * SHOW_BANNER. Absent or unmatched names also give SHOW_BANNER.
     */
    private BannerSequenceItem.BannerSequenceItemType getItemType(JSONMap jsonMap) {
        BannerSequenceItem.BannerSequenceItemType defaultType = BannerSequenceItem.BannerSequenceItemType.SHOW_BANNER;

        String typeStr = getString(jsonMap, FIELD_TYPE, null);

        if (typeStr != null) {
            try {
                defaultType = BannerSequenceItem.BannerSequenceItemType.valueOf(typeStr.toUpperCase()); // enums are all in upper case
            } catch (IllegalArgumentException e) {
                // assign default type
                defaultType = BannerSequenceItem.BannerSequenceItemType.SHOW_BANNER;
            }
        }

        return defaultType;
    }
}
