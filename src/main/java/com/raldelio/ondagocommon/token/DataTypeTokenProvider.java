package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.Date;
import java.util.List;

/**
 * TokenProvider implementation to resolve all kinds of known data types to their configured, formatted strings
 * @see DateFormatter
 * @see com.raldelio.ondagocommon.resource.ResourceManager#formatDistance(double)
 * @see com.raldelio.ondagocommon.resource.ResourceManager#formatWeight(double)
 * <ul>
 *     <li>[R[distance]]</li>
 *     <li>[R[weight]]</li>
 *     <li>[R[boolean]]</li>
 *     <li>[R[elevation]]</li>
 *     <li>[R[duration]]</li>
 *     <li>[R[date]]</li>
 *     <li>[R[datetime]]</li>
 *     <li>[R[date_time]]</li>
 *     <li>[R[time]]</li>
 *     <li>[R[speed]]</li>
 * </ul>
 *
 * @see ResourceManager
 */
public class DataTypeTokenProvider extends BaseTokenProvider{

    /**
     * '-' and '.' admit signed decimals. The filter rejects forms Double.parseDouble would accept,
     * such as "1e5", "NaN", "Infinity" or values with spaces.
     */
    public static final List<Character> VALID_NUMERIC_CHARACTERS = ArrayUtils.newList('1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '-', '.');
    public static final List<Character> VALID_DATE_CHARACTERS = ArrayUtils.newList('1', '2', '3', '4', '5', '6', '7', '8', '9', '0','-', '/');

    public DataTypeTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager) {
        super(resourceManager, settingsManager);
    }

    @Override
    public String[] getSupportedTokens() {
        // Several names share one format. "datetime" and "date_time" both format as a date-time,
        // and "length", "lenght", "shortdistance" and "short_distance" all format as a short
        // distance.
        return new String[]{"distance", "weight", "boolean", "elevation", "duration", "date", "datetime", "date_time", "time", "speed", "length", "shortdistance", "short_distance", "lenght"};
    }

    /**
     * Null counts as resolvable. A non-null value is resolvable only if it is all numeric
     * characters and parses as a double, or all date characters and DateFormatter parses it to a
     * non-null Date.
     */
    @Override
    public boolean canResolveValue(String value) {
        // only a null, numeric or date value is considered resolvable by this provider
        boolean shouldAttemptToConcise = true;
        if (value != null) {

            // check if the token value might be converted to a numeric value
            shouldAttemptToConcise = true;
            for (int i = 0 ; i < value.length(); i++) {
                char c = value.charAt(i);
                if (!VALID_NUMERIC_CHARACTERS.contains(c)) {
                    shouldAttemptToConcise = false;
                    break;
                }
            }
            if (shouldAttemptToConcise) {
                try {
                    // Parsing here is only a check and its result is discarded. An empty string
                    // fails here and is passed on to the date check.
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    //no double value is given
                    shouldAttemptToConcise = false;
                }
            }

            // if the value cannot be converted to a numeric value, check if it can be converted to a date
            if (!shouldAttemptToConcise) {

                // no numeric value found, check now for a date value
                shouldAttemptToConcise = true;
                // '-' is in both character sets. A value such as "3-4" passes the numeric filter,
                // fails parseDouble, and is then tried as a date.
                for (int i = 0 ; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (!VALID_DATE_CHARACTERS.contains(c)) {
                        shouldAttemptToConcise = false;
                        break;
                    }
                }
                if (shouldAttemptToConcise) {
                    try {
                        Date ochtendStart = DateFormatter.getInstance().parse(value);
                        // A null parse result counts as not a date, the same as a thrown
                        // exception.
                        shouldAttemptToConcise = ochtendStart != null;
                    } catch (Exception e) {
                        //no date value is given, so probably not a date
                        shouldAttemptToConcise = false;
                    }
                }
            }
        }
        return shouldAttemptToConcise;
    }

    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {

        // A null value, or a token name not listed below, returns tokenValue unchanged.
        if (tokenValue != null) {
            // Any failure while parsing for the requested type returns the raw value instead of
            // failing the whole string. A null tokenName is also caught here.
            try {
                if (tokenName.equals("distance")) {
                    double distance = Double.parseDouble(tokenValue);
                    return resourceManager.formatDistance(distance);
                } else if (tokenName.equals("weight")) {
                    double weight = Double.parseDouble(tokenValue);
                    return resourceManager.formatWeight(weight);
                } else if (tokenName.equals("boolean")) {
                    double yesno = Double.parseDouble(tokenValue);
                    // Only a value equal to 1 is true, so "0", "2" and "-1" all format as false.
                    // Text such as "true" fails parsing and is returned raw.
                    return resourceManager.formatBoolean(yesno == 1d);
                } else if (tokenName.equals("date")) {
                    Date date = DateFormatter.getInstance().parse(tokenValue);
                    return resourceManager.formatDate(date);
                } else if (tokenName.equals("datetime") || tokenName.equals("date_time")) {
                    Date date = DateFormatter.getInstance().parse(tokenValue);
                    return resourceManager.formatDateTime(date);
                } else if (tokenName.equals("time")) {
                    Date date = DateFormatter.getInstance().parse(tokenValue);
                    return resourceManager.formatTime(date);
                } else if (tokenName.equals("duration")) {
                    double duration = Double.parseDouble(tokenValue);
                    return resourceManager.formatDuration(duration);
                } else if (tokenName.equals("elevation")) {
                    double elevation = Double.parseDouble(tokenValue);
                    return resourceManager.formatElevation(elevation);
                } else if (tokenName.equals("speed")) {
                    double speed = Double.parseDouble(tokenValue);
                    return resourceManager.formatSpeed(speed);
                } else if (tokenName.equals("length") || tokenName.equals("lenght") || tokenName.equals("shortdistance") || tokenName.equals("short_distance")) {
                    double length = Double.parseDouble(tokenValue);
                    return resourceManager.formatShortDistance(length);
                }
            } catch (Exception e) {
                // this value is not parsable as the requested type so just return whatever value was given
                return tokenValue;
            }
        }

        return tokenValue;
    }
}
