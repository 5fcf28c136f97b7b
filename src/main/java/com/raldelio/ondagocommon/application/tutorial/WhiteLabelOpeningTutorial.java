/*
 * Builds a four-page opening tutorial (welcome, map, offline use, questions and comments) whose
 * texts come from an ApplicationConfiguration given at construction. For the map, offline and
 * questions pages each title and description is taken from the configuration when its getter is
 * not null, otherwise a built-in default is used; the welcome page uses the configured texts with
 * no fallback. Handlers choose by comparing the page index with the index constants: the questions
 * page's button opens an email link to the configured support address, and page changes and
 * closing log analytics events.
 */
package com.raldelio.ondagocommon.application.tutorial;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.resource.tutorial.WhiteLabelOpeningTutorialResources;
import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.TutorialPage;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.TextResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the content of the tutorial. The current content is the opening tutorial.
 * <br/><br/>
 * This tutorial follows the following content:<br/>
 * <ul> 
 * <li>Welcome page</li>
 * <li>Map page</li>
 * <li>This app works offline page</li>
 * <li>Questions / Comments page</li>
 * </ul>
 * Note: the content of a few pages is customizable through {@link ApplicationConfiguration}.
 */
public class WhiteLabelOpeningTutorial extends BaseTutorial implements BaseTutorial.BaseTutorialListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Page positions as built in buildPages; the handlers depend on this order matching.
	 */
	public static final int WELCOME_PAGE_INDEX = 0;
	public static final int MAP_PAGE_INDEX = 1;
	public static final int OFFLINE_PAGE_INDEX = 2;
	public static final int QUESTIONS_COMMENTS_PAGE_INDEX = 3;
	
	/**
	 * Read again each time a page is built, so pages reflect the configuration values at build
	 * time.
	 */
	private final ApplicationConfiguration appConfig;
	
	/**
	 * The configuration is dereferenced without a null check when pages are built, so a null
	 * argument would make page building throw a NullPointerException.
	 */
	public WhiteLabelOpeningTutorial(ApplicationConfiguration appConfig) {
		
		this.appConfig = appConfig;
		
		setTintColor(Color.WHITE);
		setBackgroundColor(new Color("#008eab"));
		setBackgroundImage(WhiteLabelOpeningTutorialResources.OPENING_TUTORIAL_BACKGROUND);
	}
	
	/**
	 * Ignores the user argument: no page here depends on who is signed in.
	 */
	@Override
	protected List<TutorialPage> buildPages(AuthenticatedUser user) {
		List<TutorialPage> pages = new ArrayList<TutorialPage>();
		pages.add(buildWelcomePage());
		pages.add(buildMapPage());
		pages.add(buildOfflinePage());
		pages.add(buildQuestionsCommentsPage());
		return pages;
	}

	/**
	 * Wraps the configured title and description in TextResource objects directly; unlike the
	 * other pages there is no default when a getter returns null.
	 */
	private TutorialPage buildWelcomePage() {
		TutorialPage page = new TutorialPage();
		page.setTitle(new TextResource(appConfig.getOpeningTutorialWelcomePageTitle()));
		page.setDescription(new TextResource(appConfig.getOpeningTutorialWelcomePageDescription()));
		return page;
	}
	
	/**
	 * Title and description are checked separately; for example, a configured title with a null
	 * description gives the custom title and the default description.
	 */
	private TutorialPage buildMapPage() {
		TutorialPage page = new TutorialPage();
		if(appConfig.getOpeningTutorialMapPageTitle() != null) page.setTitle(new TextResource(appConfig.getOpeningTutorialMapPageTitle()));
		else page.setTitle(WhiteLabelOpeningTutorialResources.MAP_PAGE_TITLE);
		if(appConfig.getOpeningTutorialMapPageDescription() != null) page.setDescription(new TextResource(appConfig.getOpeningTutorialMapPageDescription()));
		else page.setDescription(WhiteLabelOpeningTutorialResources.MAP_PAGE_DESCRIPTION);
		return page;
	}

	/**
	 * The step image is always the built-in one; only the texts follow the configuration.
	 */
	private TutorialPage buildOfflinePage() {
		TutorialPage page = new TutorialPage();
		page.setStepImage(WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_STEP_IMAGE);
		if(appConfig.getOpeningTutorialWorksOffilePageTitle() != null) page.setTitle(new TextResource(appConfig.getOpeningTutorialWorksOffilePageTitle()));
		else page.setTitle(WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_TITLE);
		if(appConfig.getOpeningTutorialWorksOfflinePageDescription() != null) page.setDescription(new TextResource(appConfig.getOpeningTutorialWorksOfflinePageDescription()));
		else page.setDescription(WhiteLabelOpeningTutorialResources.WORKS_OFFLINE_DESCRIPTION);
		return page;
	}
	
	/**
	 * The action button label is always the built-in one, even when the title and description are
	 * configured.
	 */
	private TutorialPage buildQuestionsCommentsPage() {
		TutorialPage page = new TutorialPage();
		if(appConfig.getOpeningTutorialQuestionsPageTitle() != null) page.setTitle(new TextResource(appConfig.getOpeningTutorialQuestionsPageTitle()));
		else page.setTitle(WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_TITLE);
		if(appConfig.getOpeningTutorialQuestionsPageDescription() != null) page.setDescription(new TextResource(appConfig.getOpeningTutorialQuestionsPageDescription()));
		else page.setDescription(WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_DESCRIPTION);
		page.setActionButtonLabel(WhiteLabelOpeningTutorialResources.QUESTIONS_COMMENTS_PAGE_ACTION_BUTTON);
		return page;
	}

	/**
	 * Only the questions page acts, opening "mailto:" followed by the configured support email; no
	 * analytics event is logged for this touch.
	 */
	@Override
	public void handleMainActionButtonTouched(int index, final NavigationManager navigationManager, final AnalyticsManager analyticsManager, final AuthenticationManager authenticationManager) {

		if(index == QUESTIONS_COMMENTS_PAGE_INDEX){
			navigationManager.navigateToURL("mailto:" + appConfig.getVendorSupportEmail(), true);
		}
	}

	@Override
	public void handleLeftActionButtonTouched(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager) {
		// no left action button in this tutorial
	}

	@Override
	public void handleRightActionButtonTouched(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager) {
		// no right action button in this tutorial
	}

	/**
	 * Each page change logs one event; the welcome page is also rebuilt from the configuration and
	 * swapped in before logging.
	 */
	@Override
	public void handlePageChanged(int index, NavigationManager navigationManager, AnalyticsManager analyticsManager, final AuthenticationManager authenticationManager) {
		
		if(index == WELCOME_PAGE_INDEX){
			TutorialPage page = buildWelcomePage();
			refreshCurrentPage(page);
			analyticsManager.logOpeningTutorial("welcomePageDisplayed");
		}
		else if(index == MAP_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("mapPageDisplayed");
		}
		else if(index == OFFLINE_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("offlinePageDisplayed");
		}
		else if(index == QUESTIONS_COMMENTS_PAGE_INDEX){
			analyticsManager.logOpeningTutorial("questionsCommentsPageDisplayed");
		}
	}

	/**
	 * Logs which control closed the tutorial, using the same event names as the other opening
	 * tutorial.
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
