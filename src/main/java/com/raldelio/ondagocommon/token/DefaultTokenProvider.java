package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;

/**
 * Default implementation of a {@link TokenProvider} resolving the token from the {@link TokenDataObject},
 * either as its string value or as a {@link MultiValue} translated by the {@link ResourceManager}.
 *
 * @see ResourceManager
 * @see BaseTokenProvider
 */
public class DefaultTokenProvider extends BaseTokenProvider {

    public DefaultTokenProvider(ResourceManager resourceManager, SettingsManager settingsManager) {
        super(resourceManager, settingsManager);
    }

    @Override
    public String[] getSupportedTokens() {
        // Supports no named tokens, the same as the base class.
        return super.getSupportedTokens();
    }

    @Override
    public String resolveTextToken(TokenDataObject tokenDataObject, String tokenName, String tokenParameter, String tokenValue) {
        if (tokenDataObject != null) {
            // A string value takes precedence. Only when it is null is the raw value tried as a
            // MultiValue.
            String strValue = tokenDataObject.getTokenStringValue(tokenName);
            if (strValue != null) {
                return strValue;
            }
            Object value = tokenDataObject.getTokenValue(tokenName);
            try {
                // A value that is not a MultiValue fails this cast, and the incoming tokenValue is
                // returned instead.
                MultiValue multiValue = (MultiValue) value;
                return resourceManager.getString(multiValue);
            } catch (Exception e) {
                // this value cannot be resolved as a MultiValue so just return whatever value was given
                return tokenValue;
            }
        }
        return tokenValue;
    }
}
