/*
 * Resolves position tokens from the GPSManager's last known fix. These are a "latitude, longitude"
 * pair, a WKT point, latitude or longitude alone, altitude formatted as an elevation, and accuracy
 * formatted as a distance. Coordinates are rounded to six decimals by roundToDigit. With no fix,
 * no location for a coordinate token, or an unknown token name, control reaches the
 * BaseTokenProvider fallback, which returns the given tokenValue.
 */
package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

/**
 * TokenProvider implementation to parse all kinds of position info
 * @see ResourceManager
 */
public class GPSInfoTokenProvider extends BaseTokenProvider {

    public static final String TOKEN_USER_LOCATION = "userLocation";
    public static final String TOKEN_WKT_USER_LOCATION = "wktUserLocation";
    public static final String TOKEN_USER_LATITUDE = "userLatitude";
    public static final String TOKEN_USER_LONGITUDE = "userLongitude";
    public static final String TOKEN_USER_ALTITUDE = "userAltitude";
    public static final String TOKEN_GPS_ACCURACY = "gpsAccuracy";
    private final GPSManager gpsManager;

    public GPSInfoTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager, GPSManager gpsManager) {
        super(resourceManager, settingsManager);
        this.gpsManager = gpsManager;
    }

    @Override
    public String[] getSupportedTokens() {
        return new String[]{TOKEN_USER_LOCATION, TOKEN_WKT_USER_LOCATION, TOKEN_USER_LATITUDE, TOKEN_USER_LONGITUDE, TOKEN_USER_ALTITUDE, TOKEN_GPS_ACCURACY};
    }

    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {

        // Read on every call, so each resolution reflects the latest fix rather than one cached in
        // this provider.
        GPSLocation gpsState = gpsManager.getLastKnownLocation();
        if (gpsState != null) {

            if (TOKEN_USER_LOCATION.equals(tokenName)) {
                // return the user's current location as a latitude and longitude combination
                Location location = gpsState.getLocation();
                if (location != null) {
                    // Example: latitude 52.1234567 and longitude 4.9876543 give "52.123457,
                    // 4.987654".
                    return roundToDigit(location.getLatitude(), 6) + ", " + roundToDigit(location.getLongitude(), 6);
                }
            } else if (TOKEN_WKT_USER_LOCATION.equals(tokenName)) {
                // return the user's current location as a latitude and longitude combination in the WKT format: POINT(longitude latitude)
                Location location = gpsState.getLocation();
                if (location != null) {
                    // WKT puts longitude before latitude, so the same fix gives "POINT(4.987654
                    // 52.123457)".
                    return "POINT(" + roundToDigit(location.getLongitude(), 6) + " " + roundToDigit(location.getLatitude(), 6) + ")";
                }
            } else if (TOKEN_USER_LATITUDE.equals(tokenName)) {
                // return the user's current latitude
                Location location = gpsState.getLocation();
                if (location != null) {
                    return roundToDigit(location.getLatitude(), 6);
                }
            } else if (TOKEN_USER_LONGITUDE.equals(tokenName)) {
                // return the user's current longitude
                Location location = gpsState.getLocation();
                if (location != null) {
                    return roundToDigit(location.getLongitude(), 6);
                }
            } else if (TOKEN_USER_ALTITUDE.equals(tokenName)) {
                // return the user's current altitude
                double altitude = gpsState.getAltitude();
                // Altitude and accuracy come from the fix itself, not from getLocation(), so they
                // resolve even when the location is null.
                return resourceManager.formatElevation(altitude);
            } else if (TOKEN_GPS_ACCURACY.equals(tokenName)) {
                // return the current GPS accuracy
                double accuracy = gpsState.getAccuracy();
                return resourceManager.formatDistance(accuracy);
            }
        }

        return super.resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }

    /**
     * Scales by 10^decimals, rounds half up to a long with Math.round, then divides back. Example:
     * 52.1234567 with 6 gives 52123456.7, then 52123457, then 52.123457. Double.toString drops
     * trailing zeros, so 4.5 stays "4.5", and it prints values below 0.001 in exponent form.
     */
    private String roundToDigit(double value, int decimalsAfterComma) {
        return Double.toString((double) Math.round(value * Math.pow(10.0d, decimalsAfterComma)) / Math.pow(10.0d, decimalsAfterComma));
    }
}
