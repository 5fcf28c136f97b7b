/*
 * Turns one banner's JSON map into a Banner, filling each field from its key or from a fixed
 * default. The nested content list is converted with V110BannerContentConverter. The Environment
 * given at construction decides which per-platform ad unit id is kept. Enum fields read a string
 * and parse it with the enum's fromString, and writing a Banner back to JSON throws
 * UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerContent;

import java.util.List;

public class V110BannerConverter extends BaseConverter<Banner> {
    public static final String FIELD_ID = "uid";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_ACTION_URL = "actionUrl";
    public static final String FIELD_ACTION_ALTERNATE_CONTENT = "actionAlternateContent";
    public static final String FIELD_ACTION_TARGET = "actionTarget";
    public static final String FIELD_DURATION_IN_SECONDS = "durationInSeconds";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_VISIBILITY_LOCATION_CENTER = "visibilityLocationCenter";
    public static final String FIELD_VISIBILITY_RADIUS_IN_METERS = "visiblityRadiusInMeters"; // this is not a typo!
    public static final String FIELD_START_DATE = "startDate";
    public static final String FIELD_END_DATE = "endDate";
    public static final String FIELD_ACCESS_CODES = "accessCodes";
    public static final String FIELD_REMOVEABLE_BY_PREMIUM = "removeableByPremium";
    public static final String FIELD_AD_UNIT_ID = "adUnitId";
    public static final String FIELD_PROVIDER = "provider";

    /**
     * Used only for the operating system name that selects the ad unit id.
     */
    private final Environment environment;
    private final V110BannerContentConverter bannerContentConverter;

    public V110BannerConverter(Environment environment) {

        this.environment = environment;
        this.bannerContentConverter = new V110BannerContentConverter();

    }


    @Override
    public Banner convert(JSONMap jsonMap) {

        Banner banner = new Banner();

        banner.setId(getString(jsonMap, FIELD_ID, null));

        // With no type key, the string form of IMAGE is parsed, so the absent case takes the same
        // fromString path as a present value. Action target and provider follow the same pattern
        // with INTERNALBROWSER and PROPRIETARY.
        String bannerTypeStr = getString(jsonMap, FIELD_TYPE, Banner.Type.IMAGE.toString());
        banner.setType(Banner.Type.fromString(bannerTypeStr));

        banner.setActionUrl(getUrlMultiValue(jsonMap, FIELD_ACTION_URL, null));
        banner.setActionAlternateContent(getStringMultiValue(jsonMap, FIELD_ACTION_ALTERNATE_CONTENT, null));

        String actionTargetStr = getString(jsonMap, FIELD_ACTION_TARGET, Banner.ActionTarget.INTERNALBROWSER.toString());
        banner.setActionTarget(Banner.ActionTarget.fromString(actionTargetStr));

        // Defaults when keys are absent: duration 5 seconds, weight 1, no visibility center,
        // radius 0, no start or end date, and not removable by premium.
        banner.setDurationInSeconds(getInt(jsonMap, FIELD_DURATION_IN_SECONDS, 5));

        banner.setWeight(getInt(jsonMap, FIELD_WEIGHT, 1));

        banner.setVisibilityLocationCenter(getLocation(jsonMap, FIELD_VISIBILITY_LOCATION_CENTER, null));

        banner.setVisibilityRadiusInMeters(getInt(jsonMap, FIELD_VISIBILITY_RADIUS_IN_METERS, 0));

        banner.setStartDate(getDate(jsonMap, FIELD_START_DATE, null));

        banner.setEndDate(getDate(jsonMap, FIELD_END_DATE, null));

        banner.setRemoveableByPremium(getBoolean(jsonMap, FIELD_REMOVEABLE_BY_PREMIUM, false));

        String providerStr = getString(jsonMap, FIELD_PROVIDER, Banner.Provider.PROPRIETARY.toString());
        banner.setProvider(Banner.Provider.fromString(providerStr));

        // ad unit ids are keyed by the lower-case operating system name
        JSONMap adUnitId = jsonMap.getMap(FIELD_AD_UNIT_ID);
        if (adUnitId != null) {
            // For an operating system constant named MAC, the id is read under the key mac.
            // Whatever getString returns for that key is stored as is. When adUnitId itself is
            // absent, the setter is not called at all.
            banner.setAdUnitId(adUnitId.getString(environment.operatingSystem().name().toLowerCase()));
        }

        JSONList jsonBannerContentList = jsonMap.getList(FIELD_CONTENT);
        // Content and access codes are set only when their lists are present; otherwise the banner
        // keeps what Banner's constructor gave those fields.
        if (jsonBannerContentList != null) {
            List<BannerContent> bannerContents = bannerContentConverter.convert(jsonBannerContentList);
            banner.setContent(bannerContents);
        }

        JSONList accessCodes = jsonMap.getList(FIELD_ACCESS_CODES);
        if (accessCodes != null) {
            // Access codes are kept as a plain list of strings.
            banner.setAccessCodes(accessCodes.toStringList());
        }

        return banner;

    }

    @Override
    public JSONMap convert(Banner object) {
        throw new UnsupportedOperationException();
    }

}
