/*
 * Preference row with a custom layout that, on each bind, captures its image, three labels and
 * progress bar and then notifies one optional callback, so the owner can wire those views only
 * once they exist. The getters return null until the first bind and afterwards return the views
 * from the most recent bind.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;

public class UserAccountInformationPreference extends Preference {

    /**
     * Single slot: setting a callback replaces any earlier one.
     */
    private BindViewCallback bindViewCallback;

    private ImageViewEx userIconImageView;
    private TextView userDisplayNameLabel;
    private TextView userServerNameLabel;
    private TextView emailLabel;
    private ProgressBar loadingProgressBar;

    /**
     * Called at the end of every onBindView, after the fields are filled, so the handler can read
     * the getters.
     */
    public interface BindViewCallback {
        void handleBindViewCalled(UserAccountInformationPreference sender);
    }

    public UserAccountInformationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any of the five ids looked up in onBindView that is missing from this layout leaves its
        // field null.
        setLayoutResource(R.layout.preference_user_account_information);
    }

    public void setBindViewCallback(BindViewCallback callback) {
        this.bindViewCallback = callback;
    }

    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);


        return view;
    }

    protected void onBindView(View view) {
        super.onBindView(view);

        this.userIconImageView          = (ImageViewEx) view.findViewById(R.id.user_icon_image_view);
        this.userDisplayNameLabel   = (TextView) view.findViewById(R.id.user_display_name_label);
        this.userServerNameLabel   = (TextView) view.findViewById(R.id.user_server_name_label);
        this.emailLabel             = (TextView) view.findViewById(R.id.user_email_label);
        this.loadingProgressBar           = (ProgressBar) view.findViewById(R.id.progress_bar_photo);

        if (this.bindViewCallback != null) {
            this.bindViewCallback.handleBindViewCalled(this);
        }
    }

    public ImageViewEx getUserIconImageView() {
        return userIconImageView;
    }

    public TextView getUserDisplayNameLabel() {
        return userDisplayNameLabel;
    }

    public TextView getEmailLabel() {
        return emailLabel;
    }

    public ProgressBar getLoadingProgressBar() {
        return loadingProgressBar;
    }

    public TextView getUserServerNameLabel() {
        return userServerNameLabel;
    }
}
