/*
 * Media controller that adds a fullscreen button over the stock controls each time it is anchored.
 * The button is sized from the first image button found in the controller's views, or 24 by 24
 * pixels if none is found. Clicks are passed to a listener that can be set at any time.
 */
package com.zaltavik.ondago.engine.ui.control.view.videogallery;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zaltavik.ondago.R;

public class CustomMediaController extends MediaController {

    private Button fullscreenButton;

    private View.OnClickListener fullscreenClickListener;

    public CustomMediaController(Context context) {
        super(context);
    }

    /**
     * The listener is read at click time, so it may be set before or after setAnchorView; null
     * makes the button do nothing.
     */
    public void setFullscreenClickListener(View.OnClickListener listener) {
        fullscreenClickListener = listener;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        fullscreenButton = new Button(getContext());
        fullscreenButton.setBackgroundResource(R.drawable.baseline_fullscreen_24);

        // After the call to super, the first child holds the stock controls. Measuring with spec
        // 0, which is UNSPECIFIED, gives the button's natural size.
        AppCompatImageButton playButton = findPlayButton(getChildAt(0));
        int width = 24;
        int height = 24;
        if (playButton != null) {
            playButton.measure(0, 0);
            width = playButton.getMeasuredWidth();
            height = playButton.getMeasuredHeight();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        // END puts the button at the trailing edge, so it sits on the right in left-to-right
        // layouts.
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        addView(fullscreenButton, params);

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreenClickListener != null) {
                    fullscreenClickListener.onClick(view);
                }
            }
        });
    }

    /**
     * Depth-first search that returns the first AppCompatImageButton in child order, whichever
     * control it is. It returns null for a null view or when no such button exists.
     */
    private AppCompatImageButton findPlayButton(View view) {
        if (view instanceof AppCompatImageButton) {
            return (AppCompatImageButton) view;
        }

        // Search the child views recursively for the play button
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                AppCompatImageButton button = findPlayButton(viewGroup.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }

        return null;
    }
}
