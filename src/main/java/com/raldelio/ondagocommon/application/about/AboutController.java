package com.raldelio.ondagocommon.application.about;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;

import java.util.List;

/**
 * Holds only the injected collaborators as final fields; any further state lives in them and in
 * the listeners that setup creates.
 */
public class AboutController {

    private final AboutView view;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration applicationConfig;
    private final ActionsManager actionsManager;
    private final NavigationManager navigationManager;
    private final SettingsManager settingsManager;
    private final FileLocator fileLocator;
    private final Environment environment;
    private final FileManager fileManager;
    private final AnalyticsManager analyticsManager;

    /**
     * Stores the collaborators without calling any of them, so nothing is shown until setup runs.
     */
    public AboutController(AboutView view, ResourceManager resourceManager, ApplicationConfiguration applicationConfig, ActionsManager actionsManager, NavigationManager navigationManager, SettingsManager settingsManager, FileLocator fileLocator, Environment environment, FileManager fileManager, AnalyticsManager analyticsManager) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.applicationConfig = applicationConfig;
        this.actionsManager = actionsManager;
        this.navigationManager = navigationManager;
        this.settingsManager = settingsManager;
        this.fileLocator = fileLocator;
        this.environment = environment;
        this.fileManager = fileManager;
        this.analyticsManager = analyticsManager;
    }

    /**
     * appCompactVersionName is captured by the email listeners and inserted into the subject
     * templates; each section is configured independently, and a section whose configuration value
     * is null is hidden instead of left blank.
     */
    public void setup(String appCompactVersionName) {
        // Support Email
        String supportEmail = applicationConfig.getVendorSupportEmail();
        if (null != supportEmail) {
            view.supportEmailTitleLabel().show(false);
            view.supportEmailTitleLabel().setText(resourceManager.getString(AboutResources.SUPPORT_EMAIL));
            view.supportEmailLabel().show(true);
            view.supportEmailLabel().setText(supportEmail);
            view.supportEmailLabel().setOnClickListener(new LabelControl.OnClickListener() {
                @Override
                public void onClick(LabelControl control) {
                    // With the English template "Support - %s" and a version name "2.1", the
                    // subject becomes "Support - 2.1"; supportEmail is the recipient.
                    actionsManager.sendEmail(resourceManager.getFormattedString(AboutResources.SUPPORT_EMAIL_SUBJECT, appCompactVersionName), "", false, supportEmail);
                }
            });
        } else {
            view.supportEmailTitleLabel().hide(false);
            view.supportEmailLabel().hide(false);
        }

        // Info Email
        String infoEmail = applicationConfig.getVendorInfoEmail();
        // The info row is hidden when it would repeat the support address: if both are "a@x", only
        // the support row appears. A non-null info address is still shown when the support address
        // is null, since equals(null) is false.
        if (null != infoEmail && !infoEmail.equals(supportEmail)) {
            view.infoEmailTitleLabel().show(false);
            view.infoEmailTitleLabel().setText(resourceManager.getString(AboutResources.INFO_EMAIL));
            view.infoEmailLabel().show(false);
            view.infoEmailLabel().setText(infoEmail);
            view.infoEmailLabel().setOnClickListener(new LabelControl.OnClickListener() {
                @Override
                public void onClick(LabelControl control) {
                    actionsManager.sendEmail(resourceManager.getFormattedString(AboutResources.INFO_EMAIL_SUBJECT, appCompactVersionName), "", false, infoEmail);
                }
            });
        } else {
            view.infoEmailTitleLabel().hide(false);
            view.infoEmailLabel().hide(false);
        }

        // Web Site
        final String webSite = applicationConfig.getVendorWebSiteUrl();
        if (null != webSite) {
            view.webSiteTitleLabel().show(false);
            view.webSiteTitleLabel().setText(resourceManager.getString(AboutResources.WEB_SITE));
            view.webSiteLabel().show(false);
            view.webSiteLabel().setText(webSite);
            view.webSiteLabel().setOnClickListener(new LabelControl.OnClickListener() {
                @Override
                public void onClick(LabelControl control) {
                    // Uses the value captured during setup, so later configuration changes do not
                    // change the target.
                    navigationManager.navigateToWebSite(webSite);
                }
            });
        } else {
            view.webSiteTitleLabel().hide(false);
            view.webSiteLabel().hide(false);
        }

        // All rights reserved
        String allRightsReservedText = resourceManager.formatString(resourceManager.getString(AboutResources.ALL_RIGHT_RESERVED), applicationConfig.getCopyrightYear());
        view.allRightsReservedLabel().setText(allRightsReservedText);

        // Company logo
        view.companyLogo().setOnClickListener(new ImageControl.OnClickListener() {
            @Override
            public void onClick(ImageControl control) {
                // The logo always opens this fixed address; it does not use the configured vendor
                // web site.
                navigationManager.navigateToURL("https://vendor.example/", false);
            }
        });

        // Data credits
        MultiValue<String> dataCredits = applicationConfig.getDataCredits();
        // The button is visible only when data credits are configured; its title is the entry for
        // the current content display language, looked up once during setup.
        if (dataCredits != null) {
            view.dataCreditsButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    // Bundles are read when the button is tapped, not during setup, and only the
                    // first one is used.
                    List<MapBundle> mapBundles = applicationConfig.getPrepackagedMapBundles();
                    if (mapBundles != null && mapBundles.size() > 0) {
                        // Prepackaged
                        MapBundle mapBundle = mapBundles.get(0);
                        final String contentDisplayLanguage = settingsManager.getContentDisplayLanguage();
                        NetworkUrl url = new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundle.getId() + "/assets/static/datacredits_" + contentDisplayLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                        navigationManager.navigateToURL(url);
                    } else {
                        // Evoula
                        String dataCreditsUrl = applicationConfig.getDataCreditsUrl();
                        // With no prepackaged bundle and no credits URL, the tap does nothing.
                        if (null != dataCreditsUrl) {
                            navigationManager.navigateToURL(new NetworkUrl(dataCreditsUrl));
                        }
                    }
                }
            });
            view.dataCreditsButton().setTitle(dataCredits.get(settingsManager.getContentDisplayLanguage()));
            view.dataCreditsButton().show(false);
        } else {
            view.dataCreditsButton().hide(false);
        }

        // Privacy policy
        view.privacyPolicyButton().setTitle(resourceManager.getString(AboutResources.PRIVACY_POLICY_BUTTON));
        view.privacyPolicyButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Prefers a local policy file from the current map bundle; a null result means no
                // such file or an unsupported platform, and the navigation manager's own policy
                // page is shown instead.
                NetworkUrl networkUrl = getPathToPrivacyPolicy();
                if (null != networkUrl) {
                    navigationManager.navigateToURL(networkUrl);
                } else {
                    navigationManager.navigateToPrivacyPolicy();
                }
                // Analytics is logged after navigating, with map identifiers when a shared map
                // context exists and nulls otherwise; sharedInstance is queried again for each
                // identifier.
                if (null != MapContext.sharedInstance()) {
                    analyticsManager.logButtonTouched(MapContext.sharedInstance().getMapBundleId(), MapContext.sharedInstance().getMapId(), MapContext.sharedInstance().getEvoualaApplicationId(), MapContext.sharedInstance().getEvoualaServerName(), "mapAboutPrivacyPolicyTouched");
                } else {
                    analyticsManager.logButtonTouched(null, null, null, null, "mapAboutPrivacyPolicyTouched");
                }
            }
        });

        // Terms of use
        view.termsOfUseButton().setTitle(resourceManager.getString(AboutResources.TERMS_OF_USE_BUTTON));
        view.termsOfUseButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Same fallback order as the privacy policy button, using termsofuse_ files and a
                // distinct analytics event name.
                NetworkUrl networkUrl = getPathToTermsOfUse();
                if (null != networkUrl) {
                    navigationManager.navigateToURL(networkUrl);
                } else {
                    navigationManager.navigateToTermsOfUse();
                }
                if (null != MapContext.sharedInstance()) {
                    analyticsManager.logButtonTouched(MapContext.sharedInstance().getMapBundleId(), MapContext.sharedInstance().getMapId(), MapContext.sharedInstance().getEvoualaApplicationId(), MapContext.sharedInstance().getEvoualaServerName(), "mapAboutTermsOfUseTouched");
                } else {
                    analyticsManager.logButtonTouched(null, null, null, null, "mapAboutTermsOfUseTouched");
                }
            }
        });
    }

    /**
     * Returns a STATIC_APP_UI URL for privacypolicy_<language>.html under the current map bundle,
     * or null when that file is missing or the platform is neither iOS nor Android.
     */
    private NetworkUrl getPathToPrivacyPolicy() {
        String mapBundleId = "";
        // mapBundleId keeps its initial value when there is no shared map context.
        if (null != MapContext.sharedInstance()) {
            mapBundleId = MapContext.sharedInstance().getMapBundleId();
        }
        final String contentDisplayLanguage = settingsManager.getContentDisplayLanguage();

        switch (environment.operatingSystem()) {
            case IOS:
                // Existence is checked with the plain file path on both platforms; only the
                // returned URL differs.
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + contentDisplayLanguage + ".html")) {
                    // iOS gets the bare path, e.g. P/B/assets/static/privacypolicy_en.html.
                    return new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + contentDisplayLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            case ANDROID:
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + contentDisplayLanguage + ".html")) {
                    return new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + contentDisplayLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            default:
                // Any other platform returns null, so the caller falls back to
                // navigateToPrivacyPolicy.
                return null;
        }
    }

    /**
     * Mirrors getPathToPrivacyPolicy with termsofuse_<language>.html; a null result makes the
     * caller use navigateToTermsOfUse.
     */
    private NetworkUrl getPathToTermsOfUse() {
        String mapBundleId = "";
        if (null != MapContext.sharedInstance()) {
            mapBundleId = MapContext.sharedInstance().getMapBundleId();
        }
        final String contentDisplayLanguage = settingsManager.getContentDisplayLanguage();

        switch (environment.operatingSystem()) {
            case IOS:
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + contentDisplayLanguage + ".html")) {
                    return new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + contentDisplayLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            case ANDROID:
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + contentDisplayLanguage + ".html")) {
                    return new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + contentDisplayLanguage + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * setup calls several accessors more than once and configures whatever each call returns, so
     * each accessor should hand back the same control every time.
     */
    public interface AboutView {
        LabelControl supportEmailTitleLabel();
        LabelControl supportEmailLabel();
        LabelControl infoEmailTitleLabel();
        LabelControl infoEmailLabel();
        LabelControl webSiteTitleLabel();
        LabelControl webSiteLabel();
        LabelControl allRightsReservedLabel();
        ImageControl companyLogo();
        ButtonControl dataCreditsButton();
        ButtonControl privacyPolicyButton();
        ButtonControl termsOfUseButton();
    }
}
