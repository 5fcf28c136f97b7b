/*
 * Builds a landing screen from the configured landing page: a message label plus one vertically
 * stacked button per configured action, each opening the action's link through the navigation
 * manager. setup first asks AppConfigService to reload the configuration, and only after
 * loadConfig reports back, by success or failure, does it read the landing page from
 * ApplicationConfiguration. The AppConfig passed to the success callback is ignored; internalSetup
 * reads only appConfig.
 */
package com.raldelio.ondagocommon.application.landingpage;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.AppConfig;
import com.raldelio.ondagocommon.model.landingpage.LandingPage;
import com.raldelio.ondagocommon.model.landingpage.LandingPageAction;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LinearLayoutControl;

import java.util.List;

public class LandingPageController {
	private final LandingPageView view;
	private final ResourceManager resourceManager;
	private final ApplicationConfiguration appConfig;
	private final NavigationManager navigationManager;
	private final AppConfigService appConfigService;

	/**
	 * internalSetup calls newButtonControl once per action and adds each result to
	 * buttonsContainer.
	 */
	public interface LandingPageView {
		ImageControl logoImage();
		LabelControl messageLabel();
		LinearLayoutControl buttonsContainer();
		ButtonControl newButtonControl();
	}

	public LandingPageController(LandingPageView view, ResourceManager resourceManager, ApplicationConfiguration appConfig, NavigationManager navigationManager, AppConfigService appConfigService) {
		this.view = view;
		this.resourceManager = resourceManager;
		this.appConfig = appConfig;
		this.navigationManager = navigationManager;
		this.appConfigService = appConfigService;
	}

	/**
	 * Nothing is shown until loadConfig invokes a callback, and both outcomes lead to the same
	 * internalSetup.
	 */
	public void setup() {
		// first reload the configuration
		appConfigService.loadConfig(new BaseOndagoAPIService.ReadCallback<AppConfig>() {
			@Override
			public void handleSuccess(AppConfig newConfig) {
				internalSetup();
			}

			@Override
			public void handleFailure(OndagoError error) {
				// on failure, set up with the configuration already loaded
				internalSetup();
			}
		});
	}

	/**
	 * With no landing page, the view is left untouched; with a page but null actions, only the
	 * message is set and the container is made vertical, with no buttons added.
	 */
	private void internalSetup() {
		LandingPage landingPage = appConfig.getLandingPage();
		if (landingPage != null) {
			// show the message
			view.messageLabel().setText(resourceManager.getString(landingPage.getMessage()));

			// create a control for each action in the landing page configuration
			view.buttonsContainer().setOrientation(LinearLayoutControl.Orientation.VERTICAL);
			List<LandingPageAction> actions = landingPage.getActions();
			if (actions != null) {
				// action is final so that each anonymous listener captures its own action; the
				// link text is resolved through resourceManager at click time, not when the button
				// is built.
				for(final LandingPageAction action : actions) {
					ButtonControl button = view.newButtonControl();
					button.setTitle(resourceManager.getString(action.getLabel()));
					button.setClickListener(new ButtonControl.OnClickListener() {
						@Override
						public void onClick(ButtonControl control) {
							// navigate to the URL specified in the action
							navigationManager.navigateToURL(resourceManager.getString(action.getActionLink()), false);
						}
					});
					// Buttons are appended in list order, so the configured action order becomes
					// the top-to-bottom order in the vertical container.
					view.buttonsContainer().addControl(button);
				}
			}
		}
	}
}
