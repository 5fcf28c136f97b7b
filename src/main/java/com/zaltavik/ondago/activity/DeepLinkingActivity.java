package com.zaltavik.ondago.activity;

import android.os.Bundle;

import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

/**
 * Opened by a tap on a notification (see MessagingSystemImpl): follows the notification's link
 * (extra notification_linkTo) and closes itself; it has no screen of its own. Without a link it
 * goes back to the app, through the startup screen when nothing else of the app is open.
 */
public class DeepLinkingActivity extends OndagoActivity {

    public static final String PARAM_NOTIFICATION_LINK_TO = "notification_linkTo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String linkTo = getIntent() != null ? getIntent().getStringExtra(PARAM_NOTIFICATION_LINK_TO) : null;
        NavigationManager navigationManager = OndagoApplication.sharedInstance().getEngine().navigationManager();

        if (linkTo != null) {
            navigationManager.navigateTo(linkTo, false);
        } else if (isTaskRoot()) {
            navigationManager.navigateToStartup(null, false, false);
        }

        finish();
    }
}
