package com.raldelio.ondagocommon.application.tutorial.base;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ImageResource;

import java.io.Serializable;
import java.util.List;

/**
 * A guide explaining different parts of the screen in order to help the user learn how to use the different features.
 */
@Deprecated
public abstract class BaseTutorial implements Serializable {

    /**
     * Kept at 1 so serialized tutorials stay readable across compatible field changes; changing it
     * makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cached result of buildPages, null until the first getPages call. It is serialized with the
     * tutorial, so a restored instance keeps its pages and does not build them again.
     */
    private List<TutorialPage> pages;
    /**
     * Transient, so it is null after deserialization and refreshCurrentPage silently does nothing
     * until setDelegate is called again.
     */
    private transient BaseTutorialDelegate delegate;
    /**
     * Tutorial-wide colors; each TutorialPage also carries its own background and tint colors.
     */
    private Color backgroundColor;
    private Color tintColor;
    private ImageResource backgroundImage;

    /**
     * Default constructor.
     */
    public BaseTutorial() {
    }

    /**
     * Non-exposed method which gets called by the current instance in order to refresh the UI of the current page. If
     * the current page is null or there is no delegate then this will not do anything. Otherwise the delegate is
     * asked to refresh the UI of the given page.
     * @param   page    The reference of the page asking to be refreshed
     */
    protected void refreshCurrentPage(TutorialPage page) {
        // Both checks are needed: the delegate can be unset or lost through serialization, and a
        // null page is never forwarded.
        if(page != null && delegate != null) {
            delegate.refreshCurrentPage(page);
        }
    }


    /**
     * Builds the pages on the first call by calling an abstract method which holds logic created by the implementor
     * SDK, and returns the same list on later calls. This method returns a list of all pages of the tutorial.
     * @param	user	A reference to the authenticated user, which might be anonymous
     * @return	List of tutorial pages
     */
    public List<TutorialPage> getPages(AuthenticatedUser user) {
        // Pages are built only once. The user passed on later calls is ignored, so pages that
        // depend on the user do not change after a sign-in. If buildPages returns null, the next
        // call builds again.
        if (pages == null) {
            pages = buildPages(user);
        }

        return pages;
    }

    /**
     * Gets the tint color.
     * @return	Tint color
     */
    public Color getTintColor() {
        return tintColor;
    }

    /**
     * Sets the tint color.
     */
    public void setTintColor(Color tintColor) { this.tintColor = tintColor; }

    /**
     * Gets the background color.
     * @return	Background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Null until setBackgroundImage is called; nothing here falls back to the background color.
     */
    public ImageResource getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Sets the background image
     * @param backgroundImage The background image to set
     */
    public void setBackgroundImage(ImageResource backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * Sets the background color.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets a value that represents an object that gets informed when something happens on different pages
     * @return	Object
     */
    public BaseTutorialDelegate getDelegate(){
        return delegate;
    }

    /**
     * Sets a value that represents an object that gets informed when something happens on different pages
     * @param val	Object to set
     */
    public void setDelegate(BaseTutorialDelegate val){
        delegate = val;
    }

    /**
     * Gets called by getPages. This returns the pages of the tutorial. The implementing SDK will override
     * this method in order to tell the Ondago framework what are the pages available on the tutorial.
     * @param	user	A reference to the authenticated user
     * @return	List of tutorial pages
     */
    protected abstract List<TutorialPage> buildPages(AuthenticatedUser user);

    /**
     * Methods called by the ondago framework, which the implementing SDK can implement in order to detect the
     * displayed page for the current Tutorial object or the button touched
     */
    public interface BaseTutorialListener {
        /**
         * Called when the main action button gets touched
         * @param   currentPageIndex    The index (starting a 0) for the page shown when the user touched the main
         *                              action button
         * @param   navMgr              A reference to the navigation manager which allows handling navigation without
         *                              much effort
         * @param   analyticsMgr        A reference to the analytics manager which allows keeping track of user actions
         * @param   authMgr             A reference to the authentication manager
         */
        void handleMainActionButtonTouched(int currentPageIndex, NavigationManager navMgr, AnalyticsManager analyticsMgr, AuthenticationManager authMgr);

        /**
         * Called when the shown page changes; unlike the button callbacks it also receives the
         * authentication manager.
         */
        void handlePageChanged(int currentPageIndex, NavigationManager navMgr, AnalyticsManager analyticsMgr, AuthenticationManager authMgr);
        /**
         * Called when the page has a left action button and that it gets touched
         * @param   currentPageIndex    The index (starting a 0) for the page shown when the user touched the left
         *                              action button
         * @param   navMgr              A reference to the navigation manager which allows handling navigation without
         *                              much effort
         * @param   analyticsMgr        A reference to the analytics manager which allows keeping track of user actions
         */
        void handleLeftActionButtonTouched(int currentPageIndex, NavigationManager navMgr, AnalyticsManager analyticsMgr);

        /**
         * Called when the page has a right action button and that it gets touched
         * @param   currentPageIndex    The index (starting a 0) for the page shown when the user touched the right
         *                              action button
         * @param   navMgr              A reference to the navigation manager which allows handling navigation without
         *                              much effort
         * @param   analyticsMgr        A reference to the analytics manager which allows keeping track of user actions
         */
        void handleRightActionButtonTouched(int currentPageIndex, NavigationManager navMgr, AnalyticsManager analyticsMgr);

        /**
         * When tutorial gets closed
         * @param   expired             Whether the tutorial is considered expired when closed
         * @param   navMgr              A reference to the navigation manager which allows handling navigation without
         *                              much effort
         * @param   analyticsMgr        A reference to the analytics manager which allows keeping track of user actions
         */
        void handleClosed(boolean expired, NavigationManager navMgr, AnalyticsManager analyticsMgr);
    }

    /**
     * Called by the BaseTutorial when something on different pages happens and that it needs to get informed by the
     * SDK
     */
    public interface BaseTutorialDelegate {
        /**
         * Gets called when the UI of the current page needs to be refreshed
         * @param   page    The reference of the page which wants to have its UI refreshed
         */
        void refreshCurrentPage(TutorialPage page);
    }

}
