/*
 * Holds the settings of a disclaimer: where its content comes from, localized agree text and
 * button label, an id, and a frequency string. It is a serializable bean with null-safe equals and
 * hashCode over all five fields. Nothing here checks the frequency, so any string can be set.
 */
package com.raldelio.ondagocommon.model;

import java.io.Serializable;

public class Disclaimer implements Serializable {

    /**
     * A fixed version id, so serialized instances stay readable as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These strings match the values of the Frequency enum one for one, so Frequency.fromString
     * can turn a stored frequency into an enum constant.
     */
    public final static String FREQUENCY_ALWAYS = "always"; // always visible
    public final static String FREQUENCY_ONCE = "once";

    public final static String FREQUENCY_ONCE_A_MINUTE = "onceAMinute";
    public final static String FREQUENCY_ONCE_AN_HOUR = "onceAnHour";
    public final static String FREQUENCY_ONCE_A_DAY = "onceADay";
    public final static String FREQUENCY_ONCE_A_MONTH = "onceAMonth";
    public final static String FREQUENCY_ONCE_A_WEEK = "onceAWeek";

    private ExternalResource contentUrl;
    private MultiValue<String> agreeExplanation;
    private MultiValue<String> agreeButtonLabel;
    /**
     * Holds one of the FREQUENCY_ constants by convention; a null or unknown value is stored
     * unchanged.
     */
    private String frequency;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ExternalResource getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(ExternalResource contentUrl) {
        this.contentUrl = contentUrl;
    }

    public MultiValue<String> getAgreeExplanation() {
        return agreeExplanation;
    }

    public void setAgreeExplanation(MultiValue<String> agreeExplanation) {
        this.agreeExplanation = agreeExplanation;
    }

    public MultiValue<String> getAgreeButtonLabel() {
        return agreeButtonLabel;
    }

    public void setAgreeButtonLabel(MultiValue<String> agreeButtonLabel) {
        this.agreeButtonLabel = agreeButtonLabel;
    }

    public String getFrequency() {
        return frequency;
    }

    /**
     * Accepts any string; Frequency.fromString returns null for values that are not among the
     * constants.
     */
    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0 here, which matches equals treating two nulls as equal.
        result = prime * result + ((agreeButtonLabel == null) ? 0 : agreeButtonLabel.hashCode());
        result = prime * result + ((agreeExplanation == null) ? 0 : agreeExplanation.hashCode());
        result = prime * result + ((contentUrl == null) ? 0 : contentUrl.hashCode());
        result = prime * result + ((frequency == null) ? 0 : frequency.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Disclaimer other = (Disclaimer) obj;
        // Each field is compared null-safely in the same order that hashCode uses.
        if (agreeButtonLabel == null) {
            if (other.agreeButtonLabel != null) return false;
        } else if (!agreeButtonLabel.equals(other.agreeButtonLabel)) return false;
        if (agreeExplanation == null) {
            if (other.agreeExplanation != null) return false;
        } else if (!agreeExplanation.equals(other.agreeExplanation)) return false;
        if (contentUrl == null) {
            if (other.contentUrl != null) return false;
        } else if (!contentUrl.equals(other.contentUrl)) return false;
        if (frequency == null) {
            if (other.frequency != null) return false;
        } else if (!frequency.equals(other.frequency)) return false;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }
}
