/*
 * Converts disclaimers to and from JSON maps. The nested content-URL map goes to an
 * external-resource converter, which is built once from the API base path given at construction
 * and serves both directions. The remaining fields are plain or multi-language strings copied as
 * they are.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Disclaimer;

public class V2DisclaimerConverter extends BaseConverter<Disclaimer> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_CONTENT_URL = "contentUrl";
    public static final String FIELD_AGREE_EXPLANATION = "agreeExplanation";
    public static final String FIELD_AGREE_BUTTON_LABEL = "agreeButtonLabel";
    public static final String FIELD_FREQUENCY = "frequency";

    /**
     * Created in the constructor from basePathToAPI and used by both convert methods for the
     * contentUrl entry.
     */
    private final V2ExternalResourceConverter externalResourceConverter;

    public V2DisclaimerConverter(String basePathToAPI) {
        this.externalResourceConverter = new V2ExternalResourceConverter(basePathToAPI);
    }

    @Override
    public Disclaimer convert(JSONMap json) {
        Disclaimer disclaimer = new Disclaimer();
        disclaimer.setId(getString(json, FIELD_ID, null));
        // contentUrl is optional. Without a nested map the setter is never called, so the
        // disclaimer keeps whatever content URL it was created with.
        JSONMap contentUrlJson = json.getMap(FIELD_CONTENT_URL);
        if (contentUrlJson != null) disclaimer.setContentUrl(externalResourceConverter.convert(contentUrlJson));
        disclaimer.setAgreeExplanation(getStringMultiValue(json, FIELD_AGREE_EXPLANATION, null));
        disclaimer.setAgreeButtonLabel(getStringMultiValue(json, FIELD_AGREE_BUTTON_LABEL, null));
        // An absent frequency reads as "once". Unlike the boolean defaults elsewhere, "once" is
        // still written back, because the write side only tests for null.
        disclaimer.setFrequency(getString(json, FIELD_FREQUENCY, "once"));
        return disclaimer;
    }

    @Override
    public JSONMap convert(Disclaimer disclaimer) {
        JSONMap json = new SimpleJSONMap();
        if (disclaimer.getId() != null) json.put(FIELD_ID, disclaimer.getId());
        if (disclaimer.getContentUrl() != null) json.put(FIELD_CONTENT_URL, externalResourceConverter.convert(disclaimer.getContentUrl()));
        if (disclaimer.getAgreeExplanation() != null) json.put(FIELD_AGREE_EXPLANATION, disclaimer.getAgreeExplanation().toJSONMap());
        if (disclaimer.getAgreeButtonLabel() != null) json.put(FIELD_AGREE_BUTTON_LABEL, disclaimer.getAgreeButtonLabel().toJSONMap());
        if (disclaimer.getFrequency() != null) json.put(FIELD_FREQUENCY, disclaimer.getFrequency());
        return json;
    }
}
