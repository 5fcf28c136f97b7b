/*
 * A settings preference that inflates a custom layout holding a sign-out button and exposes that
 * button once the view is bound. The framework creates and binds preference views, so callers
 * cannot reach the button directly. They register a BindViewCallback and are notified after each
 * bind, when getCustomButton returns the button just found.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zaltavik.ondago.R;

public class ButtonPreference extends Preference
{
    public interface BindViewCallback
    {
        public void handleBindViewCalled(ButtonPreference preference);
    }

    private Button customButton;
    /**
     * Optional. When it is null, binding still happens but no one is notified.
     */
    public BindViewCallback bindViewCallback;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.preference_button_user_account_information);
    }

    @Override
    protected void onClick()
    {
        super.onClick();
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        customButton = (Button) view.findViewById(R.id.sign_out_button);
        
        if (bindViewCallback != null)
        {
            bindViewCallback.handleBindViewCalled(this);
        }
    }
    
    /**
     * Returns null until the first onBindView, and afterwards the button from the most recently
     * bound view.
     */
    public Button getCustomButton()
    {
        return customButton;
    }
    
    public void setBindViewCallback(BindViewCallback callback)
    {
        this.bindViewCallback = callback;
    }
}
