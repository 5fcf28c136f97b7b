/*
 * Bridges a BaseTutorial model and the tutorial screen in both directions. Button, page and close
 * events from the activity are forwarded to the tutorial, cast to its listener interface, together
 * with the engine's navigation and analytics managers. The main button and page changes also
 * receive the authentication manager. Page refreshes from the tutorial travel back to the screen
 * through the delegate received in handleSetupCompleted, converted to a UI page on the way.
 */
package com.zaltavik.ondago.engine.navigation;

import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.TutorialPage;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.BaseTutorialUtils;
import com.zaltavik.shared.mobile.application.base.tutorial.BaseTutorialActivity;
import com.zaltavik.shared.mobile.application.base.tutorial.TutorialDelegate;

import java.io.Serializable;

public class BaseTutorialListenerAdapter implements Serializable, BaseTutorialActivity.TutorialActivityListener, BaseTutorial.BaseTutorialDelegate {

    /**
     * Stays null until handleSetupCompleted receives a non-null delegate; refreshes raised before
     * then are dropped.
     */
    private TutorialDelegate delegate;
    private BaseTutorial tutorial;

    public BaseTutorialListenerAdapter(BaseTutorial tutorial)
    {
        this.tutorial = tutorial;
        tutorial.setDelegate(this);
    }

    /**
     * A null delegate keeps the previous one. The adapter re-registers itself on the tutorial each
     * time, so the tutorial points back here even if its delegate was replaced in between.
     */
    @Override
    public void handleSetupCompleted(TutorialDelegate delegate) {
        if (delegate != null)
        {
            this.delegate = delegate;
        }

        this.tutorial.setDelegate(this);
    }

    /**
     * The tutorial must also implement BaseTutorialListener, or this cast and each one below
     * throws ClassCastException on the first event.
     */
    @Override
    public void handleMainActionButtonTouched(int currentPageNumber)
    {
        ((BaseTutorial.BaseTutorialListener) tutorial).handleMainActionButtonTouched(currentPageNumber,
                OndagoApplication.sharedInstance().getEngine().navigationManager(),
                OndagoApplication.sharedInstance().getEngine().analyticsManager(),
                OndagoApplication.sharedInstance().getEngine().authenticationManager());
    }

    @Override
    public void handleLeftActionButtonTouched(int currentPageNumber)
    {
        ((BaseTutorial.BaseTutorialListener) tutorial).handleLeftActionButtonTouched(currentPageNumber,
                OndagoApplication.sharedInstance().getEngine().navigationManager(),
                OndagoApplication.sharedInstance().getEngine().analyticsManager());
    }

    @Override
    public void handleRightActionButtonTouched(int currentPageNumber)
    {
        ((BaseTutorial.BaseTutorialListener) tutorial).handleRightActionButtonTouched(currentPageNumber,
                OndagoApplication.sharedInstance().getEngine().navigationManager(),
                OndagoApplication.sharedInstance().getEngine().analyticsManager());
    }

    @Override
    public void handlePageChanged(int currentPageNumber)
    {
        ((BaseTutorial.BaseTutorialListener) tutorial).handlePageChanged(currentPageNumber,
                OndagoApplication.sharedInstance().getEngine().navigationManager(),
                OndagoApplication.sharedInstance().getEngine().analyticsManager(),
                OndagoApplication.sharedInstance().getEngine().authenticationManager());
    }

    @Override
    public void handleClosed(boolean completed) {
        ((BaseTutorial.BaseTutorialListener) tutorial).handleClosed(completed,
                OndagoApplication.sharedInstance().getEngine().navigationManager(),
                OndagoApplication.sharedInstance().getEngine().analyticsManager());
    }

    /**
     * The tutorial's page is converted with BaseTutorialUtils.toUIPage before it reaches the
     * screen's delegate.
     */
    @Override
    public void refreshCurrentPage(TutorialPage page) {
        if (this.delegate != null)
        {
            this.delegate.refreshCurrentPage(BaseTutorialUtils.toUIPage(page));
        }
    }
}
