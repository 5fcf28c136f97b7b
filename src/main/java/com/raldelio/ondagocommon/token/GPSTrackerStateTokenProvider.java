/*
 * Exposes each field of the GPSTracker's current state as a token. The supported names are the
 * keys of the state's JSON form, and resolving a name returns that field's value as text. Both
 * methods read the state anew on each call, so the token set follows the tracker.
 */
package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.gps.tracker.GPSTrackerState;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * TokenProvider implementation to parse all GPSTrackerState fields
 * @see ResourceManager
 */
public class GPSTrackerStateTokenProvider extends BaseTokenProvider {

    private final GPSTracker gpsTracker;

    public GPSTrackerStateTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager, GPSTracker gpsTracker) {
        super(resourceManager, settingsManager);
        this.gpsTracker = gpsTracker;
    }

    @Override
    public String[] getSupportedTokens() {
        GPSTrackerState state = gpsTracker.getState();
        if (state != null) {
            // Keys are copied to a list so toArray can fill an array of exactly that size. With no
            // state, the base provider's empty list applies.
            List<String> fields = new ArrayList<>(state.toJSON().keySet());
            String[] supportedTokens = new String[fields.size()];
            return fields.toArray(supportedTokens);
        }
        return super.getSupportedTokens();
    }

    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        GPSTrackerState state = gpsTracker.getState();
        if (state != null && state.hasField(tokenName)) {
            Object value = state.get(tokenName);
            if (value != null) {
                return value.toString();
            }
            // A known field holding null resolves to null, not to tokenValue; only unknown names
            // or a missing state reach the base fallback.
            return null;
        }
        return super.resolveTextToken(tokenDataObject, tokenName, tokenParameter, tokenValue);
    }
}
