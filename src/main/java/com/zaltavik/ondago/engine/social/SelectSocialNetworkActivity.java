/*
 * Shows two provider buttons and a Cancel button; tapping a provider closes the screen and
 * announces the chosen provider on the default EventBus.
 */
package com.zaltavik.ondago.engine.social;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

import org.brickred.socialauth.android.SocialAuthAdapter;

import de.greenrobot.event.EventBus;

/**
 * Lets the user pick the social network to share on. The pick is posted as a
 * SelectSocialNetworkEvent, which SocialSystemImpl hands to the waiting callback; Cancel and Back
 * close the screen without an event.
 */
public class SelectSocialNetworkActivity extends OndagoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_social_network);

        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();
        // The title and the Cancel label are looked up through the engine's resource manager.
        setTitle(resourceManager.getString(SocialNetworkActivitiesResources.SELECT_SOCIAL_NETWORK_TITLE));

        Button facebookButton = (Button) findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both provider buttons go through select and differ only in the provider passed.
                select(SocialAuthAdapter.Provider.FACEBOOK);
            }
        });

        Button twitterButton = (Button) findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(SocialAuthAdapter.Provider.TWITTER);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setText(resourceManager.getString(SocialNetworkActivitiesResources.CANCEL_BUTTON));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without posting anything, so whoever waits for a selection receives no
                // event.
                finish();
            }
        });
    }

    private void select(SocialAuthAdapter.Provider provider) {
        // finish only requests the close, and the event is posted right after it, from this same
        // activity.
        finish();
        EventBus.getDefault().post(new SelectSocialNetworkEvent(provider));
    }
}
