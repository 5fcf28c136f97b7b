package com.raldelio.ondagocommon.token;

import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * Parameter of {@link TokenResolver}: the data holder from where the values of the tokens are taken.
 */
public interface TokenDataObject {

    /**
     * @return the identifier of the underlying data, or null if it has none
     */
    String getId();

    String getType();

    MultiValue<String> getName();

    MultiValue<String> getSummary();

    MultiValue<String> getLabel();

    Info getInfoById(String id);

    /**
     * @return the raw value of the given token, or null if the data has no such value
     */
    Object getTokenValue(String tokenName);

    /**
     * @return the value of the given token as a String, or null if the data has no such value
     */
    String getTokenStringValue(String tokenName);
}
