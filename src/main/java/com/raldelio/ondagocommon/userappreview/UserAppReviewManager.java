/*
 * Decides whether to ask the user for an app review and, if so, runs a two-step alert dialog.
 * canAskForReview reads stop flags and usage counters from the analytics manager and thresholds
 * from configuration. checkForReview then shows a "do you like the app" alert. Its yes branch
 * opens a rating prompt that leads to the OS review page, and its no branch opens a feedback
 * prompt that leads to a mail composer. Every choice in either prompt is logged through the
 * analytics manager, the same object the gate reads its flags and skip count from.
 */
package com.raldelio.ondagocommon.userappreview;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;

public class UserAppReviewManager
{
    private final NavigationManager navigationManager;
    private final AnalyticsManager analyticsManager;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final NetworkManager networkManager;
    private final ApplicationConfiguration appConfig;
    private final Environment environment;

    /**
     * Stores the collaborators as given, with no null checks. Each one is dereferenced only when
     * its path in checkForReview runs; for example, environment is used only when a comment is
     * sent.
     */
    public UserAppReviewManager(NavigationManager navigationManager,
                                AnalyticsManager analyticsManager,
                                ResourceManager resourceManager,
                                AlertManager alertManager,
                                NetworkManager networkManager,
                                ApplicationConfiguration appConfig,
                                Environment environment)
    {
        this.navigationManager = navigationManager;
        this.analyticsManager = analyticsManager;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.networkManager = networkManager;
        this.appConfig = appConfig;
        this.environment = environment;
    }

