package com.raldelio.ondagocommon.ui.control;

/**
 * This interface represents a <em>search text field</em> control with the following capabilities:
 * <ul>
 * <li>Allows the user to enter a search keywords</li>
 * <li>Device specific searching features</li>
 * <li>Monitors when the search keywords change (i.e. text changed, event)</li>
 * </ul>
 */
@Deprecated
public interface SearchControl extends TextInputControl {

    /**
     * Returns the search text entered by user
     *
     * @return the search text entered by user
     */
    String emptyResearch();

    /**
     * Returns whether the search text field is empty
     *
     * @return whether the search text field is empty
     */
    boolean isEmpty();

    /**
     * Called by the framework to notify that the user has started a search (which results usually should be displayed)
     *
     * @param searchText the search text
     */
    void submitText(String searchText);
}
