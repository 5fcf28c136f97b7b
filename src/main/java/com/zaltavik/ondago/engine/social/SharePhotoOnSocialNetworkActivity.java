/*
 * Reads the photo and the suggested message passed through ActivityParametersManager, shows them,
 * and reports the user's decision as one event on the default EventBus. Share, Cancel and Back all
 * go through sendContent, which posts at most one event and then closes the screen.
 */
package com.zaltavik.ondago.engine.social;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.navigation.ActivityParametersManager;

import de.greenrobot.event.EventBus;

/**
 * Shown once the user is authorized on the social network: previews the photo and lets the user
 * edit the message (parameters "photoToShare" and "defaultMessage"). Share or Cancel posts a
 * SetContentSocialNetworkEvent that SocialSystemImpl uploads or ignores; Back counts as Cancel.
 */
public class SharePhotoOnSocialNetworkActivity extends OndagoActivity {

    /**
     * Kept so the same bitmap travels in the event, even when the user cancels.
     */
    private Bitmap photoToShare;
    private EditText messageEditText;
    /**
     * Set on the first sendContent call; it keeps a double tap, or a tap followed by Back, from
     * posting a second event.
     */
    private boolean contentSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_photo_on_social_network);

        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();
        setTitle(resourceManager.getString(SocialNetworkActivitiesResources.SHARE_TITLE));

        // Either parameter may be missing: a null photo hides the preview, and a null message
        // leaves the field empty so the hint shows.
        String defaultMessage = ActivityParametersManager.sharedInstance().popParameter(SharePhotoOnSocialNetworkActivity.class, "defaultMessage");
        photoToShare = ActivityParametersManager.sharedInstance().popParameter(SharePhotoOnSocialNetworkActivity.class, "photoToShare");

        ImageView photoImageView = (ImageView) findViewById(R.id.photo_image_view);
        if (photoToShare != null) {
            photoImageView.setImageBitmap(photoToShare);
            photoImageView.setVisibility(View.VISIBLE);
        } else {
            photoImageView.setVisibility(View.GONE);
        }

        messageEditText = (EditText) findViewById(R.id.message_edit_text);
        messageEditText.setHint(resourceManager.getString(SocialNetworkActivitiesResources.MESSAGE_PLACE_HOLDER));
        messageEditText.setText(defaultMessage);

        Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setText(resourceManager.getString(SocialNetworkActivitiesResources.SHARE_BUTTON));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendContent(false);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setText(resourceManager.getString(SocialNetworkActivitiesResources.CANCEL_BUTTON));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendContent(true);
            }
        });
    }

    /**
     * super is not called; sendContent reports the cancel and then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        sendContent(true);
    }

    private void sendContent(boolean cancelled) {
        if (!contentSent) {
            contentSent = true;
            // The message is sent as typed, even when it is empty or the user cancelled.
            String message = messageEditText.getText() != null ? messageEditText.getText().toString() : null;
            EventBus.getDefault().post(new SetContentSocialNetworkEvent(message, photoToShare, cancelled));
        }
        // Outside the guard, so every call still closes the screen even after the event was sent.
        finish();
    }
}