    /**
     * forceReview shows the dialog even when the gate says no. The listeners are nested, so the
     * second prompt opens only from the first alert's yes or no callback. After any button, the
     * only effects are analytics calls and, for the positive buttons, a navigation.
     */
    public void checkForReview(boolean forceReview)
    {
        if(canAskForReview() || forceReview)
        {
            showDoYouLikeTheAppAlert(new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    analyticsManager.logUserAppReview("likeTheApp");
                    showReviewTheApp(new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton()
                        {
                            analyticsManager.logUserAppReview("reviewTheApp");
                            analyticsManager.logAppReviewDone();

                            navigationManager.navigateToOSAppReview();
                        }

                        @Override
                        public void onCloseWithNeutralActionButton()
                        {
                            // The neutral button carries the "Later" label from showReviewTheApp,
                            // so choosing later is logged as a skip.
                            analyticsManager.logUserAppReview("doNotReviewTheApp");
                            analyticsManager.logAppReviewSkipped();
                        }

                        @Override
                        public void onCloseWithCancelButton()
                        {
                            // The cancel button carries the "Don't ask again" label, which
                            // showReviewTheApp adds only once the skip count is at least 1.
                            analyticsManager.logUserAppReview("dontAskAgainToReview");
                            analyticsManager.logAppReviewDontAskAgain();
                        }

                    });
                }

                @Override
                public void onNo()
                {
                    analyticsManager.logUserAppReview("doNotLikeTheApp");

                    showSendUsComment(new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton()
                        {
                            analyticsManager.logUserAppReview("sendComment");
                            // The subject fills the two %s slots in order with the configured
                            // application name and the environment's compact version, e.g.
                            // "Comments on the app <name> - <version>" in English.
                            String subject = resourceManager.formatString(resourceManager.getString(UserAppReviewManagerResources.COMMENT_ON_THE_APP_MESSAGE_TITLE),
                                    appConfig.getApplicationName(),
                                    environment.appCompactVersionDetails());

                            analyticsManager.logAppReviewCommentSent();
                            // The mail is addressed to the vendor support address from
                            // configuration, and the third argument is passed as null.
                            navigationManager.navigateToMailComposer(appConfig.getVendorSupportEmail(), subject, null);
                        }

                        @Override
                        public void onCloseWithNeutralActionButton()
                        {
                            analyticsManager.logUserAppReview("doNotSendComment");
                            analyticsManager.logAppReviewSkipped();
                        }

                        @Override
                        public void onCloseWithCancelButton()
                        {
                            analyticsManager.logUserAppReview("dontAskAgainToComment");
                            analyticsManager.logAppReviewDontAskAgain();
                        }
                    });
                }
            });
        }
    }

    /**
     * Gate for checkForReview. Returns true only when no stop flag is set, a network connection is
     * available, and both usage thresholds are met after they are scaled by the skip count.
     */
    private boolean canAskForReview()
    {
        // No review if already done, a comment was already sent, the User asked not to be asked again, or there is no network
        if(analyticsManager.isAppReviewDone() ||
                analyticsManager.isAppReviewCommentSent() ||
                analyticsManager.isAppReviewDontAskAgain() ||
                !networkManager.isAnyNetworkConnectionAvailable())
        {
            return false;
        }
        else
        {
            long nbAppOpening = analyticsManager.getNbTimesAppOpened();
            long appUsageDuration = analyticsManager.getAppUsageDuration();
            long nbAppReviewSkipped = analyticsManager.getNbAppReviewSkips();

            long nbAppOpeningRequestedBeforeReview = appConfig.getNbAppOpeningBeforeReview();
            long appUsageDurationRequestedBeforeReview = appConfig.getAppUsageDurationBeforeReview();

            // Increment required nb app opening and duration to display the review each time the User skipped a review
            nbAppOpeningRequestedBeforeReview = nbAppOpeningRequestedBeforeReview * (nbAppReviewSkipped + 1);
            appUsageDurationRequestedBeforeReview = appUsageDurationRequestedBeforeReview * (nbAppReviewSkipped + 1);

            // Both thresholds must be met. With configured values of 10 openings and 600 usage
            // units and 2 skips, the required values become 30 and 1800, so 30 openings with 1799
            // usage still returns false.
            if(nbAppOpening >= nbAppOpeningRequestedBeforeReview &&
                    appUsageDuration >= appUsageDurationRequestedBeforeReview)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the first question with yes/no buttons; the listener's onYes or onNo decides which
     * follow-up prompt appears.
     */
    private void showDoYouLikeTheAppAlert(AlertWithYesNoButtonControl.OnCloseListener onCloseListener)
    {
        String title = resourceManager.getString(UserAppReviewManagerResources.DO_YOU_LIKE_THE_APP_TITLE);
        String message = resourceManager.getString(UserAppReviewManagerResources.DO_YOU_LIKE_THE_APP_MESSAGE);

        alertManager.showAlertWithYesNoButton(title, message, onCloseListener);
    }

    /**
     * Builds the rating prompt. Yes maps to the positive callback, Later to the neutral one, and
     * the optional "Don't ask again" to the cancel one. cancelButton stays null while there have
     * been no skips.
     */
    private void showReviewTheApp(AlertWithButtonsControl.OnCloseListener onCloseListener)
    {
        String title = resourceManager.getString(UserAppReviewManagerResources.WOULD_YOU_LIKE_TO_REVIEW_THE_APP_TITLE);
        String message = resourceManager.getString(UserAppReviewManagerResources.WOULD_YOU_LIKE_TO_REVIEW_THE_APP_MESSAGE);
        String positiveButton = resourceManager.getString(UserAppReviewManagerResources.YES_BUTTON);
        String neutralButton = resourceManager.getString(UserAppReviewManagerResources.LATER_BUTTON);
        String cancelButton = null;

        long nbAppReviewSkipped = analyticsManager.getNbAppReviewSkips();
        // Show "Don't ask again" button only if the User has already skipped once
        if(nbAppReviewSkipped >= 1L)
        {
            cancelButton = resourceManager.getString(UserAppReviewManagerResources.DONT_ASK_AGAIN_BUTTON);
        }

        alertManager.showAlertWithButtons(title, message, positiveButton, neutralButton, cancelButton, onCloseListener);
    }

    /**
     * Uses the same button layout and skip rule as showReviewTheApp, with feedback wording; the
     * two methods differ only in their title and message resources.
     */
    private void showSendUsComment(AlertWithButtonsControl.OnCloseListener onCloseListener)
    {
        String title = resourceManager.getString(UserAppReviewManagerResources.SORRY_YOU_DID_NOT_LIKE_EXPERIENCE_TITLE);
        String message = resourceManager.getString(UserAppReviewManagerResources.SORRY_YOU_DID_NOT_LIKE_EXPERIENCE_MESSAGE);
        String positiveButton = resourceManager.getString(UserAppReviewManagerResources.YES_BUTTON);
        String neutralButton = resourceManager.getString(UserAppReviewManagerResources.LATER_BUTTON);
        String cancelButton = null;

        long nbAppReviewSkipped = analyticsManager.getNbAppReviewSkips();
        // Show "Don't ask again" button only if the User has already skipped once
        if(nbAppReviewSkipped >= 1L)
        {
            cancelButton = resourceManager.getString(UserAppReviewManagerResources.DONT_ASK_AGAIN_BUTTON);
        }

        alertManager.showAlertWithButtons(title, message, positiveButton, neutralButton, cancelButton, onCloseListener);
    }
}
