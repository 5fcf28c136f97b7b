/*
 * Turns a JSON response envelope into a TrailHubActivitySummary. It first checks the top-level
 * status and then descends into the records map. From there it copies each known key onto the
 * model through the inherited getString, getInt, getFloat and getDate helpers, each with a fixed
 * default. Only the JSON-to-model direction works; the reverse direction throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;

public class V110TrailHubActivitySummaryConverter extends BaseConverter<TrailHubActivitySummary> {

    /**
     * Key of the top-level status string; a summary is built only when its value is exactly the
     * string "200".
     */
    public static final String FIELD_STATUS = "status";

    /**
     * Key of the nested map that holds every other key read in convert, so the remaining constants
     * are looked up inside records and not at the top level.
     */
    public static final String FIELD_RECORDS = "records";

    public static final String FIELD_ACCOMODATION_MAP_URL = "accommodationmapURL";

    public static final String FIELD_ACTIVITY_NAME = "activityName";

    public static final String FIELD_ALERT_INFO = "alertInfo";

    public static final String FIELD_ALERT_INFO_URL = "alertInfoUrl";

    public static final String FIELD_BUY_PASS_URL = "buypassURL";

    public static final String FIELD_CAUTION_TRAILS = "cautionTrails";

    public static final String FIELD_CLOSE_TRAILS = "closeTrails";

    public static final String FIELD_COUNTRY_NAME = "countryName";

    public static final String FIELD_FACEBOOK_URL = "facebookURL";

    public static final String FIELD_FOOD_MAP_URL = "foodmapURL";

    public static final String FIELD_LOOP_TRAIL_PICK_OF_DAY = "loop_trailPickofDay";

    public static final String FIELD_OPEN_LENGTH = "openLength";

    public static final String FIELD_OPEN_MEASURE = "openMeasure";

    /**
     * This value is read as a string, so the percentage is kept as whatever text the payload holds
     * and is not parsed into a number.
     */
    public static final String FIELD_OPEN_TRAIL_PERCENTAGE = "openTrailPercentage";

    public static final String FIELD_OPEN_TRAILS = "openTrails";

    public static final String FIELD_ORGANIZATION_NAME = "orgName";

    public static final String FIELD_ORGANIZATION_STATUS = "orgStatus";

    public static final String FIELD_PRIMARY_SURFACE_CONDITION = "primarySurfaceCondition";

    public static final String FIELD_REGION_NAME = "regionName";

    public static final String FIELD_SNOW_BASE_DEPTH = "snowBaseDepth";

    public static final String FIELD_SNOW_LAST_AMOUNT = "snowLastAmount";

    /**
     * The only key read through getDate; it stays null when absent.
     */
    public static final String FIELD_SNOW_LAST_DATE = "snowLastDate";

    public static final String FIELD_SNOW_MEASURE = "snowMeasure";

    public static final String FIELD_SNOW_NEW_TODAY = "snowNewToday";

    public static final String FIELD_SNOW_PAST_24_HR = "snowPast24hr";

    public static final String FIELD_SNOW_PAST_48_HR = "snowPast48hr";

    public static final String FIELD_SNOW_PAST_7_DAYS = "snowPast7days";

    public static final String FIELD_SNOW_SEASON_TOTAL = "snowSeasonTotal";

    public static final String FIELD_STATE_NAME = "stateName";

    public static final String FIELD_TOTAL_TRAILS = "totalTrails";

    public static final String FIELD_TOWN_NAME = "townName";

    public static final String FIELD_TRAIL_MAP_URL = "trailmapURL";

    public static final String FIELD_TWITTER_URL = "twitterURL";

    public static final String FIELD_WEB_SITE_URL = "websiteURL";

    public static final String FIELD_MESSAGE = "message";


    /**
     * Returns null in two cases: the status is missing or is anything other than "200", or the
     * status is "200" but there is no records map. For example,
     * {"status":"200","records":{"openTrails":12,"townName":"X"}} gives a summary with openTrails
     * 12 and townName X, while every other string and the date stay null and every other count and
     * measurement stays 0.
     */
    @Override
    public TrailHubActivitySummary convert(JSONMap jsonObject) {
        String status = getString(jsonObject, FIELD_STATUS, null);
        // Calling equals on the literal keeps a missing status, read as null, on the null-return
        // path instead of throwing.
        if ("200".equals(status)) {
            JSONMap records = jsonObject.getMap(FIELD_RECORDS);
            if (records != null) {
                TrailHubActivitySummary trailHubActivitySummary = new TrailHubActivitySummary();
                trailHubActivitySummary.setAccomodationMapURL(getString(records, FIELD_ACCOMODATION_MAP_URL, null));
                trailHubActivitySummary.setActivityName(getString(records, FIELD_ACTIVITY_NAME, null));
                trailHubActivitySummary.setAlertInfo(getString(records, FIELD_ALERT_INFO, null));
                trailHubActivitySummary.setAlertInfoUrl(getString(records, FIELD_ALERT_INFO_URL, null));
                trailHubActivitySummary.setBuyPassURL(getString(records, FIELD_BUY_PASS_URL, null));
                // Absent counts default to 0, so a missing count cannot be told apart from a
                // reported zero.
                trailHubActivitySummary.setCautionTrails(getInt(records, FIELD_CAUTION_TRAILS, 0));
                trailHubActivitySummary.setCloseTrails(getInt(records, FIELD_CLOSE_TRAILS, 0));
                trailHubActivitySummary.setCountryName(getString(records, FIELD_COUNTRY_NAME, null));
                trailHubActivitySummary.setFacebookURL(getString(records, FIELD_FACEBOOK_URL, null));
                trailHubActivitySummary.setFoodMapURL(getString(records, FIELD_FOOD_MAP_URL, null));
                trailHubActivitySummary.setLoopTrailPickOfDay(getString(records, FIELD_LOOP_TRAIL_PICK_OF_DAY, null));
                // Absent lengths and snow amounts default to 0.0f; the measure strings beside them
                // are stored as given, and no conversion is applied to the numbers.
                trailHubActivitySummary.setOpenLength(getFloat(records, FIELD_OPEN_LENGTH, 0.0f));
                trailHubActivitySummary.setOpenMeasure(getString(records, FIELD_OPEN_MEASURE, null));
                trailHubActivitySummary.setOpenTrailPercentage(getString(records, FIELD_OPEN_TRAIL_PERCENTAGE, null));
                trailHubActivitySummary.setOpenTrails(getInt(records, FIELD_OPEN_TRAILS, 0));
                trailHubActivitySummary.setOrganizationName(getString(records, FIELD_ORGANIZATION_NAME, null));
                trailHubActivitySummary.setOrganizationStatus(getString(records, FIELD_ORGANIZATION_STATUS, null));
                trailHubActivitySummary.setPrimarySurfaceCondition(getString(records, FIELD_PRIMARY_SURFACE_CONDITION, null));
                trailHubActivitySummary.setRegionName(getString(records, FIELD_REGION_NAME, null));
                trailHubActivitySummary.setSnowBaseDepth(getFloat(records, FIELD_SNOW_BASE_DEPTH, 0.0f));
                trailHubActivitySummary.setSnowLastAmount(getFloat(records, FIELD_SNOW_LAST_AMOUNT, 0.0f));
                trailHubActivitySummary.setSnowLastDate(getDate(records, FIELD_SNOW_LAST_DATE, null));
                trailHubActivitySummary.setSnowMeasure(getString(records, FIELD_SNOW_MEASURE, null));
                trailHubActivitySummary.setSnowNewToday(getFloat(records, FIELD_SNOW_NEW_TODAY, 0.0f));
                trailHubActivitySummary.setSnowPast24Hr(getFloat(records, FIELD_SNOW_PAST_24_HR, 0.0f));
                trailHubActivitySummary.setSnowPast48Hr(getFloat(records, FIELD_SNOW_PAST_48_HR, 0.0f));
                trailHubActivitySummary.setSnowPast7Days(getFloat(records, FIELD_SNOW_PAST_7_DAYS, 0.0f));
                trailHubActivitySummary.setSnowSeasonTotal(getFloat(records, FIELD_SNOW_SEASON_TOTAL, 0.0f));
                trailHubActivitySummary.setStateName(getString(records, FIELD_STATE_NAME, null));
                trailHubActivitySummary.setTotalTrails(getInt(records, FIELD_TOTAL_TRAILS, 0));
                trailHubActivitySummary.setTownName(getString(records, FIELD_TOWN_NAME, null));
                trailHubActivitySummary.setTrailmapURL(getString(records, FIELD_TRAIL_MAP_URL, null));
                trailHubActivitySummary.setTwitterURL(getString(records, FIELD_TWITTER_URL, null));
                trailHubActivitySummary.setWebSiteURL(getString(records, FIELD_WEB_SITE_URL, null));
                return trailHubActivitySummary;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Writing a summary back to JSON is not supported: this method always throws
     * UnsupportedOperationException.
     */
    @Override
    public JSONMap convert(TrailHubActivitySummary object) {
        throw new UnsupportedOperationException();
    }
}
