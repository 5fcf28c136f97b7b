/*
 * Builds a four-page opening tutorial (welcome, offline use, paid plan, follow us) and reacts to
 * the touches and page changes reported through the BaseTutorial listener. The page order set in
 * buildPages must match the index constants, because every handler chooses its action by comparing
 * the page index with them. Handlers open screens through NavigationManager and log an event name
 * through AnalyticsManager. The welcome page depends on whether a user is signed in, so it is
 * rebuilt from the current user and swapped in with refreshCurrentPage whenever it is shown or the
 * login screen is left.
 */
package com.raldelio.ondagocommon.application.tutorial;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.resource.tutorial.OpeningTutorialResources;
import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.TutorialPage;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.navigation.NavigationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the content of the tutorial. The current content is the opening tutorial.
 * <br/><br/>
 * This tutorial follows the following content:<br/>
 * <ul> 
 * <li>Welcome page</li>
 * <li>This app works offline page</li>
 * <li>Ondago Plus page</li>
 * <li>Follow us page</li>
 * </ul>
 */
@Deprecated
public class OpeningTutorial extends BaseTutorial implements BaseTutorial.BaseTutorialListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Page positions as built in buildPages; reordering the pages without updating these constants
	 * would send touches and analytics to the wrong page.
	 */
	public static final int WELCOME_PAGE_INDEX = 0;
	public static final int OFFLINE_PAGE_INDEX = 1;
	public static final int ONDAGO_PLUS_PAGE_INDEX = 2;
	public static final int FOLLOW_US_PAGE_INDEX = 3;
	
	/**
	 * Sets the shared look of every page: white tint, a teal background given as a hex color, and
	 * a background image.
	 */
	public OpeningTutorial() {
		setTintColor(Color.WHITE);
		setBackgroundColor(new Color("#008eab"));
		setBackgroundImage(OpeningTutorialResources.OPENING_TUTORIAL_BACKGROUND);
	}
	
	/**
	 * Adds the pages in index order, so list position equals the matching *_PAGE_INDEX constant;
	 * the user is passed only to the welcome page.
	 */
	@Override
	protected List<TutorialPage> buildPages(AuthenticatedUser user) {
		List<TutorialPage> pages = new ArrayList<TutorialPage>();
		pages.add(buildWelcomePage(user));
		pages.add(buildOfflinePage());
		pages.add(buildOndagoPlusPage());
		pages.add(buildFollowUsPage());
		return pages;
	}

	/**
	 * Also called from the handlers to rebuild the page with a fresh user; each call returns a new
	 * TutorialPage rather than changing the one shown.
	 */
	private TutorialPage buildWelcomePage(AuthenticatedUser user) {
		TutorialPage page = new TutorialPage();
		page.setMainImage(OpeningTutorialResources.WELCOME_PAGE_MAIN_IMAGE);
		page.setStepImage(OpeningTutorialResources.WELCOME_PAGE_STEP_IMAGE);
		page.setTitle(OpeningTutorialResources.WELCOME_PAGE_TITLE);
		page.setDescription(OpeningTutorialResources.WELCOME_PAGE_DESCRIPTION);
		// The login button label is set only when no user is signed in (null) or the user is
		// anonymous; a signed-in user gets a page with no action button label.
		if (user == null || user.isAnonymous()) {
			page.setActionButtonLabel(OpeningTutorialResources.WELCOME_PAGE_ACTION_BUTTON);
		}
		return page;
	}
	
	private TutorialPage buildOfflinePage() {
		TutorialPage page = new TutorialPage();
		page.setStepImage(OpeningTutorialResources.WORKS_OFFLINE_STEP_IMAGE);
		page.setTitle(OpeningTutorialResources.WORKS_OFFLINE_TITLE);
		page.setDescription(OpeningTutorialResources.WORKS_OFFLINE_DESCRIPTION);
		return page;
	}
	
	/**
	 * The only page whose main button leads to the subscription screen.
	 */
	private TutorialPage buildOndagoPlusPage() {
		TutorialPage page = new TutorialPage();
		page.setStepImage(OpeningTutorialResources.ONDAGO_PLUS_STEP_IMAGE);
		page.setTitle(OpeningTutorialResources.ONDAGO_PLUS_TITLE);
		page.setDescription(OpeningTutorialResources.ONDAGO_PLUS_DESCRIPTION);
		page.setActionButtonLabel(OpeningTutorialResources.ONDAGO_PLUS_ACTION_BUTTON);
		return page;
	}
	
	/**
	 * The only page that sets left and right image buttons, which is why the left and right
	 * handlers act only on FOLLOW_US_PAGE_INDEX.
	 */
	private TutorialPage buildFollowUsPage() {
		TutorialPage page = new TutorialPage();
		page.setTitle(OpeningTutorialResources.FOLLOW_US_TITLE);
		page.setDescription(OpeningTutorialResources.FOLLOW_US_DESCRIPTION);
		page.setActionButtonLabel(OpeningTutorialResources.FOLLOW_US_ACTION_BUTTON);
		page.setLeftActionButtonImage(OpeningTutorialResources.FOLLOW_US_TWITTER_BUTTON);
		page.setRightActionButtonImage(OpeningTutorialResources.FOLLOW_US_FACEBOOK_BUTTON);
		return page;
	}

	/**
	 * Acts on the welcome, paid-plan and follow-us pages; a touch on the offline page or any other
	 * index does nothing.
	 */
	@Override
	public void handleMainActionButtonTouched(int index, final NavigationManager navigationManager, final AnalyticsManager analyticsManager, final AuthenticationManager authenticationManager) {

		if(index == WELCOME_PAGE_INDEX){
			// When the user comes back from the login screen, the callback reads the user again
			// and rebuilds the welcome page, so the login button disappears after a successful
			// sign-in; the Boolean value passed back is not read.
			navigationManager.navigateToUserLogin(false, new NavigationManager.NavigationManagerCallback<Boolean>() {
				@Override
				public void handleNavigateBack(Boolean value) {
					AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
					TutorialPage page = buildWelcomePage(user);
					refreshCurrentPage(page);
				}
			});
			// This event is logged once the navigation call returns, whether or not the login
			// callback has run yet.
			analyticsManager.logOpeningTutorial("welcomePageConnectTouched");
		}
		else if(index == ONDAGO_PLUS_PAGE_INDEX){
			navigationManager.navigateToSubscribeToPro();
			analyticsManager.logOpeningTutorial("ondagoPlusLearnMoreTouched");
		}
		else if(index == FOLLOW_US_PAGE_INDEX){
			navigationManager.navigateToSubscribeToOurNewsletter();
			analyticsManager.logOpeningTutorial("followUsNewsletterTouched");
		}
	}

	/**
	 * Left image button of the follow-us page; touches reported for other indexes are ignored.
	 */
	@Override
	public void handleLeftActionButtonTouched(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager) {
		
		if(index == FOLLOW_US_PAGE_INDEX){
			navigationManager.navigateToOndagoTwitterPage();
			analyticsManager.logOpeningTutorial("followUsTwitterTouched");
		}
	}

	/**
	 * Right image button of the follow-us page, handled like the left one.
	 */
	@Override
	public void handleRightActionButtonTouched(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager) {
		
		if(index == FOLLOW_US_PAGE_INDEX){
			navigationManager.navigateToOndagoFacebookPage();
			analyticsManager.logOpeningTutorial("followUsFacebookTouched");
		}
	}

	/**
	 * Each page change logs one event; the welcome page is also rebuilt first, because the user
	 * may have signed in or out since the pages were first built.
	 */
	@Override
	public void handlePageChanged(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager, final AuthenticationManager authenticationManager) {
		
		if(index == WELCOME_PAGE_INDEX){
			AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
			TutorialPage page = buildWelcomePage(user);
			refreshCurrentPage(page);
			analyticsManager.logOpeningTutorial("welcomePageDisplayed");
		}
		else if(index == OFFLINE_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("offlinePageDisplayed");
		}
		else if(index == ONDAGO_PLUS_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("ondagoPlusPageDisplayed");
		}
		else if(index == FOLLOW_US_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("followUsPageDisplayed");
		}
	}

	/**
	 * Logs which control closed the tutorial; nothing is navigated.
	 */
	@Override
	public void handleClosed(boolean closedUsingSkipButton, NavigationManager navigationManager, AnalyticsManager analyticsManager) {
		
		if(closedUsingSkipButton){
			analyticsManager.logOpeningTutorial("closeUsingSkipButton");
		}
		else{
			analyticsManager.logOpeningTutorial("closeUsingCloseButton");
		}
	}

}
