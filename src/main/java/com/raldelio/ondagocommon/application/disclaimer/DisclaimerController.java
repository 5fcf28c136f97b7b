/*
 * Fills the disclaimer screen from a Disclaimer, records when the user agrees, and decides whether
 * a disclaimer is due again. setup writes the localized content, explanation and button title into
 * the view. Its click listener stores the current time under the disclaimer id in the map bundle's
 * notifications info properties. The static mustShow reads that same entry back and compares it
 * with the disclaimer's frequency.
 */
package com.raldelio.ondagocommon.application.disclaimer;

import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.WebControl;

import java.util.Date;
import java.util.Properties;

/**
 * Controller of the disclaimer screen
 */
public class DisclaimerController {

    /**
     * View abstraction the controller writes to; the screen implementing it supplies the three
     * controls.
     */
    public interface DisclaimerView {
        LabelControl agreeExplanationLabel();
        ButtonControl aggreeButton();
        WebControl contentWebControl();
    }

    private final DisclaimerView view;
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;
    private final NavigationManager navigationManager;
    private final FileManager fileManager;


    public DisclaimerController(DisclaimerView disclaimerView,
                                ResourceManager resourceManager,
                                SettingsManager settingsManager,
                                NavigationManager navigationManager,
                                FileManager fileManager) {
        this.view = disclaimerView;
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
        this.navigationManager = navigationManager;
        this.fileManager = fileManager;
    }

    /**
     * Each localized text is picked using the content display language from the settings manager.
     */
    public void setup(final String mapBundleId, final Disclaimer disclaimer) {
        if (disclaimer.getContentUrl() != null) {
            view.contentWebControl().setUrl(disclaimer.getContentUrl().
                    getUrl(settingsManager.getContentDisplayLanguage()), true);
        }

        // The explanation label is shown only when the disclaimer has text for it; otherwise it is
        // hidden.
        if (disclaimer.getAgreeExplanation() != null) {
            view.agreeExplanationLabel().setText(disclaimer.getAgreeExplanation().
                    get(settingsManager.getContentDisplayLanguage()));
            view.agreeExplanationLabel().show(false);
        } else {
            view.agreeExplanationLabel().hide(false);
        }


        if (disclaimer.getAgreeButtonLabel() != null) {
            view.aggreeButton().setTitle(disclaimer.getAgreeButtonLabel().
                    get(settingsManager.getContentDisplayLanguage()));
        } else {
            // Without a custom label, the button falls back to the built-in Close text.
            view.aggreeButton().setTitle(resourceManager.
                    getString(DisclaimerResources.CLOSE));
        }

        view.aggreeButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl buttonControl) {
                // The whole properties file is loaded, updated and saved, so other entries for the
                // bundle are kept. The value is the agreement time in milliseconds as a decimal
                // string, which mustShow parses.
                Properties notificationsInfo = fileManager.
                        loadNotificationsInfoFile(mapBundleId);
                notificationsInfo.put(disclaimer.getId(),
                        new Long(new Date().getTime()).toString());
                fileManager.saveNotificationsInfoFile(mapBundleId, notificationsInfo);
                navigationManager.navigateBack(null);
            }
        });
    }

    /**
     * Returns true if the disclaimer should be shown according to the applicable
     * frequency
     */
    public static boolean mustShow(String mapBundleId, Disclaimer disclaimer,
                                   FileManager fileManager) {
        boolean show = true;

        // Frequency "always" returns true without reading the file. Any other value, including
        // null, loads the bundle's notifications info.
        if(!"always".equals(disclaimer.getFrequency())) {
            Properties notificationsInfo = fileManager.loadNotificationsInfoFile(mapBundleId);
            if("once".equals(disclaimer.getFrequency())) {
                // For once, the disclaimer is shown only if no agreement time was ever stored for
                // this id.
                show = !notificationsInfo.containsKey(disclaimer.getId());
            } else {
                // An unrecognised frequency keeps 0 here, so the disclaimer is due again as soon
                // as the clock passes the stored time.
                long frequencyMillis = 0;
                if("onceAMinute".equals(disclaimer.getFrequency())) {
                    frequencyMillis = 1000*60;
                } else if("onceAnHour".equals(disclaimer.getFrequency())) {
                    frequencyMillis = 1000*60*60;
                } else if("onceADay".equals(disclaimer.getFrequency())) {
                    frequencyMillis = 1000*60*60*24;
                } else if("onceAMonth".equals(disclaimer.getFrequency())) {
                    // A month is taken as 30 days
                    frequencyMillis = 1000L*60*60*24*30;
                } else if("onceAWeek".equals(disclaimer.getFrequency())) {
                    // A week is 604,800,000 ms, which still fits in int arithmetic; the month case
                    // needs 1000L because 2,592,000,000 ms does not.
                    frequencyMillis = 1000*60*60*24*7;
                }

                String lastShownString = notificationsInfo.
                        getProperty(disclaimer.getId());
                // With no stored time, show stays true. Example: onceADay with a stored 1,000,000
                // gives a next show time of 87,400,000 ms, and the disclaimer is shown only once
                // the current time is after it. A stored value that is not a decimal number makes
                // Long.parseLong throw NumberFormatException.
                if (lastShownString != null) {
                    Long lastShownMillis = Long.parseLong(lastShownString);
                    if (lastShownMillis != null) {
                        Date nextShowTime = new Date(lastShownMillis+frequencyMillis);
                        show = new Date().after(nextShowTime);
                    }
                }
            }
        }

        return show;
    }
}
