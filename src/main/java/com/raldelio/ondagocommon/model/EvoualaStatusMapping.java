package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;

import java.util.List;

/**
 * Maps a status to a style and legend text. equals and hashCode compare statusId, the two ages,
 * styleId, statusString and stylePredicates. predicate and visibleInLegend take no part.
 */
public class EvoualaStatusMapping {

    private int statusId;
    /**
     * Both ages are 0 until set.
     */
    private int minHistAge;
    private int maxHistAge;
    private String styleId;
    /**
     * Defaults to true, so a mapping appears in the legend unless turned off.
     */
    private boolean visibleInLegend = true;
    private MultiValue<String> statusString;

    private Predicate predicate;

    /*
     * This expresses that several predicates work together over an object's attributes. One matching predicate's style is then taken to apply the style.
     */
    @Deprecated
    private List<StylePredicate> stylePredicates;

    public boolean isVisibleInLegend() {
        return visibleInLegend;
    }
    public void setVisibleInLegend(final boolean visibleInLegend) {
        this.visibleInLegend = visibleInLegend;
    }
    public int getStatusId() {
        return statusId;
    }
    public void setStatusId(final int statusId) {
        this.statusId = statusId;
    }
    public int getMinHistAge() {
        return minHistAge;
    }
    public void setMinHistAge(final int minHistAge) {
        this.minHistAge = minHistAge;
    }
    public int getMaxHistAge() {
        return maxHistAge;
    }
    public void setMaxHistAge(final int maxHistAge) {
        this.maxHistAge = maxHistAge;
    }
    public String getStyleId() {
        return styleId;
    }
    /**
     * Support for stylePredicates.
     *
     * @param dataObject the data object that the style predicates need in order to determine whether to return
     *                   {@link #getStyleId() the default style ID} or one from the {@link #getStylePredicates() style predicates} whose
     *                   {@link StylePredicate#getFilterPredicate() filter predicate} returns true when evaluated
     *                   against the <code>dataObject</code>
     * @return the style ID to apply; either {@link #getStyleId()} or the style ID of one of the style predicates resulting in
     *         <code>true</code> when evaluated for the <code>dataObject</code>
     */
    public String getStyleId(JSONList dataObject) {
        // Example: with predicates [A, B] both true for the object, A's style is returned. With no
        // match, a null object or no predicates, the default styleId is returned.
        String result = this.styleId;
        if (dataObject != null && stylePredicates != null) {
            for (StylePredicate p : stylePredicates) {
                // Evaluated through the shared PredicateProcessor instance.
                if (PredicateProcessor.getInstance().isTrueForValue(p.getFilterPredicate(), dataObject)) {
                    // The first match wins even if its style ID is null, so list order decides the
                    // result.
                    result = p.getStyleId();
                    break;
                }
            }
        }
        return result;
    }
    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }
    public MultiValue<String> getStatusString() {
        return statusString;
    }
    public void setStatusString(MultiValue<String> statusString) {
        this.statusString = statusString;
    }
    public Predicate getPredicate() {
        return predicate;
    }
    public void setPredicate(final Predicate predicate) {
        this.predicate = predicate;
    }
    @Deprecated
    public List<StylePredicate> getStylePredicates() {
        return stylePredicates;
    }
    @Deprecated
    public void setStylePredicates(List<StylePredicate> stylePredicates) {
        this.stylePredicates = stylePredicates;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final EvoualaStatusMapping that = (EvoualaStatusMapping) obj;
        if (statusId != that.statusId) return false;
        if (minHistAge != that.minHistAge) return false;
        if (maxHistAge != that.maxHistAge) return false;
        if (styleId != null ? !styleId.equals(that.styleId) : that.styleId != null) return false;
        if (statusString != null ? !statusString.equals(that.statusString) : that.statusString != null) return false;
        return stylePredicates != null ? stylePredicates.equals(that.stylePredicates) : that.stylePredicates == null;

    }

    @Override
    public int hashCode() {
        int result = statusId;
        result = 31 * result + minHistAge;
        result = 31 * result + maxHistAge;
        result = 31 * result + (styleId != null ? styleId.hashCode() : 0);
        result = 31 * result + (statusString != null ? statusString.hashCode() : 0);
        result = 31 * result + (stylePredicates != null ? stylePredicates.hashCode() : 0);
        return result;
    }
}
